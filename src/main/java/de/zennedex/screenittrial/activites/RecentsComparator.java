/*
 * One shared, stateless comparator that orders File objects by delegating each comparison to
 * Menubildschirm.compareRecents.
 */
package de.zennedex.screenittrial.activites;

import java.io.File;
import java.util.Comparator;

final class RecentsComparator implements Comparator {
    private static final RecentsComparator instance = new RecentsComparator();

    private RecentsComparator() {
    }

    public static Comparator getInstance() {
        return instance;
    }

    @Override
    public int compare(final Object lhs, final Object rhs) {
        // Raw Comparator: an element that is not a File fails this cast with ClassCastException.
        return Menubildschirm.compareRecents((File) lhs, (File) rhs);
    }
}
