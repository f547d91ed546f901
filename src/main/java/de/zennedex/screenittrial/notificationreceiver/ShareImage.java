package de.zennedex.screenittrial.notificationreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.StaticContent.StaticListener;

import java.io.File;

/**
 * Teilt das neu aufgenommene Bild
 *
 */
public class ShareImage extends BroadcastReceiver {

    public static final String TAG = ShareImage.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (StaticListener.fullimagepath != null) {

            // closing Notification Area, if open
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

            Log.i(TAG,"fullimagepath != null");
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // configured for this provider authority.
            Uri sharedUri = FileProvider.getUriForFile(
                    context,
                    "de.zennedex.screenittrial.provider",
                    new File(StaticListener.fullimagepath));

            // Die Intent erstellen
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, sharedUri);
            sharingIntent.setType("image/*");

            // Start Activity
            Intent shareintent = Intent.createChooser(sharingIntent,
                    context.getResources().getText(R.string.weitergabebildschirm_share_text));
            // A receiver context has no activity task, so NEW_TASK is needed before startActivity.
            shareintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(shareintent);

        }

        else {

            Log.e(TAG, "Fehler: fullimagepath == null");

        }


    }
}
