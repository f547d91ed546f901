package com.batch.android;

// Stand-in for the Batch unlock SDK's offer callback (not served by the registry).

public interface BatchUnlockListener {

    void onRedeemAutomaticOffer(Offer offer);
}
