package de.zennedex.screenittrial.mediaprojection;

/**
 * Each factory call returns a fresh instance bound to the given screen, never a shared one.
 */
final class FabDarstellung2Runnable implements Runnable {
    private final CaptureScreen screen;

    private FabDarstellung2Runnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new FabDarstellung2Runnable(captureScreen);
    }

    public final void run() {
        this.screen.fabDarstellung2();
    }
}
