/*
 * Wraps the activity's initStepOne in a Runnable so it can be handed to code that runs it later or
 * on another thread. The activity is captured when the wrapper is built.
 */
package de.zennedex.screenittrial.activites;

//class für runnable initstepone
final class InitStepOneRunnable implements Runnable {
    private final Menubildschirm menubildschirm;

    private InitStepOneRunnable(final Menubildschirm menubildschirm) {
        this.menubildschirm = menubildschirm;
    }

    private static Runnable create(final Menubildschirm menubildschirm) {
        return new InitStepOneRunnable(menubildschirm);
    }

    /**
     * Returns a new Runnable per call, each bound to the given activity.
     */
    public static Runnable newRunnable(final Menubildschirm menubildschirm) {
        return new InitStepOneRunnable(menubildschirm);
    }

    @Override
    public void run() {
        menubildschirm.initStepOne();
    }
}
