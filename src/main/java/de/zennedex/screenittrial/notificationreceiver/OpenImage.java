/*
 * Opens the most recently captured image by launching Launcherbildschirm with the image file's URI
 * passed as the "imageUri" string extra. The path comes from the shared
 * StaticListener.fullimagepath. If no path is stored, only an error is logged.
 */
package de.zennedex.screenittrial.notificationreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import de.zennedex.screenittrial.StaticContent.StaticListener;
import de.zennedex.screenittrial.activites.Launcherbildschirm;

import java.io.File;

public class OpenImage extends BroadcastReceiver {

    public static final String TAG = OpenImage.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (StaticListener.fullimagepath != null) {

            Log.i(TAG, "fullimagepath != null");
            Uri sharedUri = Uri.fromFile(new File(StaticListener.fullimagepath));
            Intent intentActivity = new Intent(context, Launcherbildschirm.class);
            intentActivity.putExtra("imageUri", sharedUri.toString());
            // NEW_TASK is required to start an activity from a receiver's context. Combined with
            // CLEAR_TASK, it replaces any existing task, so the activity starts fresh.
            intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intentActivity);

        }

            else {

            Log.e(TAG, "Fehler: fullimagepath == null");

        }

    }
}
