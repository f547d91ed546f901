package com.adobe.creativesdk.aviary.internal.headless.utils;

// Stand-in for the image editor SDK's output size (not served by the registry): the most megapixels
// the saved image may have.

public enum MegaPixels {
    Mp8(8), Mp10(10);

    public final int megaPixels;

    MegaPixels(int megaPixels) {
        this.megaPixels = megaPixels;
    }
}
