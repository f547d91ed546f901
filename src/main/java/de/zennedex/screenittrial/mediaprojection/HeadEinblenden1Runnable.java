package de.zennedex.screenittrial.mediaprojection;

/**
 * Holds a strong reference, so the screen stays reachable until this runnable is dropped.
 */
final class HeadEinblenden1Runnable implements Runnable {
    private final CaptureScreen screen;

    private HeadEinblenden1Runnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new HeadEinblenden1Runnable(captureScreen);
    }

    public final void run() {
        this.screen.headEinblenden1();
    }
}
