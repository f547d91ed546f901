/*
 * Stateless dialog click listener that forwards the dialog and the button index to the static
 * Menubildschirm.whatsNewDialogOne. Holding no state, one shared instance serves every dialog.
 */
package de.zennedex.screenittrial.activites;

import android.content.DialogInterface;

final class WhatsNewDialogOneListener implements DialogInterface.OnClickListener {
    private static final WhatsNewDialogOneListener instance = new WhatsNewDialogOneListener();

    private WhatsNewDialogOneListener() {
    }

    public static DialogInterface.OnClickListener getInstance() {
        return instance;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        Menubildschirm.whatsNewDialogOne(dialog, which);
    }
}
