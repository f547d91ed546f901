/*
 * Turns CaptureScreen.moveIntroCleanStatusBar into a Runnable, binding the screen passed to
 * factory so the call runs on that instance whenever run is invoked.
 */
package de.zennedex.screenittrial.mediaprojection;

final class MoveIntroCleanStatusBarRunnable implements Runnable {
    private final CaptureScreen screen;

    private MoveIntroCleanStatusBarRunnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new MoveIntroCleanStatusBarRunnable(captureScreen);
    }

    public final void run() {
        this.screen.moveIntroCleanStatusBar();
    }
}
