package de.zennedex.screenittrial.mediaprojection;

/**
 * Each call to run invokes endCleanStatusBar7 again; nothing here prevents repeated execution.
 */
final class EndCleanStatusBar7Runnable implements Runnable {
    private final CaptureScreen screen;

    private EndCleanStatusBar7Runnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new EndCleanStatusBar7Runnable(captureScreen);
    }

    public final void run() {
        this.screen.endCleanStatusBar7();
    }
}
