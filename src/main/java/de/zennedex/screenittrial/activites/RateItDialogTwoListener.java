/*
 * Stateless dialog click listener that relays the dialog and the button index to the static
 * Menubildschirm.rateItDialogTwo. A single shared instance is enough because no activity is held.
 */
package de.zennedex.screenittrial.activites;

import android.content.DialogInterface;

final class RateItDialogTwoListener implements DialogInterface.OnClickListener {
    private static final RateItDialogTwoListener instance = new RateItDialogTwoListener();

    private RateItDialogTwoListener() {
    }

    public static DialogInterface.OnClickListener getInstance() {
        return instance;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        Menubildschirm.rateItDialogTwo(dialog, which);
    }
}
