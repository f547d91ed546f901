package de.zennedex.screenittrial.mediaprojection;

import android.view.View;

/**
 * Each click on the attached view forwards that view to popupDialog17 on the bound screen.
 */
final class PopupDialog17Listener implements View.OnClickListener {
    private final CaptureScreen screen;

    private PopupDialog17Listener(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static View.OnClickListener factory(CaptureScreen captureScreen) {
        return new PopupDialog17Listener(captureScreen);
    }

    public final void onClick(View it) {
        this.screen.popupDialog17(it);
    }
}
