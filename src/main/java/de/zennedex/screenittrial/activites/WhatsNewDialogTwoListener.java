/*
 * Dialog click listener that forwards the dialog and the pressed button index to whatsNewDialogTwo
 * on the Menubildschirm it captured. Because the target is an instance method, each listener keeps
 * its own activity reference.
 */
package de.zennedex.screenittrial.activites;

import android.content.DialogInterface;

final class WhatsNewDialogTwoListener implements DialogInterface.OnClickListener {
    private final Menubildschirm menubildschirm;

    private WhatsNewDialogTwoListener(final Menubildschirm menubildschirm) {
        this.menubildschirm = menubildschirm;
    }

    private static DialogInterface.OnClickListener create(final Menubildschirm menubildschirm) {
        return new WhatsNewDialogTwoListener(menubildschirm);
    }

    /**
     * Returns a new listener per call, bound to the given activity.
     */
    public static DialogInterface.OnClickListener newListener(final Menubildschirm menubildschirm) {
        return new WhatsNewDialogTwoListener(menubildschirm);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        menubildschirm.whatsNewDialogTwo(dialog, which);
    }
}
