/*
 * Holds no state, so one eagerly built instance serves every dialog, and each button press is
 * forwarded, with its dialog and button code, to the static Menubildschirm.handleFullDialogClick.
 */
package de.zennedex.screenittrial.activites;

import android.content.DialogInterface;

final class FullDialogClickListener implements DialogInterface.OnClickListener {
    private static final FullDialogClickListener instance = new FullDialogClickListener();

    private FullDialogClickListener() {
    }

    public static DialogInterface.OnClickListener getInstance() {
        return instance;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Menubildschirm.handleFullDialogClick(dialog, which);
    }
}
