/*
 * Tests the home-screen shortcut activity, which finishes in onCreate after either starting
 * CaptureScreen, opening the overlay permission screen or showing a toast. setUp grants storage
 * and overlay permission so the default launch takes the start path.
 * Menubildschirm.DisplayedServiceActive is set by the start and read on later launches, so
 * tearDown resets it.
 */
package de.zennedex.screenittrial.activites;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import de.zennedex.screenittrial.mediaprojection.CaptureScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen shortcut, launched with the intent the settings screen puts on it. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutbildschirmTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // With both permissions granted, a launch reaches the check for an active screenshot mode
        // and starts the capture service.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        Menubildschirm.DisplayedServiceActive = false;
    }

    Activity launch() {
        Intent shortcut = new Intent(app, Shortcutbildschirm.class).setAction(Intent.ACTION_MAIN)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // It finishes in onCreate, so Android runs no further step (AppCompat would ask for its theme).
        return Robolectric.buildActivity(Shortcutbildschirm.class, shortcut).create().get();
    }

    @Test
    public void theShortcutStartsTheHeadOnceAndThenSaysItRuns() {
        assertTrue(launch().isFinishing());
        // A successful launch starts CaptureScreen, marks the service active and raises the
        // "capturestarts" counter from 0 to 1.
        assertEquals(CaptureScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(Menubildschirm.DisplayedServiceActive);
        assertEquals(1, app.getSharedPreferences("settings", 0).getInt("capturestarts", 0));

        // The second launch finds the flag set, shows the already-running toast and starts no
        // service.
        assertTrue(launch().isFinishing());
        assertEquals("Screenshots are already running.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theShortcutRefusesWithAToastOrAsksForTheOverlayPermission() {
        // Without overlay permission the shortcut opens DrawOverlaybildschirm and leaves the
        // service flag false.
        ShadowSettings.setCanDrawOverlays(false);
        launch();
        assertEquals(DrawOverlaybildschirm.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Menubildschirm.DisplayedServiceActive);

        // Overlay permission is still off, and with storage also denied the newest toast asks the
        // user to open the app.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        assertEquals("Open the app once to grant the permissions it needs.", ShadowToast.getTextOfLatestToast());

        // With the float mode turned off, the newest toast says no mode is on, even though the
        // permissions are still missing, and no service is started.
        app.getSharedPreferences("settings", 0).edit().putBoolean("screenitFloat", false).commit();
        launch();
        assertEquals("No screenshot mode is turned on. Turn one on in the settings.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
