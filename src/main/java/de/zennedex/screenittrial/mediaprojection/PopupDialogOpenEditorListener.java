package de.zennedex.screenittrial.mediaprojection;

import android.view.View;

/**
 * Each click on the attached view forwards that view to popupDialogOpenEditor on the bound screen.
 */
final class PopupDialogOpenEditorListener implements View.OnClickListener {
    private final CaptureScreen screen;

    private PopupDialogOpenEditorListener(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static View.OnClickListener factory(CaptureScreen captureScreen) {
        return new PopupDialogOpenEditorListener(captureScreen);
    }

    public final void onClick(View it) {
        this.screen.popupDialogOpenEditor(it);
    }
}
