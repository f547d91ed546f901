package de.zennedex.screenittrial.tileservice;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import de.zennedex.screenittrial.activites.DrawOverlaybildschirm;
import de.zennedex.screenittrial.activites.Menubildschirm;
import de.zennedex.screenittrial.mediaprojection.CaptureScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The quick-settings tile, created as the system binds it and tapped. */
@RunWith(RobolectricTestRunner.class)
public class FloatTileServiceTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        Menubildschirm.DisplayedServiceActive = false;
    }

    void click() {
        Robolectric.buildService(FloatTileService.class).create().get().onClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTapStartsTheHeadOnceAndThenSaysItRuns() {
        click();
        assertEquals(CaptureScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(Menubildschirm.DisplayedServiceActive);
        assertEquals(1, app.getSharedPreferences("settings", 0).getInt("capturestarts", 0));
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app).getBroadcastIntents().get(0).getAction());

        click();
        assertEquals("Screenshots are already running.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aTapRefusesWithAToastOrAsksForTheOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        click();
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(DrawOverlaybildschirm.class.getName(), overlay.getComponent().getClassName());
        assertTrue((overlay.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(Menubildschirm.DisplayedServiceActive);

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click();
        assertEquals("Open the app once to grant the permissions it needs.", ShadowToast.getTextOfLatestToast());

        app.getSharedPreferences("settings", 0).edit().putBoolean("screenitFloat", false).commit();
        click();
        assertEquals("No screenshot mode is turned on. Turn one on in the settings.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
