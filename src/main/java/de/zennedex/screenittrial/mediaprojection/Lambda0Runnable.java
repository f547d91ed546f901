package de.zennedex.screenittrial.mediaprojection;

/**
 * Bound to a ScreenitHeadTouchListener rather than a screen; run calls lambda0 on that listener.
 */
final class Lambda0Runnable implements Runnable {
    private final ScreenitHeadTouchListener owner;

    private Lambda0Runnable(ScreenitHeadTouchListener task) {
        this.owner = task;
    }

    public static Runnable factory(ScreenitHeadTouchListener task) {
        return new Lambda0Runnable(task);
    }

    public void run() {
        this.owner.lambda0();
    }
}
