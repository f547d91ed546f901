/*
 * Bridges the billing helper's purchase-finished callback to the Menubildschirm activity. An
 * instance captures one activity, and when the helper reports the end of a purchase, it hands the
 * result and the purchase to that activity's buyFullVersion.
 */
package de.zennedex.screenittrial.activites;

import com.adobe.creativesdk.aviary.internal.cds.util.IabHelper;
import com.adobe.creativesdk.aviary.internal.cds.util.IabResult;
import com.adobe.creativesdk.aviary.internal.cds.util.Purchase;

//class für listener full version bouth (inappbilling)
final class BuyFullVersionListener implements IabHelper.OnIabPurchaseFinishedListener {
    /**
     * Target of every forwarded call; set once in the constructor and never replaced.
     */
    private final Menubildschirm menubildschirm;

    private BuyFullVersionListener(final Menubildschirm menubildschirm) {
        this.menubildschirm = menubildschirm;
    }

    private static IabHelper.OnIabPurchaseFinishedListener create(final Menubildschirm menubildschirm) {
        return new BuyFullVersionListener(menubildschirm);
    }

    /**
     * Returns a new listener on each call, bound to the given activity.
     */
    public static IabHelper.OnIabPurchaseFinishedListener lambdaFactory$(final Menubildschirm menubildschirm) {
        return new BuyFullVersionListener(menubildschirm);
    }

    @Override
    public void onIabPurchaseFinished(final IabResult result, final Purchase info) {
        // Both arguments pass through unchanged, with no null check here.
        menubildschirm.buyFullVersion(result, info);
    }
}
