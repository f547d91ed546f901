/*
 * Wraps a CaptureScreen so that running this Runnable calls its hideFabButtons; the private
 * constructor leaves factory as the only way to build one.
 */
package de.zennedex.screenittrial.mediaprojection;

final class HideFabButtonsRunnable implements Runnable {
    private final CaptureScreen screen;

    private HideFabButtonsRunnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new HideFabButtonsRunnable(captureScreen);
    }

    public final void run() {
        this.screen.hideFabButtons();
    }
}
