package io.fabric.sdk.android;

// Stand-in for the Fabric SDK (not served by the registry): there is no reporting server, so it
// logs the kits it is started with.

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        Log.i("Fabric", "with " + Arrays.toString(kits) + " for " + context);
        return new Fabric();
    }
}
