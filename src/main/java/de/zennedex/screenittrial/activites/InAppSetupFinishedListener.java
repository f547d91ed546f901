/*
 * Bridges the billing helper's setup-finished callback to the Menubildschirm activity by
 * forwarding the setup result to its onInAppBillingSetup.
 */
package de.zennedex.screenittrial.activites;

import com.adobe.creativesdk.aviary.internal.cds.util.IabHelper;
import com.adobe.creativesdk.aviary.internal.cds.util.IabResult;

//class für listener inappbilling setup fertig
final class InAppSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {
    private final Menubildschirm menubildschirm;

    private InAppSetupFinishedListener(final Menubildschirm menubildschirm) {
        this.menubildschirm = menubildschirm;
    }

    private static IabHelper.OnIabSetupFinishedListener create(final Menubildschirm menubildschirm) {
        return new InAppSetupFinishedListener(menubildschirm);
    }

    /**
     * Each call builds a new listener bound to the given activity.
     */
    public static IabHelper.OnIabSetupFinishedListener lambdaFactory$(final Menubildschirm menubildschirm) {
        return new InAppSetupFinishedListener(menubildschirm);
    }

    @Override
    public void onIabSetupFinished(final IabResult result) {
        // The result is forwarded as is; this class checks neither success nor failure.
        menubildschirm.onInAppBillingSetup(result);
    }
}
