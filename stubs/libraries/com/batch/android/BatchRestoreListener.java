package com.batch.android;

// Stand-in for the Batch unlock SDK's restore callback (not served by the registry).

import java.util.List;

public interface BatchRestoreListener {

    void onRestoreSucceed(List<Feature> features);

    void onRestoreFailed(FailReason reason);
}
