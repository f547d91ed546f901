/*
 * Bridges the billing helper's inventory-query callback to the Menubildschirm activity. An
 * instance captures one activity, and when the query completes, it forwards the result and the
 * inventory to that activity's checkPurchase, so all inspection of the inventory happens there.
 */
package de.zennedex.screenittrial.activites;

import com.adobe.creativesdk.aviary.internal.cds.util.IabHelper;
import com.adobe.creativesdk.aviary.internal.cds.util.IabResult;
import com.adobe.creativesdk.aviary.internal.cds.util.Inventory;

//class für listener purchasestate(in appbilling check ob purchase besteht
final class CheckPurchaseListener implements IabHelper.QueryInventoryFinishedListener {
    /**
     * Activity that receives the query outcome; fixed at construction.
     */
    private final Menubildschirm menubildschirm;

    private CheckPurchaseListener(final Menubildschirm menubildschirm) {
        this.menubildschirm = menubildschirm;
    }

    private static IabHelper.QueryInventoryFinishedListener create(final Menubildschirm menubildschirm) {
        return new CheckPurchaseListener(menubildschirm);
    }

    /**
     * Builds a fresh listener on every call; nothing is cached or shared.
     */
    public static IabHelper.QueryInventoryFinishedListener lambdaFactory$(final Menubildschirm menubildschirm) {
        return new CheckPurchaseListener(menubildschirm);
    }

    @Override
    public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
        // Result and inventory are passed on as received, with no null check.
        menubildschirm.checkPurchase(result, inventory);
    }
}
