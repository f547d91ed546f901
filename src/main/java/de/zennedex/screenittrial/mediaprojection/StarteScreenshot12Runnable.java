package de.zennedex.screenittrial.mediaprojection;

/**
 * The final field ensures other threads see the screen once construction has finished.
 */
final class StarteScreenshot12Runnable implements Runnable {
    private final CaptureScreen screen;

    private StarteScreenshot12Runnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new StarteScreenshot12Runnable(captureScreen);
    }

    public final void run() {
        this.screen.starteScreenshot12();
    }
}
