package de.zennedex.screenittrial.mediaprojection;

/**
 * Any exception thrown by startCleanStatusBar8 propagates unchanged to whoever executes this
 * runnable.
 */
final class StartCleanStatusBar8Runnable implements Runnable {
    private final CaptureScreen screen;

    private StartCleanStatusBar8Runnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new StartCleanStatusBar8Runnable(captureScreen);
    }

    public final void run() {
        this.screen.startCleanStatusBar8();
    }
}
