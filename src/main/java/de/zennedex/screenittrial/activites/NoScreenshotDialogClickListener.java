/*
 * Dialog click listener tied to one Menubildschirm. newListener wraps the given screen in a new
 * instance, and each click passes the dialog and the pressed button's code to that screen's
 * handleNoScreenshotModeDialogClick.
 */
package de.zennedex.screenittrial.activites;

import android.content.DialogInterface;

final class NoScreenshotDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * The screen that receives every click; it is set once in the constructor and never replaced.
     */
    private final Menubildschirm menubildschirm;

    private NoScreenshotDialogClickListener(final Menubildschirm menubildschirm) {
        this.menubildschirm = menubildschirm;
    }

    private static DialogInterface.OnClickListener createListener(Menubildschirm menubildschirm) {
        return new NoScreenshotDialogClickListener(menubildschirm);
    }

    public static DialogInterface.OnClickListener newListener(Menubildschirm menubildschirm) {
        return new NoScreenshotDialogClickListener(menubildschirm);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        menubildschirm.handleNoScreenshotModeDialogClick(dialog, which);
    }
}
