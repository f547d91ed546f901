/*
 * Deletes the most recently captured image, whose path is shared through the static
 * StaticListener.fullimagepath, and then tells the media scanner about that path so gallery
 * listings can drop it. The shared path is cleared and the silent notification cancelled only
 * after a successful delete. A failed delete leaves both in place, so the action can be tried
 * again.
 */
package de.zennedex.screenittrial.notificationreceiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import de.zennedex.screenittrial.StaticContent.StaticListener;

import java.io.File;

/**
 * Löscht das letzte aufgenommene Bild
 *
 */
public class DeleteImage extends BroadcastReceiver {

    public static final String TAG = DeleteImage.class.getSimpleName();
    /**
     * NotificationManager.cancel only removes a notification that was posted with this same id, so
     * this value has to equal the id used when the silent notification is posted.
     */
    public static int SILENT_NOTIFICATION_ID = 62309;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (StaticListener.fullimagepath != null) {

            Log.i(TAG,"fullimagepath != null");
            File fdelete = new File(StaticListener.fullimagepath);  //Datei wird vom Speicher gelöscht

            boolean deletesuccess = fdelete.delete();
            // The scan request is sent even when the delete failed, so the media index is
            // refreshed from whatever is actually on disk.
            Intent intentMediaScanner = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fdelete));
            context.sendBroadcast(intentMediaScanner);

            if (!deletesuccess) {
                Log.e(TAG, "Fehler:  deletesuccess == false");
            }

            else {

                 /*Der URI auf dem neu aufgenommenen Bild ist nicht mehr nötig*/
                StaticListener.fullimagepath = null;
                /* Die still Benachrichtigung wird entfernt */
                NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nManager.cancel(SILENT_NOTIFICATION_ID);

            }

        }

        else {

            Log.e(TAG, "Fehler: fullimagepath == null");

        }


    }


}
