package io.fabric.sdk.android;

// Stand-in for the Fabric SDK's kit type (not served by the registry): a part that Fabric.with starts.

public abstract class Kit {

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
