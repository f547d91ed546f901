package de.zennedex.screenittrial.mediaprojection;

/**
 * The private constructor forces callers through factory, which exposes only the Runnable type.
 */
final class EndCleanStatusBar6Runnable implements Runnable {
    private final CaptureScreen screen;

    private EndCleanStatusBar6Runnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new EndCleanStatusBar6Runnable(captureScreen);
    }

    public final void run() {
        this.screen.endCleanStatusBar6();
    }
}
