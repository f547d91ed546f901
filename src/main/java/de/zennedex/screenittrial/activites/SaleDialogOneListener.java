/*
 * Dialog click listener that forwards the dialog and the pressed button index to saleDialogOne on
 * the Menubildschirm given at construction. Because the target is an instance method, each
 * listener carries its own activity reference.
 */
package de.zennedex.screenittrial.activites;

import android.content.DialogInterface;

final class SaleDialogOneListener implements DialogInterface.OnClickListener {
    private final Menubildschirm menubildschirm;

    private SaleDialogOneListener(final Menubildschirm menubildschirm) {
        this.menubildschirm = menubildschirm;
    }

    private static DialogInterface.OnClickListener create(final Menubildschirm menubildschirm) {
        return new SaleDialogOneListener(menubildschirm);
    }

    /**
     * Builds a new listener on each call, bound to the given activity.
     */
    public static DialogInterface.OnClickListener newListener(final Menubildschirm menubildschirm) {
        return new SaleDialogOneListener(menubildschirm);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        menubildschirm.saleDialogOne(dialog, which);
    }
}
