package de.zennedex.screenittrial.mediaprojection;

/**
 * Each call to run invokes displayIntroNoSta again; nothing here prevents repeated execution.
 */
final class DisplayIntroNoStaRunnable implements Runnable {
    private final CaptureScreen screen;

    private DisplayIntroNoStaRunnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new DisplayIntroNoStaRunnable(captureScreen);
    }

    public final void run() {
        this.screen.displayIntroNoSta();
    }
}
