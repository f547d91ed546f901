/*
 * Defers a call to the activity's setScreenshotFolderTwo. The activity and two files are captured
 * when the Runnable is built, and run forwards them unchanged and in order whenever it is
 * executed.
 */
package de.zennedex.screenittrial.activites;

import java.io.File;

final class SetScreenshotFolderTwoRunnable implements Runnable {
    private final Menubildschirm menubildschirm;
    /**
     * Final references set once in the constructor; no null check is made.
     */
    private final File firstFile;
    private final File secondFile;

    private SetScreenshotFolderTwoRunnable(final Menubildschirm menubildschirm, final File firstFile, final File secondFile) {
        this.menubildschirm = menubildschirm;
        this.firstFile = firstFile;
        this.secondFile = secondFile;
    }

    private static Runnable create(final Menubildschirm menubildschirm, final File firstFile, final File secondFile) {
        return new SetScreenshotFolderTwoRunnable(menubildschirm, firstFile, secondFile);
    }

    /**
     * Each call returns a new Runnable with its own captured activity and files.
     */
    public static Runnable newRunnable(final Menubildschirm menubildschirm, final File firstFile, final File secondFile) {
        return new SetScreenshotFolderTwoRunnable(menubildschirm, firstFile, secondFile);
    }

    @Override
    public void run() {
        menubildschirm.setScreenshotFolderTwo(firstFile, secondFile);
    }
}
