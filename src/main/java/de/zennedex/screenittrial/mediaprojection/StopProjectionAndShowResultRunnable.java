package de.zennedex.screenittrial.mediaprojection;

/**
 * stopProjectionAndShowResult runs only when run is invoked; constructing the wrapper has no side
 * effects.
 */
final class StopProjectionAndShowResultRunnable implements Runnable {
    private final CaptureScreen screen;

    private StopProjectionAndShowResultRunnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new StopProjectionAndShowResultRunnable(captureScreen);
    }

    public final void run() {
        this.screen.stopProjectionAndShowResult();
    }
}
