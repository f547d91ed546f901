package de.zennedex.screenittrial.mediaprojection;

/**
 * Binds startCleanStatusBar10 to one screen; a different screen needs its own factory call.
 */
final class StartCleanStatusBar10Runnable implements Runnable {
    private final CaptureScreen screen;

    private StartCleanStatusBar10Runnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new StartCleanStatusBar10Runnable(captureScreen);
    }

    public final void run() {
        this.screen.startCleanStatusBar10();
    }
}
