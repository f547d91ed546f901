/*
 * Packages a call to openFabMenuWithIntros on one fixed CaptureScreen as a Runnable; each factory
 * call returns a new wrapper around the given screen.
 */
package de.zennedex.screenittrial.mediaprojection;

final class OpenFabMenuWithIntrosRunnable implements Runnable {
    private final CaptureScreen screen;

    private OpenFabMenuWithIntrosRunnable(CaptureScreen captureScreen) {
        this.screen = captureScreen;
    }

    public static Runnable factory(CaptureScreen captureScreen) {
        return new OpenFabMenuWithIntrosRunnable(captureScreen);
    }

    public final void run() {
        this.screen.openFabMenuWithIntros();
    }
}
