package de.zennedex.screenittrial.mediaprojection;

import android.content.DialogInterface;

/**
 * Forwards the dialog and the clicked button index unchanged; interpreting which is left to
 * cleanStatusBarDialog22.
 */
final class CleanStatusBarDialog22Listener implements DialogInterface.OnClickListener {
    private final CaptureScreen screen;

    private CleanStatusBarDialog22Listener(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static DialogInterface.OnClickListener factory(CaptureScreen captureScreen) {
        return new CleanStatusBarDialog22Listener(captureScreen);
    }

    public final void onClick(DialogInterface it, int which) {
        this.screen.cleanStatusBarDialog22(it, which);
    }
}
