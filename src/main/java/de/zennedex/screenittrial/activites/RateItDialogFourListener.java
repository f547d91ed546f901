/*
 * Dialog click listener that hands each button press, as the dialog plus the button index, to
 * rateItDialogFour on the captured Menubildschirm. Because the target is an instance method, the
 * activity must be kept per listener.
 */
package de.zennedex.screenittrial.activites;

import android.content.DialogInterface;

final class RateItDialogFourListener implements DialogInterface.OnClickListener {
    private final Menubildschirm menubildschirm;

    private RateItDialogFourListener(final Menubildschirm menubildschirm) {
        this.menubildschirm = menubildschirm;
    }

    private static DialogInterface.OnClickListener create(final Menubildschirm menubildschirm) {
        return new RateItDialogFourListener(menubildschirm);
    }

    /**
     * Builds a fresh listener on each call for the given activity.
     */
    public static DialogInterface.OnClickListener newListener(final Menubildschirm menubildschirm) {
        return new RateItDialogFourListener(menubildschirm);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        menubildschirm.rateItDialogFour(dialog, which);
    }
}
