package de.zennedex.screenittrial.mediaprojection;

/**
 * Wraps one CaptureScreen so displayHeadIntro can be run later through the plain Runnable
 * interface.
 */
final class DisplayHeadIntroRunnable implements Runnable {
    private final CaptureScreen screen;

    private DisplayHeadIntroRunnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new DisplayHeadIntroRunnable(captureScreen);
    }

    public final void run() {
        this.screen.displayHeadIntro();
    }
}
