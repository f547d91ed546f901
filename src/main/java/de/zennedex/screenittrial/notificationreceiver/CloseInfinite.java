/*
 * Broadcast receiver that, when triggered, asks the system notification manager to remove every
 * notification this app is currently showing.
 */
package de.zennedex.screenittrial.notificationreceiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Beenden des Benachrichtigungsservices - alle Benachrichtigungen werden gelöscht
 *
 */
public class CloseInfinite extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager mNotifyMgr = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // This clears every notification the app has shown, not only the one whose action sent
        // this broadcast.
        mNotifyMgr.cancelAll();

    }
}
