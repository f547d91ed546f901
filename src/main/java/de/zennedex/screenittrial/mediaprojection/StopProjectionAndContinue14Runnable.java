package de.zennedex.screenittrial.mediaprojection;

/**
 * Differs from the variant 13 wrapper only in forwarding to stopProjectionAndContinue14 instead.
 */
final class StopProjectionAndContinue14Runnable implements Runnable {
    private final CaptureScreen screen;

    private StopProjectionAndContinue14Runnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new StopProjectionAndContinue14Runnable(captureScreen);
    }

    public final void run() {
        this.screen.stopProjectionAndContinue14();
    }
}
