package de.zennedex.screenittrial.notificationreceiver;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.zennedex.screenittrial.FileProviderRoots;
import de.zennedex.screenittrial.StaticContent.StaticListener;
import de.zennedex.screenittrial.activites.DrawOverlaybildschirm;
import de.zennedex.screenittrial.activites.Launcherbildschirm;
import de.zennedex.screenittrial.activites.Menubildschirm;
import de.zennedex.screenittrial.eventbus.MessageEvent;
import de.zennedex.screenittrial.mediaprojection.CaptureScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notification receivers, reached by explicit broadcasts as the notifications' intents send them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    final List<String> events = new ArrayList<>();

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        events.add(event.message);
    }

    @Before
    public void setUp() throws Exception {
        EventBus.getDefault().register(this);
        FileProviderRoots.forget();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        Menubildschirm.DisplayedServiceActive = false;
        StaticListener.fullimagepath = null;
    }

    void send(Class<?> receiver) {
        app.sendBroadcast(new Intent(app, receiver));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stopShowsTheInfiniteNotificationWhoseIntentsRestartOrCloseIt() throws Exception {
        Menubildschirm.DisplayedServiceActive = true;
        send(StopService.class);
        assertEquals(CaptureScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(Menubildschirm.DisplayedServiceActive);
        Notification infinite = shadowOf(nm).getNotification(CaptureScreen.INFINITE_NOTIFICATION_ID);
        assertEquals(2, infinite.actions.length);

        infinite.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CaptureScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(Menubildschirm.DisplayedServiceActive);
        assertEquals(1, app.getSharedPreferences("settings", 0).getInt("capturestarts", 0));
        assertEquals(2, events.size());

        infinite.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void stopWithoutInfiniteCancelsAllNotifications() {
        app.getSharedPreferences("settings", 0).edit().putBoolean("infinite", false).commit();
        nm.notify(CaptureScreen.SERVICE_NOTIFICATION_ID, new Notification());
        send(StopService.class);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void startRefusesWithAToastOrAsksForTheOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        send(StartService.class);
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(DrawOverlaybildschirm.class.getName(), overlay.getComponent().getClassName());
        assertTrue((overlay.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        send(StartService.class);
        assertEquals("Open the app once to grant the permissions it needs.", ShadowToast.getTextOfLatestToast());

        app.getSharedPreferences("settings", 0).edit().putBoolean("screenitFloat", false).commit();
        send(StartService.class);
        assertEquals("No screenshot mode is turned on. Turn one on in the settings.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(Menubildschirm.DisplayedServiceActive);
    }

    @Test
    public void theLastShotIsOpenedSharedAndDeleted() throws Exception {
        File shot = new File(Environment.getExternalStorageDirectory(), "Screenit-Images/Screenshot_2024-01-02-03-04-05.png");
        shot.getParentFile().mkdirs();
        shot.createNewFile();
        StaticListener.fullimagepath = shot.getPath();
        nm.notify(CaptureScreen.SILENT_NOTIFICATION_ID, new Notification());

        send(OpenImage.class);
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(Launcherbildschirm.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.fromFile(shot).toString(), editor.getStringExtra("imageUri"));

        send(ShareImage.class);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://de.zennedex.screenittrial.provider/external_files/Screenit-Images/" + shot.getName(),
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        send(DeleteImage.class);
        assertFalse(shot.exists());
        assertNull(StaticListener.fullimagepath);
        assertNull(shadowOf(nm).getNotification(CaptureScreen.SILENT_NOTIFICATION_ID));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(Uri.fromFile(shot), sent.get(sent.size() - 1).getData());
    }
}
