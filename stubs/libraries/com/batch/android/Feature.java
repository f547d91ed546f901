package com.batch.android;

// Stand-in for the Batch unlock SDK's unlocked feature (not served by the registry).

public class Feature {

    private final String reference;

    public Feature(String reference) {
        this.reference = reference;
    }

    public String getReference() {
        return reference;
    }
}
