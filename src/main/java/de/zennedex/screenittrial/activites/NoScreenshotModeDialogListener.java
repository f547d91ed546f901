/*
 * Stateless dialog click listener that forwards the dialog and the pressed button index to the
 * static Menubildschirm.noScreenshotModeDialog. Because no activity is needed, one shared instance
 * serves every dialog.
 */
package de.zennedex.screenittrial.activites;

import android.content.DialogInterface;

final class NoScreenshotModeDialogListener implements DialogInterface.OnClickListener {
    private static final NoScreenshotModeDialogListener instance = new NoScreenshotModeDialogListener();

    private NoScreenshotModeDialogListener() {
    }

    public static DialogInterface.OnClickListener getInstance() {
        return instance;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        Menubildschirm.noScreenshotModeDialog(dialog, which);
    }
}
