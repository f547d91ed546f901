/*
 * Runs as the system notification listener. Binding and unbinding flip a public static flag
 * showing whether notification access is active, and each notification posted by the system UI
 * package is checked against the time of the last observed image. If it was posted within 10
 * seconds of that time and an active capture mode calls for silence, it is cancelled: by key on
 * Lollipop and later, and by package, tag and id before that.
 */
package de.zennedex.screenittrial.notificationlistener;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import de.zennedex.screenittrial.StaticContent.StaticListener;
import de.zennedex.screenittrial.activites.Menubildschirm;
import de.zennedex.screenittrial.contentobserver.ContentModificationService;

import io.fabric.sdk.android.Fabric;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {

    public static final String TAG = NotificationService.class.getSimpleName();
    /**
     * Static, so other classes can read it without an instance; it reflects only the binds and
     * unbinds seen since the process started.
     */
    public static boolean isNotificationAccessEnabled = false;
    SharedPreferences standardprefs;
    SharedPreferences status;

    @Override
    public IBinder onBind(Intent intent){
        IBinder iBinder = super.onBind(intent);
        isNotificationAccessEnabled = true;
        return iBinder;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        Log.i(TAG, "Notification Listener Started!");
        standardprefs = PreferenceManager.getDefaultSharedPreferences(this);
        status = this.getSharedPreferences("status", MODE_PRIVATE);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boolean boolUnbind = super.onUnbind(intent);
        isNotificationAccessEnabled = false;
        return boolUnbind;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        Log.i(TAG, "ID: " + sbn.getId());
        Log.i(TAG, "Package: " + sbn.getPackageName());
        Log.i(TAG, "TAG: " + sbn.getTag());

        // Remove system UI notifications posted close to the last observed image
        if (sbn.getPackageName().equals("com.android.systemui")) {
            long systemUI_Time = sbn.getPostTime();
            long imageTime = StaticListener.lastobserverimagetime;
            // The absolute difference counts notifications posted both before and after the image.
            // Example: an image at 1,000,000 ms and a post at 1,008,000 ms give 8000, inside the
            // 10000 ms window.
            long time_difference = Math.abs(imageTime - systemUI_Time);

            Log.i(TAG, "Time Difference: " + time_difference);

            if (time_difference <= 10000) {
                // Cancels when the combo service is active, or when the displayed service is
                // active and the silent setting, which defaults to off, is on.
                if (ContentModificationService.ComboServiceActive || ((Menubildschirm.DisplayedServiceActive) && standardprefs.getBoolean("settings_silent", false))) {
                    // cancelNotification by key exists from Lollipop on; earlier releases need the
                    // package, tag and id form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cancelNotification(sbn.getKey());
                        Log.i(TAG, "System Notification deleted");
                    } else {
                        cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                        Log.i(TAG, "System Notification deleted");
                    }
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

}
