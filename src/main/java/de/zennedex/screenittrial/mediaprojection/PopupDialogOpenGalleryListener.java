/*
 * Turns a view click into a call to popupDialogOpenGallery on the CaptureScreen given to factory,
 * passing along the clicked view unchanged.
 */
package de.zennedex.screenittrial.mediaprojection;

import android.view.View;

final class PopupDialogOpenGalleryListener implements View.OnClickListener {
    private final CaptureScreen screen;

    private PopupDialogOpenGalleryListener(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static View.OnClickListener factory(CaptureScreen captureScreen) {
        return new PopupDialogOpenGalleryListener(captureScreen);
    }

    public final void onClick(View it) {
        this.screen.popupDialogOpenGallery(it);
    }
}
