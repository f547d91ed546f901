package de.zennedex.screenittrial.notificationlistener;

import android.app.Notification;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import de.zennedex.screenittrial.StaticContent.StaticListener;
import de.zennedex.screenittrial.activites.Menubildschirm;
import de.zennedex.screenittrial.contentobserver.ContentModificationService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private static final String SYSTEMUI = "com.android.systemui";
    private ServiceController<NotificationService> controller;
    private long now = System.currentTimeMillis();
    private int id;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(NotificationService.class).create().bind();
        StaticListener.lastobserverimagetime = now;
    }

    @After
    public void tearDown() {
        ContentModificationService.ComboServiceActive = false;
        Menubildschirm.DisplayedServiceActive = false;
    }

    // Posts a notification and tells whether the listener cancelled it
    private boolean cancels(String pkg, long postTime) {
        NotificationService service = controller.get();
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, ++id, null, 0, 0, new Notification(), Process.myUserHandle(), null, postTime);
        shadowOf(service).addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        for (StatusBarNotification active : service.getActiveNotifications()) {
            if (active.getKey().equals(sbn.getKey())) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void cancelsTheSystemScreenshotNotificationAndTracksTheBinding() {
        assertTrue(NotificationService.isNotificationAccessEnabled);
        ContentModificationService.ComboServiceActive = true;
        assertTrue(cancels(SYSTEMUI, now + 3000));
        controller.unbind();
        assertFalse(NotificationService.isNotificationAccessEnabled);
    }

    @Test
    public void cancelsOnlyNearTheImageTimeFromSystemUiWhileAModeHandlesIt() {
        assertFalse(cancels(SYSTEMUI, now));
        Menubildschirm.DisplayedServiceActive = true;
        assertFalse(cancels(SYSTEMUI, now));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("settings_silent", true).commit();
        assertTrue(cancels(SYSTEMUI, now - 10000));
        assertFalse(cancels(SYSTEMUI, now - 10001));
        assertFalse(cancels("com.example.other", now));
    }
}
