package de.zennedex.screenittrial.mediaprojection;

/**
 * run calls closeFabMenuInstantly on whichever thread executes it; no thread switch happens here.
 */
final class CloseFabMenuInstantlyRunnable implements Runnable {
    private final CaptureScreen screen;

    private CloseFabMenuInstantlyRunnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new CloseFabMenuInstantlyRunnable(captureScreen);
    }

    public final void run() {
        this.screen.closeFabMenuInstantly();
    }
}
