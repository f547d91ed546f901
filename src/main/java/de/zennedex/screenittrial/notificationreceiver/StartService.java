/*
 * Starts the app's capture services in response to a broadcast, choosing what to start by platform
 * level, stored settings and granted permissions. It shows only a toast in two cases: when the
 * storage write permission is missing, or on Lollipop and up when both the floating button
 * ("screenitFloat") and the content observer ("settings_contentobserver") are off. On Marshmallow
 * and up without overlay permission, it opens DrawOverlaybildschirm and starts nothing. Every
 * successful start sets Menubildschirm.DisplayedServiceActive and increments the "capturestarts"
 * counter. Whatever the outcome, a "SCREEN_IT_SERVICE_UPDATE" event is posted on the default
 * EventBus.
 */
package de.zennedex.screenittrial.notificationreceiver;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.activites.DrawOverlaybildschirm;
import de.zennedex.screenittrial.activites.Menubildschirm;
import de.zennedex.screenittrial.contentobserver.ContentModificationService;
import de.zennedex.screenittrial.eventbus.MessageEvent;
import de.zennedex.screenittrial.mediaprojection.CaptureScreen;

import org.greenrobot.eventbus.EventBus;

/**
 * Startet den Service, der
 * 1. den Floatbutton
 * 2. und den ContentObserver
 * absetzt
 *
 */

public class StartService extends BroadcastReceiver {


    /**
     * These preference handles are reassigned at the start of each onReceive, so nothing carries
     * over between broadcasts through them.
     */
    SharedPreferences status;
    SharedPreferences settings;
    SharedPreferences standardprefs;


    /**
     * Wichtig erst ab SDK 23: überprüft, ob screenit über anderen Apps dargestellt werden darf und holt
     * dieses Recht ggf. mit dem Einstellungsbildschirm ein
     *
     */
    @TargetApi(android.os.Build.VERSION_CODES.M)
    public void OverlayHolen(Context context) {

        // Settings.canDrawOverlays exists only from API 23, so callers must be on Marshmallow or
        // higher; the TargetApi annotation only silences the lint check. When the permission is
        // missing, DrawOverlaybildschirm is opened to request it. Nothing here retries the service
        // start afterwards.
        if (!Settings.canDrawOverlays(context)) {

            Intent intentActivity = new Intent(context, DrawOverlaybildschirm.class);
            // Starting an activity from a non-activity context requires NEW_TASK.
            intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentActivity);

        }

    }

    /**
     * Analysiert den Kontext und startet die entsprechenden Services von screeniT
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        status = context.getSharedPreferences("status",Context.MODE_PRIVATE);
        settings = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
        standardprefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The defaults decide a fresh install: a missing "screenitFloat" counts as on and a
        // missing "settings_contentobserver" as off, so this condition is false and the start path
        // runs. Example: on API 21 with float false and observer false, only the toast appears,
        // but the EventBus event at the end is still posted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && !settings.getBoolean("screenitFloat", true) && !standardprefs.getBoolean("settings_contentobserver", false)) {
            // It's Lollipop and manual screenshot turned off and automatic screenshot turned off
            // In this case, we only show a toast
            Toast.makeText(context, context.getString(R.string.shortcutbildschirm_noscreenshotmode) , Toast.LENGTH_LONG).show();
        }

        else {

            // Storage write permission is checked before any platform branch, so no service is
            // started without it on any API level.
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                // Permission has already been granted

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Lollipop or higher

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // M or higher

                        if (Settings.canDrawOverlays(context)) {
                            // Permission already granted

                            if (settings.getBoolean("screenitFloat", true)) {
                                // CaptureScreen starts unless the floating button has been
                                // explicitly turned off. The content observer starts only when
                                // explicitly turned on.
                                context.startService(new Intent(context, CaptureScreen.class));
                            }

                            if (standardprefs.getBoolean("settings_contentobserver", false)) {

                                context.startService(new Intent(context, ContentModificationService.class));

                            }

                            Menubildschirm.DisplayedServiceActive = true;
                            // A missing key reads as 0, so the first start stores 1; a stored 4
                            // becomes 5. apply() writes asynchronously, so two broadcasts in quick
                            // succession can read the same old value.
                            int captures = settings.getInt("capturestarts", 0);
                            SharedPreferences.Editor prefseditor = settings.edit();
                            prefseditor.putInt("capturestarts", captures + 1);
                            prefseditor.apply();

                        }

                        else {

                            // No flag or counter update happens on this path, because no service
                            // was started.
                            OverlayHolen(context);

                        }

                    }
                    else {
                        // For devices running Lollipop
                        // Permission already granted

                        if (settings.getBoolean("screenitFloat", true)) {
                            // Lollipop itself needs no overlay permission check, so the services
                            // are started directly under the same preference rules as the
                            // Marshmallow branch.
                            context.startService(new Intent(context, CaptureScreen.class));
                        }

                        if (standardprefs.getBoolean("settings_contentobserver", false)) {

                            context.startService(new Intent(context, ContentModificationService.class));

                        }

                        Menubildschirm.DisplayedServiceActive = true;
                        int captures = settings.getInt("capturestarts", 0);
                        SharedPreferences.Editor prefseditor = settings.edit();
                        prefseditor.putInt("capturestarts", captures + 1);
                        prefseditor.apply();


                    }

                }

                else {
                    // Below lollipop

                    context.startService(new Intent(context, ContentModificationService.class));
                    // Below Lollipop, the content observer service is started without consulting
                    // "settings_contentobserver". The active flag and counter are then updated
                    // exactly as in the other branches.
                    Menubildschirm.DisplayedServiceActive = true;
                    int captures = settings.getInt("capturestarts", 0);
                    SharedPreferences.Editor prefseditor = settings.edit();
                    prefseditor.putInt("capturestarts", captures + 1);
                    prefseditor.apply();

                }
            }
            else {

                // No permission

                Toast.makeText(context, context.getString(R.string.shortcutbildschirm_no_permission), Toast.LENGTH_LONG).show();

            }



        }

        // Post an eventbus message
        EventBus.getDefault().post(new MessageEvent("SCREEN_IT_SERVICE_UPDATE"));

    }

}
