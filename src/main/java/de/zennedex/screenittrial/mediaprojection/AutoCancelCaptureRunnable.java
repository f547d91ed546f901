package de.zennedex.screenittrial.mediaprojection;

/**
 * Adapts the no-argument method autoCancelCapture to Runnable so it fits wherever one is
 * expected.
 */
final class AutoCancelCaptureRunnable implements Runnable {
    private final CaptureScreen screen;

    private AutoCancelCaptureRunnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new AutoCancelCaptureRunnable(captureScreen);
    }

    public final void run() {
        this.screen.autoCancelCapture();
    }
}
