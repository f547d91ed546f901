package com.adobe.creativesdk.aviary.internal.cds.util;

// Stand-in for the image editor SDK's billing product details (not served by the registry).

public class SkuDetails {

    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
