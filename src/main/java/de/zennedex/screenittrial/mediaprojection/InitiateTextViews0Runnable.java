package de.zennedex.screenittrial.mediaprojection;

/**
 * Wraps one CaptureScreen so initiateTextViews0 can be run later through the plain Runnable
 * interface.
 */
final class InitiateTextViews0Runnable implements Runnable {
    private final CaptureScreen screen;

    private InitiateTextViews0Runnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new InitiateTextViews0Runnable(captureScreen);
    }

    public final void run() {
        this.screen.initiateTextViews0();
    }
}
