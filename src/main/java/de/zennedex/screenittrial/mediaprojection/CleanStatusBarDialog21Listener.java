package de.zennedex.screenittrial.mediaprojection;

import android.content.DialogInterface;

/**
 * Unlike the variant 20 handler, this one needs a screen, so factory creates a new instance on
 * each call.
 */
final class CleanStatusBarDialog21Listener implements DialogInterface.OnClickListener {
    private final CaptureScreen screen;

    private CleanStatusBarDialog21Listener(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static DialogInterface.OnClickListener factory(CaptureScreen captureScreen) {
        return new CleanStatusBarDialog21Listener(captureScreen);
    }

    public final void onClick(DialogInterface it, int which) {
        this.screen.cleanStatusBarDialog21(it, which);
    }
}
