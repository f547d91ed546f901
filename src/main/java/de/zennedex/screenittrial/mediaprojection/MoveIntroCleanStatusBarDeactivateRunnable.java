package de.zennedex.screenittrial.mediaprojection;

/**
 * Binds moveIntroCleanStatusBarDeactivate to one screen; a different screen needs its own factory
 * call.
 */
final class MoveIntroCleanStatusBarDeactivateRunnable implements Runnable {
    private final CaptureScreen screen;

    private MoveIntroCleanStatusBarDeactivateRunnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new MoveIntroCleanStatusBarDeactivateRunnable(captureScreen);
    }

    public final void run() {
        this.screen.moveIntroCleanStatusBarDeactivate();
    }
}
