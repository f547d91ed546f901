/*
 * Holds one CaptureScreen and calls its showHeadView method whenever run is invoked; instances are
 * made only through factory.
 */
package de.zennedex.screenittrial.mediaprojection;

final class ShowHeadViewRunnable implements Runnable {
    private final CaptureScreen screen;

    private ShowHeadViewRunnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new ShowHeadViewRunnable(captureScreen);
    }

    public final void run() {
        this.screen.showHeadView();
    }
}
