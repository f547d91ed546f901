/*
 * One shared, stateless comparator that orders File objects by delegating each comparison to
 * Menubildschirm.compareNewRecent.
 */
package de.zennedex.screenittrial.activites;

import java.io.File;
import java.util.Comparator;

final class NewRecentComparator implements Comparator {
    private static final NewRecentComparator instance = new NewRecentComparator();

    private NewRecentComparator() {
    }

    public static Comparator getInstance() {
        return instance;
    }

    @Override
    public int compare(final Object file1, final Object file2) {
        // Raw Comparator: a non-File element makes this cast throw ClassCastException.
        return Menubildschirm.compareNewRecent((File) file1, (File) file2);
    }
}
