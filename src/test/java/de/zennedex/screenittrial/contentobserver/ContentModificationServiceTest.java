/*
 * Robolectric tests for ContentModificationService, which watches the media store for new
 * screenshots in the folder stored as "path". It moves a new image to Screenit-Images and then
 * opens the editor, posts a notification or shows a popup, depending on the settings. screenshot()
 * writes a PNG one second newer than the last, sends the media store's change notification, and
 * idles every looper so the observer and its posted work run. Static flags on Menubildschirm, the
 * service and StaticListener steer the handling and are reset after each test.
 */
package de.zennedex.screenittrial.contentobserver;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import de.zennedex.screenittrial.FileProviderRoots;
import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.StaticContent.StaticListener;
import de.zennedex.screenittrial.activites.Launcherbildschirm;
import de.zennedex.screenittrial.activites.Menubildschirm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentModificationServiceTest {

    private Application app;
    private File screenshots;
    private File ablage;
    private SharedPreferences standardprefs;
    private NotificationManager nm;
    /**
     * Starts a minute in the past; png() adds a second per image, so each new file is newer than
     * every earlier one.
     */
    private long clock = System.currentTimeMillis() - 60000;

    @Before
    public void setUp() throws Exception {
        FileProviderRoots.forget();
        app = RuntimeEnvironment.getApplication();
        // The service checks this permission before moving files; one test denies it later.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screenshots = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
        screenshots.mkdirs();
        // old.png exists before the service starts, and one test checks that it is never moved.
        png(new File(screenshots, "old.png"));
        ablage = new File(Environment.getExternalStorageDirectory(), "Screenit-Images");
        // The watched folder is the "path" value in the "settings" preferences.
        app.getSharedPreferences("settings", 0).edit().putString("path", screenshots.getPath()).commit();
        standardprefs = PreferenceManager.getDefaultSharedPreferences(app);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // These static fields outlive a test, so each is reset here for the next.
        Menubildschirm.DisplayedServiceActive = false;
        ContentModificationService.ComboServiceActive = false;
        StaticListener.insetup = false;
        StaticListener.lastFileinEditor = null;
    }

    private ServiceController<ContentModificationService> start() {
        // create() then startCommand with flags 0 and start id 1, as the system would on the first
        // start.
        return Robolectric.buildService(ContentModificationService.class).create().startCommand(0, 1);
    }

    // Each image is a second newer than the one before
    private void png(File f) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The clock is advanced before use, so the first file gets the start time plus 1000 ms.
        f.setLastModified(clock += 1000);
    }

    // Puts a new image (if named) into the watched folder and announces it as the media store would
    private void screenshot(String name) throws Exception {
        if (name != null) {
            png(new File(screenshots, name));
        }
        // This is the URI the service observes; notifying it stands in for the media store
        // announcing a new image.
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // Background loopers are idled first, then the main looper, so work they post back to the
        // main thread also runs before the test asserts.
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l != Looper.getMainLooper()) {
                shadowOf(l).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int observers() {
        // Counts the observers registered for the images URI, which shows whether the service
        // registered or unregistered.
        return shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size();
    }

    @Test
    public void newScreenshotIsMovedToTheAppFolderAndOpensTheEditor() throws Exception {
        // With the displayed service flag set, a new shot opens the editor directly.
        Menubildschirm.DisplayedServiceActive = true;
        ServiceController<ContentModificationService> service = start();
        assertEquals(1, observers());
        // The service's own notification is posted as soon as it starts.
        assertNotNull(shadowOf(nm).getNotification(ContentModificationService.SERVICE_NOTIFICATION_ID));

        screenshot("shot.png");
        assertFalse(new File(screenshots, "shot.png").exists());
        assertTrue(new File(ablage, "shot.png").exists());
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(Launcherbildschirm.class.getName(), editor.getComponent().getClassName());
        assertEquals("shot.png", editor.getStringExtra("data"));
        assertEquals(ablage.getPath(), editor.getStringExtra("directory"));
        // The editor gets the file name, its folder and removetasks = true.
        assertTrue(editor.getBooleanExtra("removetasks", false));

        service.destroy();
        // Destroying the service must unregister its observer.
        assertEquals(0, observers());
    }

    @Test
    public void secondStartWhileRunningKeepsOneObserver() throws Exception {
        Menubildschirm.DisplayedServiceActive = true;
        // A second start command (id 2) on the same service must not register a second observer.
        start().startCommand(0, 2);
        assertEquals(1, observers());
        screenshot("shot.png");
        assertNotNull(shadowOf(app).getNextStartedActivity());
        // Exactly one editor launch: one observer handled the change, once.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launchShowsNotificationPopupOrEditorPerSettings() throws Exception {
        // Without the displayed service flag and with default settings, a shot only posts a silent
        // notification with two actions.
        start();
        screenshot("silent.png");
        Notification silent = shadowOf(nm).getNotification(ContentModificationService.SILENT_NOTIFICATION_ID);
        assertEquals(2, silent.actions.length);
        // The moved file's path is kept in StaticListener.fullimagepath.
        assertEquals(new File(ablage, "silent.png").getPath(), StaticListener.fullimagepath);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Without the heads-up setting the notification does not vibrate; with it, DEFAULT_VIBRATE
        // is set.
        assertEquals(0, silent.defaults & Notification.DEFAULT_VIBRATE);
        standardprefs.edit().putBoolean("settings_combo_alwaysOn_headsUp", true).commit();
        screenshot("headsup.png");
        assertEquals(Notification.DEFAULT_VIBRATE, shadowOf(nm).getNotification(ContentModificationService.SILENT_NOTIFICATION_ID).defaults & Notification.DEFAULT_VIBRATE);

        // With the popup setting, the popup's gallery button starts ACTION_VIEW. NEW_TASK is
        // needed because a service is not an activity context.
        standardprefs.edit().putBoolean("settings_combo_popup", true).commit();
        screenshot("popup.png");
        ShadowDialog.getLatestDialog().findViewById(R.id.bopengallery).performClick();
        Intent gallery = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        assertTrue((gallery.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Direct-open overrides the popup and opens the editor with the new file.
        standardprefs.edit().putBoolean("settings_combo_alwaysOn_directopen", true).commit();
        screenshot("direct.png");
        assertEquals("direct.png", shadowOf(app).getNextStartedActivity().getStringExtra("data"));

        // Displayed service in silent mode: notification only, direct-open counts only without it
        Menubildschirm.DisplayedServiceActive = true;
        standardprefs.edit().putBoolean("settings_silent", true).putBoolean("settings_combo_popup", false).commit();
        // Clears earlier notifications so the one found below can only come from this shot.
        nm.cancelAll();
        screenshot("displayed.png");
        assertNotNull(shadowOf(nm).getNotification(ContentModificationService.SILENT_NOTIFICATION_ID));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void handledOlderAndOwnImagesAreNotHandledAgain() throws Exception {
        start();
        // After shot.png has been handled, a change with no new file must not pick up the older
        // old.png.
        screenshot("shot.png");
        screenshot(null);
        assertFalse(new File(ablage, "old.png").exists());

        // A file named like the one open in the editor stays in the watched folder and is not
        // moved.
        StaticListener.lastFileinEditor = "edited.png";
        screenshot("edited.png");
        assertTrue(new File(screenshots, "edited.png").exists());
        assertFalse(new File(ablage, "edited.png").exists());
    }

    @Test
    public void setupPermissionAndMissingPathShowTheirToasts() throws Exception {
        // While in setup, a shot only produces the insetup toast and the file is left where it is.
        StaticListener.insetup = true;
        ServiceController<ContentModificationService> service = start();
        screenshot("setup.png");
        assertEquals(app.getString(R.string.contentmodificationservice_insetup), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(ablage, "setup.png").exists());

        // Without write permission, the permission toast is shown instead.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screenshot("denied.png");
        assertEquals(app.getString(R.string.contentmodificationservice_permission), ShadowToast.getTextOfLatestToast());

        // With "path" removed, a new start command makes the service read the settings again, and
        // the next change shows the not-set-up toast.
        app.getSharedPreferences("settings", 0).edit().remove("path").commit();
        service.startCommand(0, 2);
        screenshot(null);
        assertEquals(app.getString(R.string.contentmodificationservice_notsetup), ShadowToast.getTextOfLatestToast());
    }
}
