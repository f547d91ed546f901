package de.zennedex.screenittrial.mediaprojection;

import android.content.DialogInterface;

/**
 * One shared instance suffices because the handler keeps no fields and forwards to a static
 * method.
 */
final class PopupDialog16Listener implements DialogInterface.OnClickListener {
    private static final PopupDialog16Listener instance = new PopupDialog16Listener();

    private PopupDialog16Listener() {
    }

    public static DialogInterface.OnClickListener factory() {
        return instance;
    }

    public final void onClick(DialogInterface it, int which) {
        CaptureScreen.popupDialog16(it, which);
    }
}
