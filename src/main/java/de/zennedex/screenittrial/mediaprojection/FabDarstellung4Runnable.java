package de.zennedex.screenittrial.mediaprojection;

/**
 * The screen passed in is stored unchecked, so a null only fails later inside run.
 */
final class FabDarstellung4Runnable implements Runnable {
    private final CaptureScreen screen;

    private FabDarstellung4Runnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new FabDarstellung4Runnable(captureScreen);
    }

    public final void run() {
        this.screen.fabDarstellung4();
    }
}
