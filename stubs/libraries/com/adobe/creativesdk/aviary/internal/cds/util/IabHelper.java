package com.adobe.creativesdk.aviary.internal.cds.util;

// Stand-in for the image editor SDK's in-app billing helper (not served by the registry). There is
// no store here: setup answers "billing unavailable", as on a device without the store, and nothing
// is ever owned or bought.
// Test hook (for test code only; nothing in the app sets it): testStorePrices non-null makes a store
// available that sells those SKUs at those prices; testStoreOwned holds the owned SKUs with their
// developer payloads, and a purchase flow on an available store adds to it.

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    /** Test hook: SKU to price of a store; null (the default) means no store. */
    public static Map<String, String> testStorePrices;
    /** Test hook: owned SKU to its developer payload. */
    public static final Map<String, String> testStoreOwned = new HashMap<>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        setupDone = testStorePrices != null;
        final IabResult result = setupDone
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
        final Inventory inventory = setupDone ? new Inventory() : null;
        if (inventory != null) {
            for (Map.Entry<String, String> owned : testStoreOwned.entrySet()) {
                inventory.addPurchase(new Purchase(owned.getKey(), owned.getValue()));
            }
            if (querySkuDetails && moreItemSkus != null) {
                for (String sku : moreItemSkus) {
                    if (testStorePrices.containsKey(sku)) {
                        inventory.addSkuDetails(new SkuDetails(sku, testStorePrices.get(sku)));
                    }
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(inventory != null
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.")
                        : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."),
                        inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        final boolean sold = setupDone && testStorePrices.containsKey(sku);
        if (sold) {
            testStoreOwned.put(sku, extraData);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sold) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                            new Purchase(sku, extraData));
                } else {
                    listener.onIabPurchaseFinished(setupDone
                            ? new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable: " + sku)
                            : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."),
                            null);
                }
            }
        });
    }

    /** The purchase flow starts no activity here, so no activity result is ever its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
        handler.removeCallbacksAndMessages(null);
    }
}
