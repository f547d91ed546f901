/*
 * Adapts the static CaptureScreen.cleanStatusBarDialogCancel to a dialog button listener,
 * forwarding the dialog and clicked button index unchanged.
 */
package de.zennedex.screenittrial.mediaprojection;

import android.content.DialogInterface;

final class CleanStatusBarDialogCancelListener implements DialogInterface.OnClickListener {
    /**
     * The listener holds no state, so factory returns this one shared instance to every caller.
     */
    private static final CleanStatusBarDialogCancelListener instance = new CleanStatusBarDialogCancelListener();

    private CleanStatusBarDialogCancelListener() {
    }

    public static DialogInterface.OnClickListener factory() {
        return instance;
    }

    public final void onClick(DialogInterface it, int which) {
        CaptureScreen.cleanStatusBarDialogCancel(it, which);
    }
}
