package de.zennedex.screenittrial.mediaprojection;

import android.view.View;

/**
 * Keeps the screen reachable for as long as any view holds this listener.
 */
final class PopupDialog19Listener implements View.OnClickListener {
    private final CaptureScreen screen;

    private PopupDialog19Listener(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static View.OnClickListener factory(CaptureScreen captureScreen) {
        return new PopupDialog19Listener(captureScreen);
    }

    public final void onClick(View it) {
        this.screen.popupDialog19(it);
    }
}
