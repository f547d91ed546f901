/*
 * Defers a call to the activity's setScreenshotFolderOne. The activity and three files are
 * captured when the Runnable is built, and run later passes them in constructor order: first,
 * second, third.
 */
package de.zennedex.screenittrial.activites;

import java.io.File;

final class SetScreenshotFolderOneRunnable implements Runnable {
    private final Menubildschirm menubildschirm;
    /**
     * These three references are final and fixed at construction; any of them may be null, since
     * nothing here checks.
     */
    private final File firstFile;
    private final File secondFile;
    private final File thirdFile;

    private SetScreenshotFolderOneRunnable(final Menubildschirm menubildschirm, final File firstFile, final File secondFile, final File thirdFile) {
        this.menubildschirm = menubildschirm;
        this.firstFile = firstFile;
        this.secondFile = secondFile;
        this.thirdFile = thirdFile;
    }

    private static Runnable create(final Menubildschirm menubildschirm, final File firstFile, final File secondFile, final File thirdFile) {
        return new SetScreenshotFolderOneRunnable(menubildschirm, firstFile, secondFile, thirdFile);
    }

    /**
     * Each call builds a separate Runnable, so several file sets can be pending at once without
     * sharing state.
     */
    public static Runnable newRunnable(final Menubildschirm menubildschirm, final File firstFile, final File secondFile, final File thirdFile) {
        return new SetScreenshotFolderOneRunnable(menubildschirm, firstFile, secondFile, thirdFile);
    }

    @Override
    public void run() {
        menubildschirm.setScreenshotFolderOne(firstFile, secondFile, thirdFile);
    }
}
