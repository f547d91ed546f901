package de.zennedex.screenittrial.mediaprojection;

import android.view.View;

/**
 * Passes the clicked view through unchanged; this listener neither reads nor filters it.
 */
final class PopupDialog18Listener implements View.OnClickListener {
    private final CaptureScreen screen;

    private PopupDialog18Listener(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static View.OnClickListener factory(CaptureScreen captureScreen) {
        return new PopupDialog18Listener(captureScreen);
    }

    public final void onClick(View it) {
        this.screen.popupDialog18(it);
    }
}
