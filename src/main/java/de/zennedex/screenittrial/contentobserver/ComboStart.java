/*
 * Broadcast receiver that starts ContentModificationService based on two switches in the default
 * preferences; it keeps no state beyond the preferences handle it reads.
 */
package de.zennedex.screenittrial.contentobserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class ComboStart extends BroadcastReceiver {

    public static final String TAG = ComboStart.class.getSimpleName();
    SharedPreferences standardprefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        standardprefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Both switches must be on: settings_contentobserver defaults to off and
        // settings_combo_alwaysOn to on, so a missing first key blocks the start.
        if (standardprefs.getBoolean("settings_contentobserver",false) && standardprefs.getBoolean("settings_combo_alwaysOn",true)){
            Log.i(TAG,"Start Service ComboStart");
            context.startService(new Intent(context, ContentModificationService.class));

        }

    }
}
