/*
 * Binds a CaptureScreen at construction and invokes its moveIntroNoNavButSta method each time run
 * is called, with no other state or logic.
 */
package de.zennedex.screenittrial.mediaprojection;

final class MoveIntroNoNavButStaRunnable implements Runnable {
    private final CaptureScreen screen;

    private MoveIntroNoNavButStaRunnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new MoveIntroNoNavButStaRunnable(captureScreen);
    }

    public final void run() {
        this.screen.moveIntroNoNavButSta();
    }
}
