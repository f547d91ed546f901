/*
 * Wraps the activity's initStepTwo in a Runnable and captures the activity at construction. The
 * step then runs against that activity on whichever thread calls run.
 */
package de.zennedex.screenittrial.activites;

final class InitStepTwoRunnable implements Runnable {
    private final Menubildschirm menubildschirm;

    private InitStepTwoRunnable(final Menubildschirm menubildschirm) {
        this.menubildschirm = menubildschirm;
    }

    private static Runnable create(final Menubildschirm menubildschirm) {
        return new InitStepTwoRunnable(menubildschirm);
    }

    public static Runnable newRunnable(final Menubildschirm menubildschirm) {
        return new InitStepTwoRunnable(menubildschirm);
    }

    @Override
    public void run() {
        menubildschirm.initStepTwo();
    }
}
