package com.batch.android;

// Stand-in for the Batch unlock SDK's redeemed offer (not served by the registry): its features and
// the additional parameters set for it.

import java.util.List;
import java.util.Map;

public class Offer {

    private final List<Feature> features;
    private final Map<String, Object> additionalParameters;

    public Offer(List<Feature> features, Map<String, Object> additionalParameters) {
        this.features = features;
        this.additionalParameters = additionalParameters;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public Map<String, Object> getOfferAdditionalParameters() {
        return additionalParameters;
    }
}
