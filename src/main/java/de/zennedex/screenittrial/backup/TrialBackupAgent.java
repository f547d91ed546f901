/*
 * Registers the "trial" SharedPreferences file with Android's key-value backup through a
 * SharedPreferencesBackupHelper, filed under the fixed key PREFS_BACKUP_KEY when the agent is
 * created.
 */
package de.zennedex.screenittrial.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class TrialBackupAgent extends BackupAgentHelper{
    static final String PREFS = "trial";
    static final String PREFS_BACKUP_KEY = "trial_backup_key";



    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper sharedPrefsHelper = new SharedPreferencesBackupHelper(this, PREFS);
        addHelper(PREFS_BACKUP_KEY, sharedPrefsHelper);
    }
}
