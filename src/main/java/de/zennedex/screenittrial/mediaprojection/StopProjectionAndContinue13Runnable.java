package de.zennedex.screenittrial.mediaprojection;

/**
 * stopProjectionAndContinue13 runs only when run is invoked; constructing the wrapper has no side
 * effects.
 */
final class StopProjectionAndContinue13Runnable implements Runnable {
    private final CaptureScreen screen;

    private StopProjectionAndContinue13Runnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new StopProjectionAndContinue13Runnable(captureScreen);
    }

    public final void run() {
        this.screen.stopProjectionAndContinue13();
    }
}
