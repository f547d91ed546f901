package de.zennedex.screenittrial.mediaprojection;

import android.content.DialogInterface;

/**
 * Unlike CleanStatusBarDialogCancelListener, this one needs a screen, so factory creates a new
 * instance on each call.
 */
final class CleanStatusBarDialogDeactivateListener implements DialogInterface.OnClickListener {
    private final CaptureScreen screen;

    private CleanStatusBarDialogDeactivateListener(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static DialogInterface.OnClickListener factory(CaptureScreen captureScreen) {
        return new CleanStatusBarDialogDeactivateListener(captureScreen);
    }

    public final void onClick(DialogInterface it, int which) {
        this.screen.cleanStatusBarDialogDeactivate(it, which);
    }
}
