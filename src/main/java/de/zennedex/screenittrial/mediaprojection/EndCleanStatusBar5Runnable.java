package de.zennedex.screenittrial.mediaprojection;

/**
 * Defers endCleanStatusBar5 to the screen captured at construction; the final field never changes
 * afterwards.
 */
final class EndCleanStatusBar5Runnable implements Runnable {
    private final CaptureScreen screen;

    private EndCleanStatusBar5Runnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new EndCleanStatusBar5Runnable(captureScreen);
    }

    public final void run() {
        this.screen.endCleanStatusBar5();
    }
}
