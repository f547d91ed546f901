package de.zennedex.screenittrial.mediaprojection;

/**
 * Delays createImageReaderAndDisplay until executed, so the screen's state at that moment applies,
 * not at creation.
 */
final class CreateImageReaderAndDisplayRunnable implements Runnable {
    private final CaptureScreen screen;

    private CreateImageReaderAndDisplayRunnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new CreateImageReaderAndDisplayRunnable(captureScreen);
    }

    public final void run() {
        this.screen.createImageReaderAndDisplay();
    }
}
