package com.batch.android;

// Stand-in for the Batch unlock SDK (not served by the registry). There is no Batch server here:
// a restore finds no features and no offer is ever redeemed.

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;

public final class Batch {

    private static final String TAG = "Batch";

    private Batch() {
    }

    public static void onStart(Activity activity) {
        Log.i(TAG, "onStart " + activity);
    }

    public static void onStop(Activity activity) {
        Log.i(TAG, "onStop " + activity);
    }

    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy " + activity);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public static final class Unlock {

        private static BatchUnlockListener unlockListener;

        private Unlock() {
        }

        /** Kept for an offer to redeem; without a server none ever comes. */
        public static void setUnlockListener(BatchUnlockListener listener) {
            unlockListener = listener;
        }

        public static void restore(final BatchRestoreListener listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onRestoreSucceed(Collections.<Feature>emptyList());
                }
            });
        }
    }
}
