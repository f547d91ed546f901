/*
 * Forwards each view click to popupDialogShare on the CaptureScreen bound at construction, handing
 * it the clicked view; factory returns a new listener on each call.
 */
package de.zennedex.screenittrial.mediaprojection;

import android.view.View;

final class PopupDialogShareListener implements View.OnClickListener {
    private final CaptureScreen screen;

    private PopupDialogShareListener(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static View.OnClickListener factory(CaptureScreen captureScreen) {
        return new PopupDialogShareListener(captureScreen);
    }

    public final void onClick(View it) {
        this.screen.popupDialogShare(it);
    }
}
