package de.zennedex.screenittrial.mediaprojection;

/**
 * run calls fabDarstellung3 on whichever thread executes it; no thread switch happens here.
 */
final class FabDarstellung3Runnable implements Runnable {
    private final CaptureScreen screen;

    private FabDarstellung3Runnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new FabDarstellung3Runnable(captureScreen);
    }

    public final void run() {
        this.screen.fabDarstellung3();
    }
}
