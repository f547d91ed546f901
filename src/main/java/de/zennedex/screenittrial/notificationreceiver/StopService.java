/*
 * Stops the app's capture services in response to a broadcast. Depending on the "infinite" setting
 * (default on), it then either posts a persistent notification offering a restart or clears all
 * notifications. CaptureScreen is stopped only on Lollipop and up, and only when the floating
 * button setting is on. ContentModificationService is stopped only when the observer setting is on
 * and "settings_combo_alwaysOn" is off. The restart notification's body broadcasts to
 * StartService, and its close action broadcasts to CloseInfinite. Afterwards it clears
 * Menubildschirm.DisplayedServiceActive and posts "SCREEN_IT_SERVICE_UPDATE" on the default
 * EventBus.
 */
package de.zennedex.screenittrial.notificationreceiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.activites.Menubildschirm;
import de.zennedex.screenittrial.contentobserver.ContentModificationService;
import de.zennedex.screenittrial.eventbus.MessageEvent;
import de.zennedex.screenittrial.mediaprojection.CaptureScreen;

import org.greenrobot.eventbus.EventBus;

/**
 * Beendet die Services von screeniT (Capture Service ab Lollipop, ggf. den ContentObserver)
 * und zeigt je nach Einstellung die Infinite-Benachrichtigung an
 *
 */
public class StopService extends BroadcastReceiver {

    SharedPreferences status;
    SharedPreferences settings;
    SharedPreferences standardprefs;

    /**
     * SERVICE_NOTIFICATION_ID is only cancelled here. INFINITE_NOTIFICATION_ID is the id the
     * infinite notification is posted under, so posting again replaces it instead of adding a
     * second one.
     */
    public static int SERVICE_NOTIFICATION_ID = 30293;
    public static int INFINITE_NOTIFICATION_ID = 56389;

    /**
     * Swaps the service notification for the infinite one: it cancels id 30293, builds three
     * pending intents and posts the result under id 56389.
     */
    public void InfiniteBenachrichtigung(Context context) {

        // Entfernt alte Benachrichtigung
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(SERVICE_NOTIFICATION_ID);

        // The Intent triggered by the notification
        Intent startIntent = new Intent(context, StartService.class);
        Intent resultIntent = new Intent(context, Menubildschirm.class);
        Intent closeIntent = new Intent(context,CloseInfinite.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(Menubildschirm.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // The stack builder places Menubildschirm on top of its declared parent activities, so
        // Back from the opened screen navigates up within the app instead of leaving it.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent with the same request
        // code (50 or 60 here) and refreshes its extras rather than creating another one.
        PendingIntent startservice = PendingIntent.getBroadcast(context, 50, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent abort = PendingIntent.getBroadcast(context, 60, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        // Because the notification is ongoing, it cannot be swiped away; the close action, which
        // broadcasts to CloseInfinite, is how the user dismisses it. Tapping the body broadcasts
        // to StartService, and auto-cancel removes the notification on that tap.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_all_inclusive_white_48dp) // hier Bild für die Notification einfügen
                .setLargeIcon(icon)
                .setContentTitle(context.getString(R.string.infinitenotification_title))
                .setContentText(context.getString(R.string.infinitenotification_text))
                .setContentIntent(startservice)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MIN)
                .setOngoing(true)
                .addAction(R.mipmap.ic_open_in_new_white_24dp, context.getString(R.string.infinitenotification_openscreenit), resultPendingIntent)
                .addAction(R.mipmap.ic_close_white_24dp, context.getString(R.string.infinitenotification_closeinfinite), abort);

        // Builds the notification and issues it.
        mNotifyMgr.notify(INFINITE_NOTIFICATION_ID, mBuilder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The preferences are reloaded on every broadcast, so changes made since the services
        // started are honoured when stopping.
        status = context.getSharedPreferences("status", Context.MODE_PRIVATE);
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        standardprefs = PreferenceManager.getDefaultSharedPreferences(context);


        // Only Lollipop and up stop CaptureScreen, matching StartService, which starts it only on
        // those levels.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop or higher

            if (settings.getBoolean("screenitFloat", true)) {
                Intent serviceintent = new Intent();
                serviceintent.setComponent(new ComponentName(context, CaptureScreen.class));
                context.stopService(serviceintent); //Beende den Service
            }

            // A missing "settings_combo_alwaysOn" counts as on. Example: with the observer true
            // and that key unset, the observer service keeps running; it stops only after
            // always-on has been explicitly switched off.
            if (standardprefs.getBoolean("settings_contentobserver", false) && !standardprefs.getBoolean("settings_combo_alwaysOn", true)) {
                Intent serviceintent = new Intent();
                serviceintent.setComponent(new ComponentName(context, ContentModificationService.class));
                context.stopService(serviceintent); //Beende den Service

            }


        } else {

            if (standardprefs.getBoolean("settings_contentobserver", false) && !standardprefs.getBoolean("settings_combo_alwaysOn", true)) {
                Intent serviceintent = new Intent();
                serviceintent.setComponent(new ComponentName(context, ContentModificationService.class));
                context.stopService(serviceintent); //Beende den Service

            }

        }

        // The flag is cleared even when the content observer was deliberately left running under
        // the always-on setting.
        Menubildschirm.DisplayedServiceActive = false;
        // Infinite Button anzeigen oder ausblenden
        if (settings.getBoolean("infinite", true)) {

            // With the default setting on, the infinite notification replaces the service
            // notification, so a restart stays one tap away.
            InfiniteBenachrichtigung(context);
        }
        else {

            // cancelAll removes every notification the app has shown, including the silent image
            // notification used by DeleteImage.
            NotificationManager nManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Benachrichtigungen werden beendet
            nManager.cancelAll();

        }


        // Post an eventbus message
        EventBus.getDefault().post(new MessageEvent("SCREEN_IT_SERVICE_UPDATE"));

    }
}
