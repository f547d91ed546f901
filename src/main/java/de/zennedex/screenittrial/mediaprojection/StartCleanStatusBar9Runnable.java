package de.zennedex.screenittrial.mediaprojection;

/**
 * Holds no state besides the screen, so one instance can be posted repeatedly.
 */
final class StartCleanStatusBar9Runnable implements Runnable {
    private final CaptureScreen screen;

    private StartCleanStatusBar9Runnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new StartCleanStatusBar9Runnable(captureScreen);
    }

    public final void run() {
        this.screen.startCleanStatusBar9();
    }
}
