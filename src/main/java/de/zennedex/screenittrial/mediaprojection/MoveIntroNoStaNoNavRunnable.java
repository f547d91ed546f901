package de.zennedex.screenittrial.mediaprojection;

/**
 * Defers moveIntroNoStaNoNav to the screen captured at construction; the final field never changes
 * afterwards.
 */
final class MoveIntroNoStaNoNavRunnable implements Runnable {
    private final CaptureScreen screen;

    private MoveIntroNoStaNoNavRunnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new MoveIntroNoStaNoNavRunnable(captureScreen);
    }

    public final void run() {
        this.screen.moveIntroNoStaNoNav();
    }
}
