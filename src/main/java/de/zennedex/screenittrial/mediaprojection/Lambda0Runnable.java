package de.zennedex.screenittrial.mediaprojection;

/**
 * Bound to a CaptureScreen.Task3 rather than a screen; run calls lambda0 on that task.
 */
final class Lambda0Runnable implements Runnable {
    private final CaptureScreen.Task3 owner;

    private Lambda0Runnable(CaptureScreen.Task3 task) {
        this.owner = task;
    }

    public static Runnable factory(CaptureScreen.Task3 task) {
        return new Lambda0Runnable(task);
    }

    public void run() {
        this.owner.lambda0();
    }
}
