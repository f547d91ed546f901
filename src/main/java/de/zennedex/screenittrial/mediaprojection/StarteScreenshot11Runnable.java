package de.zennedex.screenittrial.mediaprojection;

/**
 * Adapts the no-argument method starteScreenshot11 to Runnable so it fits wherever one is
 * expected.
 */
final class StarteScreenshot11Runnable implements Runnable {
    private final CaptureScreen screen;

    private StarteScreenshot11Runnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new StarteScreenshot11Runnable(captureScreen);
    }

    public final void run() {
        this.screen.starteScreenshot11();
    }
}
