/*
 * Tests the overlay permission screen, reached the way the StartService broadcast receiver reaches
 * it when overlays are not allowed. Each test opens a fresh screen through open(). The first test
 * checks the permission request sent to system settings and how the screen changes once it comes
 * back with the permission granted. The second test checks that the content observer switch keeps
 * its preference and starts or stops ContentModificationService.
 */
package de.zennedex.screenittrial.activites;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.contentobserver.ContentModificationService;
import de.zennedex.screenittrial.notificationreceiver.StartService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawOverlaybildschirmTest {

    /** Opens the screen as the StartService receiver does without the overlay permission. */
    private static DrawOverlaybildschirm open() {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is granted and overlays are denied, so the overlay permission is the only thing
        // missing when the receiver runs.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(false);
        app.sendBroadcast(new Intent(app, StartService.class));
        // Idling delivers the broadcast, so the receiver's activity start is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The screen is built from the intent the receiver recorded, so it gets whatever extras
        // the receiver added.
        return Robolectric.buildActivity(DrawOverlaybildschirm.class, intent).setup().get();
    }

    @Test
    public void permissionButtonAsksForTheOverlayAndShowsWhenItIsGranted() {
        DrawOverlaybildschirm screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tpermission).getVisibility());
        screen.findViewById(R.id.bfloatingpermission).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        // The request code links this request to the screen's result handling when receiveResult
        // delivers it.
        assertEquals(8232, ask.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        assertEquals("package:de.zennedex.screenittrial", ask.intent.getDataString());

        // The grant is switched on before the result arrives, and the result is RESULT_CANCELED.
        // So the screen must read the permission state itself rather than rely on the result code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tpermissiongranted).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tpermission).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.bfloatingpermission).getVisibility());
    }

    @Test
    public void observerSwitchStartsOnOkUnchecksOnCancelAndStopsWhenOff() {
        DrawOverlaybildschirm screen = open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        Switch observer = screen.findViewById(R.id.cbcontentobserver);

        // Switching on first asks for confirmation. Cancelling turns the switch back off and
        // leaves the preference false.
        observer.performClick();
        SettingsbildschirmTest.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(observer.isChecked());
        assertFalse(prefs.getBoolean("settings_contentobserver", false));

        observer.performClick();
        // Confirming stores true and starts the observer service on the spot.
        SettingsbildschirmTest.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("settings_contentobserver", false));
        assertEquals(ContentModificationService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());

        // Switching off asks nothing. It stores false and stops the same service. The preference
        // is read with a default of true, so the false must really be stored.
        observer.performClick();
        assertFalse(prefs.getBoolean("settings_contentobserver", true));
        assertEquals(ContentModificationService.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
    }
}
