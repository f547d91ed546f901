/*
 * Adapts a CaptureScreen.MediaProjectionStopCallback to Runnable: create wraps the callback, and
 * running the result calls its handleStop, so the stop can be handed to anything that runs
 * Runnables.
 */
package de.zennedex.screenittrial.mediaprojection;

final class MediaProjectionStopRunnable implements Runnable {
    private final CaptureScreen.MediaProjectionStopCallback callback;

    private MediaProjectionStopRunnable( CaptureScreen.MediaProjectionStopCallback callback) {
        this.callback = callback;
    }

    private static Runnable get( CaptureScreen.MediaProjectionStopCallback callback) {
        return create( callback);
    }

    public static Runnable create( CaptureScreen.MediaProjectionStopCallback callback) {
        return new MediaProjectionStopRunnable( callback);
    }

    @Override
    public void run() {
        callback.handleStop();
    }

}
