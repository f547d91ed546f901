package de.zennedex.screenittrial.mediaprojection;

/**
 * Delays createVirtualDisplay15 until executed, so the screen's state at that moment applies, not
 * at creation.
 */
final class CreateVirtualDisplay15Runnable implements Runnable {
    private final CaptureScreen screen;

    private CreateVirtualDisplay15Runnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new CreateVirtualDisplay15Runnable(captureScreen);
    }

    public final void run() {
        this.screen.createVirtualDisplay15();
    }
}
