/*
 * Stateless dialog click listener that forwards each press to the static
 * Menubildschirm.saleDialogTwo. It holds no activity, so one shared instance serves every caller.
 */
package de.zennedex.screenittrial.activites;

import android.content.DialogInterface;

final class SaleDialogTwoListener implements DialogInterface.OnClickListener {
    private static final SaleDialogTwoListener instance = new SaleDialogTwoListener();

    private SaleDialogTwoListener() {
    }

    public static DialogInterface.OnClickListener getInstance() {
        return instance;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        Menubildschirm.saleDialogTwo(dialog, which);
    }
}
