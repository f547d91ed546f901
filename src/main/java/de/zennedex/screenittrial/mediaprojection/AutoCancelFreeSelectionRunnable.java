/*
 * Adapts CaptureScreen.autoCancelFreeSelection to a Runnable by holding the screen instance given
 * to factory and calling that method on it whenever run is invoked.
 */
package de.zennedex.screenittrial.mediaprojection;

final class AutoCancelFreeSelectionRunnable implements Runnable {
    private final CaptureScreen screen;

    private AutoCancelFreeSelectionRunnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new AutoCancelFreeSelectionRunnable(captureScreen);
    }

    public final void run() {
        this.screen.autoCancelFreeSelection();
    }
}
