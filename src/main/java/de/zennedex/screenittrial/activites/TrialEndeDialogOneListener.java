/*
 * Dialog click listener that relays the dialog and the pressed button index to trialEndeDialogOne
 * on the captured Menubildschirm. The activity reference is fixed at construction and used for
 * every press.
 */
package de.zennedex.screenittrial.activites;

import android.content.DialogInterface;

final class TrialEndeDialogOneListener implements DialogInterface.OnClickListener {
    private final Menubildschirm menubildschirm;

    private TrialEndeDialogOneListener(final Menubildschirm menubildschirm) {
        this.menubildschirm = menubildschirm;
    }

    private static DialogInterface.OnClickListener create(final Menubildschirm menubildschirm) {
        return new TrialEndeDialogOneListener(menubildschirm);
    }

    /**
     * Builds a new listener on every call for the given activity.
     */
    public static DialogInterface.OnClickListener lambdaFactory$(final Menubildschirm menubildschirm) {
        return new TrialEndeDialogOneListener(menubildschirm);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        menubildschirm.trialEndeDialogOne(dialog, which);
    }
}
