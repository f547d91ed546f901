/*
 * Dialog click listener that relays the dialog and the pressed button index to rateItDialogThree
 * on the captured Menubildschirm. The activity reference is set once at construction.
 */
package de.zennedex.screenittrial.activites;

import android.content.DialogInterface;

final class RateItDialogThreeListener implements DialogInterface.OnClickListener {
    private final Menubildschirm menubildschirm;

    private RateItDialogThreeListener(final Menubildschirm menubildschirm) {
        this.menubildschirm = menubildschirm;
    }

    private static DialogInterface.OnClickListener create(final Menubildschirm menubildschirm) {
        return new RateItDialogThreeListener(menubildschirm);
    }

    /**
     * Returns a new listener per call; nothing is shared between calls.
     */
    public static DialogInterface.OnClickListener newListener(final Menubildschirm menubildschirm) {
        return new RateItDialogThreeListener(menubildschirm);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        menubildschirm.rateItDialogThree(dialog, which);
    }
}
