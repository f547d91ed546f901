/*
 * Adapts the static CaptureScreen.popupDialogCancel to a dialog button listener that passes the
 * dialog and clicked index straight through.
 */
package de.zennedex.screenittrial.mediaprojection;

import android.content.DialogInterface;

final class PopupDialogCancelListener implements DialogInterface.OnClickListener {
    /**
     * The listener has no fields, so factory hands out this single shared instance.
     */
    private static final PopupDialogCancelListener instance = new PopupDialogCancelListener();

    private PopupDialogCancelListener() {
    }

    public static DialogInterface.OnClickListener factory() {
        return instance;
    }

    public final void onClick(DialogInterface it, int which) {
        CaptureScreen.popupDialogCancel(it, which);
    }
}
