/*
 * Runnable that calls closeAfterScreenshot on the screen given to factory each time it runs.
 */
package de.zennedex.screenittrial.mediaprojection;

/**
 * Differs from StopProjectionAndShowResultRunnable only in forwarding to closeAfterScreenshot
 * instead.
 */
final class CloseAfterScreenshotRunnable implements Runnable {
    private final CaptureScreen screen;

    /**
     * Private, so instances come only from factory, which exposes just the Runnable type.
     */
    private CloseAfterScreenshotRunnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new CloseAfterScreenshotRunnable(captureScreen);
    }

    public final void run() {
        this.screen.closeAfterScreenshot();
    }
}
