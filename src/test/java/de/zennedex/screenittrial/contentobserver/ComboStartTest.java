/*
 * Checks when ContentModificationService is started, both from the boot broadcast and from
 * launching the menu. The outcome depends on "settings_contentobserver" and
 * "settings_combo_alwaysOn" in the default preferences. boot() sends the broadcast, runs the main
 * looper so the receiver handles it, and returns the next started service, or null if none.
 */
package de.zennedex.screenittrial.contentobserver;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.zennedex.screenittrial.activites.Menubildschirm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComboStartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences standardprefs = PreferenceManager.getDefaultSharedPreferences(app);

    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheServiceOnlyWithObserverAndAlwaysOn() {
        // With no settings stored, boot starts nothing.
        assertNull(boot());
        standardprefs.edit().putBoolean("settings_contentobserver", true).commit();
        // With the observer on and always-on unset, boot starts the service, so an unset always-on
        // counts as on.
        assertEquals(ContentModificationService.class.getName(), boot().getComponent().getClassName());
        standardprefs.edit().putBoolean("settings_combo_alwaysOn", false).commit();
        // Turning always-on off stops boot from starting the service even with the observer on.
        assertNull(boot());
    }

    @Test
    public void menuLaunchStartsTheServiceInAlwaysOnMode() {
        standardprefs.edit().putBoolean("settings_contentobserver", true).commit();
        // The launcher intent opens the menu as a user would; with the observer on, this alone
        // starts the service.
        Robolectric.buildActivity(Menubildschirm.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        assertEquals(ContentModificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
