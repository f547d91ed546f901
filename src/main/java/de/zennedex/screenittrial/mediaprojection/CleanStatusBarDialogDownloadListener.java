package de.zennedex.screenittrial.mediaprojection;

import android.content.DialogInterface;

/**
 * Forwards the dialog and the clicked button index unchanged; interpreting which is left to
 * cleanStatusBarDialogDownload.
 */
final class CleanStatusBarDialogDownloadListener implements DialogInterface.OnClickListener {
    private final CaptureScreen screen;

    private CleanStatusBarDialogDownloadListener(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static DialogInterface.OnClickListener factory(CaptureScreen captureScreen) {
        return new CleanStatusBarDialogDownloadListener(captureScreen);
    }

    public final void onClick(DialogInterface it, int which) {
        this.screen.cleanStatusBarDialogDownload(it, which);
    }
}
