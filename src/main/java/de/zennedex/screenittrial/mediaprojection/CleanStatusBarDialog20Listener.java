package de.zennedex.screenittrial.mediaprojection;

import android.content.DialogInterface;

/**
 * Created once at class load; every factory call returns that same instance, which has no fields.
 */
final class CleanStatusBarDialog20Listener implements DialogInterface.OnClickListener {
    private static final CleanStatusBarDialog20Listener instance = new CleanStatusBarDialog20Listener();

    private CleanStatusBarDialog20Listener() {
    }

    public static DialogInterface.OnClickListener factory() {
        return instance;
    }

    public final void onClick(DialogInterface it, int which) {
        CaptureScreen.cleanStatusBarDialog20(it, which);
    }
}
