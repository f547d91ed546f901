package com.adobe.creativesdk.aviary.internal.cds.util;

// Stand-in for the image editor SDK's billing purchase (not served by the registry).

public class Purchase {

    private final String sku;
    private final String developerPayload;

    Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
