package de.zennedex.screenittrial.mediaprojection;

/**
 * Bound to a ScreenitHeadTouchListener rather than a screen; run calls handleLongClick on that
 * listener.
 */
final class LongClickRunnable implements Runnable {
    private final ScreenitHeadTouchListener owner;

    private LongClickRunnable(ScreenitHeadTouchListener listener) {
        this.owner = listener;
    }

    public static Runnable factory(ScreenitHeadTouchListener listener) {
        return new LongClickRunnable(listener);
    }

    public void run() {
        this.owner.handleLongClick();
    }
}
