package de.zennedex.screenittrial.mediaprojection;

/**
 * Any exception thrown by hideIntroNoSta propagates unchanged to whoever executes this
 * runnable.
 */
final class HideIntroNoStaRunnable implements Runnable {
    private final CaptureScreen screen;

    private HideIntroNoStaRunnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new HideIntroNoStaRunnable(captureScreen);
    }

    public final void run() {
        this.screen.hideIntroNoSta();
    }
}
