/*
 * Defers a call to the activity's setScreenshotFolderThree. The activity and two files are
 * captured at construction, and run forwards them in the same order on whichever thread executes
 * it.
 */
package de.zennedex.screenittrial.activites;

import java.io.File;

final class SetScreenshotFolderThreeRunnable implements Runnable {
    private final Menubildschirm menubildschirm;
    /**
     * Fixed at construction; run always passes these exact references.
     */
    private final File firstFile;
    private final File secondFile;

    private SetScreenshotFolderThreeRunnable(final Menubildschirm menubildschirm, final File firstFile, final File secondFile) {
        this.menubildschirm = menubildschirm;
        this.firstFile = firstFile;
        this.secondFile = secondFile;
    }

    private static Runnable create(final Menubildschirm menubildschirm, final File firstFile, final File secondFile) {
        return new SetScreenshotFolderThreeRunnable(menubildschirm, firstFile, secondFile);
    }

    /**
     * Returns a fresh Runnable per call, each holding its own pair of files.
     */
    public static Runnable newRunnable(final Menubildschirm menubildschirm, final File firstFile, final File secondFile) {
        return new SetScreenshotFolderThreeRunnable(menubildschirm, firstFile, secondFile);
    }

    @Override
    public void run() {
        menubildschirm.setScreenshotFolderThree(firstFile, secondFile);
    }
}
