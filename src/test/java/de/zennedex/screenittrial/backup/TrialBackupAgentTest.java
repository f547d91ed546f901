/*
 * Checks that launching the menu marks backup data as changed, and that the backup agent named in
 * the manifest backs up the "trial" preferences. The first-start flags are stored as false before
 * launch. Robolectric cannot run a real backup, so the agent's dispatcher is inspected by
 * reflection instead.
 */
package de.zennedex.screenittrial.backup;

import android.app.Application;
import android.app.backup.BackupAgent;
import android.app.backup.BackupManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import de.zennedex.screenittrial.activites.Menubildschirm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
public class TrialBackupAgentTest {

    @Test
    public void menuReportsChangedDataAndTheManifestAgentBacksUpTheTrialFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", 0).edit().putBoolean("ersterstart", false)
                .putBoolean("ersterstart_update_45", false).putBoolean("ersterstart_update_48", false).commit();
        Robolectric.buildActivity(Menubildschirm.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // The menu must have called dataChanged for the shadow to report it.
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());

        // Robolectric has no native backup writer, so the agent's helper table is read instead
        BackupAgent agent = Robolectric.setupBackupAgent(Class.forName(app.getApplicationInfo().backupAgentName).asSubclass(BackupAgent.class));
        // The dispatcher keeps its helpers in the map mHelpers, keyed by the name each was added
        // under.
        Map<String, Object> helpers = getField(callInstanceMethod(agent, "getDispatcher"), "mHelpers");
        // The helper under "trial_backup_key" must back up one preference group, "trial", and no
        // other.
        assertArrayEquals(new String[]{"trial"}, (String[]) getField(helpers.get("trial_backup_key"), "mPrefGroups"));
    }
}
