/*
 * Robolectric tests for CaptureScreen, the service that floats a head button and takes screenshots
 * through media projection. start() creates the service, and tapHead() opens its menu or, in
 * direct mode, asks for consent at once. A capture goes through GetScreenActivity, which
 * answerConsent() answers with grant(). The frame the app's ImageReader receives is filled from
 * FRAME by the FramePlanes shadow. runUntil() alternates the main looper and the capture thread's
 * looper until a condition holds. Saved files are read back from Screenit-Images and checked by
 * size and corner colours. MessageEvents posted on the default EventBus are collected in events.
 */
package de.zennedex.screenittrial.mediaprojection;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import de.zennedex.screenittrial.FileProviderRoots;
import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.StaticContent.StaticListener;
import de.zennedex.screenittrial.activites.Launcherbildschirm;
import de.zennedex.screenittrial.activites.Menubildschirm;
import de.zennedex.screenittrial.eventbus.MessageEvent;
import de.zennedex.screenittrial.notificationreceiver.OpenImage;
import de.zennedex.screenittrial.notificationreceiver.StopService;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The floating head on a 320x470 screen with a 24 px status bar. Robolectric mirrors no screen: the
 * app's ImageReader gets its frame from the test, with the pixels of FRAME; the rest is the app's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureScreenTest.FramePlanes.class)
public class CaptureScreenTest {

    /**
     * Opaque ARGB colours for bar rows and body rows. They differ, so a crop that keeps any bar
     * row fails the corner checks.
     */
    static final int BAR = 0xFFFF0000, BODY = 0xFF0000FF;
    /**
     * Filled by answerConsent before a frame is posted and handed out by every plane, so its
     * position must be at 0 when the app reads it.
     */
    static ByteBuffer FRAME;

    /**
     * The shadowed class is hidden from the public SDK, so it is named by string with
     * isInAndroidSdk = false.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class FramePlanes extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() { return getWidth() * 4; }
                public int getPixelStride() { return 4; }
                public ByteBuffer getBuffer() { return FRAME; }
            }};
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Filled by onMessageEvent, which is registered in setUp and unregistered in tearDown.
     */
    final List<String> events = new ArrayList<>();
    ServiceController<CaptureScreen> controller;
    CaptureScreen cs;

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        events.add(event.message);
    }

    @Before
    public void setUp() throws Exception {
        EventBus.getDefault().register(this);
        FileProviderRoots.forget();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Destroys the service only while cs is still registered with the EventBus, then clears
        // the static capture flag and image path, which would otherwise carry into the next test.
        if (EventBus.getDefault().isRegistered(cs)) controller.destroy();
        CaptureScreen.imageinprocessing = false;
        StaticListener.fullimagepath = null;
    }

    void start() {
        // Start id 1, as on a first start; idle(0) runs the work create posted to the main thread,
        // such as adding the head windows.
        controller = Robolectric.buildService(CaptureScreen.class).create().startCommand(0, 1);
        cs = controller.get();
        idle(0);
    }

    /**
     * The main looper is paused; idleFor moves its clock forward by ms and runs every task due
     * within that span, including delayed ones.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Down time and event time are 0 and meta state is 0; only the action and the coordinates
     * vary.
     */
    static void touch(View v, int action, int x, int y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Down then up at the same point on child 5 of screenitheadButton counts as a tap, not a drag.
     * The 500 ms of clock let work the tap posts with a delay run.
     */
    void tapHead() {
        touch(cs.screenitheadButton.getChildAt(5), ACTION_DOWN, 10, 10);
        touch(cs.screenitheadButton.getChildAt(5), ACTION_UP, 10, 10);
        idle(500);
    }

    /**
     * Reads a private CaptureScreen field of the current service cs by reflection.
     */
    Object field(String name) throws Exception {
        Field f = CaptureScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(cs);
    }

    /** Runs the main thread and the capture thread until done (at most 6 s of clock, 3 s or more of real time). */
    void runUntil(Callable<Boolean> done) throws Exception {
        // 300 rounds of 20 ms clock plus 10 ms real sleep give the 6 s and 3 s in the comment
        // above.
        for (int i = 0; i < 300 && !done.call(); i++) {
            idle(20);
            // mHandler is read afresh each round and skipped while null, since the capture thread
            // may not exist yet. Its looper is idled from here so the capture work runs.
            Handler capture = (Handler) field("mHandler");
            if (capture != null) shadowOf(capture.getLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The consent's result: a projection that, like the system's, reports its stop to its callback. */
    static Intent grant() {
        Binder binder = new Binder();
        // A one-element array, so the lambda can keep the callback passed to start().
        IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        // attachInterface makes queryLocalInterface return the proxy, so code converting the
        // binder to IMediaProjection receives this proxy rather than a remote stub.
        binder.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, args) -> {
                    if (m.getName().equals("asBinder")) return binder;
                    if (m.getName().equals("start")) callback[0] = (IMediaProjectionCallback) args[0];
                    // Calling onStop on stop() mirrors the system, so the app's stop callback runs
                    // and the capture can finish.
                    if (m.getName().equals("stop")) callback[0].onStop();
                    // A proxy must not return null for a primitive type, since unboxing it throws,
                    // so boolean and int methods get false and 0.
                    return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
                }), IMediaProjection.class.getName());
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }

    /** Answers the consent GetScreenActivity asks for; if granted, the screen shows a frame, bars in BAR. */
    void answerConsent(int resultCode, Intent data) throws Exception {
        // The current reader is remembered so the wait below ends only once a new reader exists.
        Object lastReader = field("mImageReader");
        Intent get = shadowOf(app).getNextStartedActivity();
        assertEquals(GetScreenActivity.class.getName(), get.getComponent().getClassName());
        Activity consent = Robolectric.buildActivity(GetScreenActivity.class, get).setup().get();
        idle(0);
        // Delivers the result to the request the consent activity started for its result.
        shadowOf(consent).receiveResult(shadowOf(consent).getNextStartedActivityForResult().intent, resultCode, data);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // A refused consent stops here; no reader or frame follows.
        if (resultCode != Activity.RESULT_OK) return;
        runUntil(() -> field("mImageReader") != lastReader);
        ImageReader reader = (ImageReader) field("mImageReader");
        int w = reader.getWidth(), h = reader.getHeight(), bar = cs.getStatusBarHeight(), nav = cs.getNavigationBarHeight();
        FRAME = ByteBuffer.allocate(w * h * 4);
        // Row i / w is BAR when it lies in the status bar or the bottom navigation bar. For
        // example, with w 320, h 470, bar 24 and nav 30, rows 0–23 and 440–469 are BAR and rows
        // 24–439 are BODY.
        for (int i = 0; i < w * h; i++) FRAME.putInt(i / w < bar || i / w >= h - nav ? BAR : BODY);
        // putInt left the position at the end; without rewinding, the app would read no pixels.
        FRAME.rewind();
        // Locking and posting the reader's surface queues one image, whose pixels come from FRAME
        // through FramePlanes.
        reader.getSurface().unlockCanvasAndPost(reader.getSurface().lockCanvas(null));
        // Done when the projection has been released and no image is still being processed.
        runUntil(() -> CaptureScreen.sMediaProjection == null && !CaptureScreen.imageinprocessing);
        idle(0);
    }

    static File[] shots() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "Screenit-Images").listFiles();
        // listFiles returns null when the folder does not exist yet, which is turned into an empty
        // array.
        return files == null ? new File[0] : files;
    }

    @Test
    public void startAddsTheHeadAndItsNotificationAndShowsTheIntroOnce() throws Exception {
        start();
        // Both the head and the remove area are added as windows when the service starts.
        assertTrue(cs.screenitheadView.isAttachedToWindow() && cs.removeheadView.isAttachedToWindow());
        Notification n = shadowOf(nm).getNotification(CaptureScreen.SERVICE_NOTIFICATION_ID);
        // Tapping the service notification goes to StopService; the notification also carries two
        // actions.
        assertEquals(StopService.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(2, n.actions.length);
        assertTrue(CaptureScreen.FloatServiceActive && Menubildschirm.DisplayedServiceActive);
        // The first event posted is the service update.
        assertEquals("SCREEN_IT_SERVICE_UPDATE", events.get(0));
        // The intro text appears after 300 ms of clock.
        idle(300);
        assertEquals(VISIBLE, ((View) field("textViewcore")).getVisibility());

        controller.destroy();
        nm.cancelAll();
        // With "benachrichtigungaktiv" false, a new start posts no notification and the intro text
        // stays hidden.
        app.getSharedPreferences("settings", 0).edit().putBoolean("benachrichtigungaktiv", false).commit();
        start();
        idle(300);
        assertEquals(GONE, ((View) field("textViewcore")).getVisibility());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void aTapOpensTheMenuWithTheButtonsSetOnOrCapturesAtOnceInDirectMode() throws Exception {
        // Normal capture off and clean status bar on: only the menu buttons whose settings allow
        // them may be visible.
        prefs.edit().putBoolean("settings_float_screennormal", false).putBoolean("settings_float_cleanstatusbar", true).commit();
        start();
        tapHead();
        assertTrue(cs.screenitheadButton.isOpened());
        assertEquals(GONE, cs.fab_screennormal.getVisibility());
        assertEquals(VISIBLE, cs.fab_freeselection.getVisibility());
        assertEquals(VISIBLE, cs.fab_screenNoSta.getVisibility());
        assertEquals(GONE, cs.fab_screenNoStaNoNav.getVisibility()); // no navigation bar
        assertEquals(VISIBLE, cs.fab_cleanstatusbar.getVisibility());

        // In direct mode a tap skips the menu, hides the head and asks for consent at once.
        prefs.edit().putBoolean("settings_float_direct", true).commit();
        tapHead();
        assertEquals(GONE, cs.screenitheadView.getVisibility());
        assertEquals(GetScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDropSnapsToTheNearerEdgeOrOnTheRemoveAreaEndsTheService() throws Exception {
        start();
        View head = cs.screenitheadButton.getChildAt(5);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) cs.screenitheadView.getLayoutParams();
        // Dragging 200 px right and releasing snaps the head to the right edge after 600 ms of
        // clock, at x = 320 minus the head's width, with y ending at 150.
        touch(head, ACTION_DOWN, 10, 10);
        touch(head, ACTION_MOVE, 210, 60);
        touch(head, ACTION_UP, 210, 60);
        idle(600);
        assertEquals(320 - cs.screenitheadView.getWidth(), params.x);
        assertEquals(150, params.y);

        // Holding for 300 ms of clock shows the remove area.
        touch(head, ACTION_DOWN, 10, 10);
        idle(300);
        assertEquals(VISIBLE, cs.removeheadView.getVisibility());
        // Moving over the remove area centres the head horizontally, at x = (320 − width) / 2.
        touch(head, ACTION_MOVE, -110, 210);
        assertEquals((320 - cs.screenitheadView.getWidth()) / 2, params.x);
        // Releasing there ends the service. Both windows are removed, both flags are cleared, the
        // service notification is replaced by the infinite one with two actions, and the service
        // is stopped.
        touch(head, ACTION_UP, -110, 210);
        assertFalse(cs.screenitheadView.isAttachedToWindow() || cs.removeheadView.isAttachedToWindow());
        assertFalse(CaptureScreen.FloatServiceActive || Menubildschirm.DisplayedServiceActive);
        assertNull(shadowOf(nm).getNotification(CaptureScreen.SERVICE_NOTIFICATION_ID));
        assertEquals(2, shadowOf(nm).getNotification(CaptureScreen.INFINITE_NOTIFICATION_ID).actions.length);
        assertEquals(CaptureScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theStartSpotFollowsTheSettings() throws Exception {
        // With "startrightside" the head starts at the right edge.
        prefs.edit().putBoolean("settings_float_startrightside", true).commit();
        start();
        assertEquals(320 - cs.screenitheadView.getWidth(), ((WindowManager.LayoutParams) cs.screenitheadView.getLayoutParams()).x);
        controller.destroy();

        // The stored StartPositionX/Y from the "settings" preferences are used once
        // "settings_float_rememberposition" is on.
        app.getSharedPreferences("settings", 0).edit().putInt("StartPositionX", 120).putInt("StartPositionY", 200).commit();
        prefs.edit().putBoolean("settings_float_rememberposition", true).commit();
        start();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) cs.screenitheadView.getLayoutParams();
        assertEquals(120, params.x);
        assertEquals(200, params.y);
    }

    @Test
    public void aMenuButtonCapturesTheScreenWithoutItsBarsAndOpensTheEditor() throws Exception {
        // The display reports 440 px of a 470 px screen, so the navigation bar is 30 px.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(440); // a 30 px navigation bar
        start();
        tapHead();
        cs.fab_screenNoStaNoNav.performClick();
        assertEquals(GONE, cs.screenitheadView.getVisibility());
        answerConsent(Activity.RESULT_OK, grant());

        File shot = shots()[0];
        // The name is Screenshot_ followed by four digits and five dash-separated pairs of digits.
        assertTrue(shot.getName().matches("Screenshot_\\d{4}(-\\d\\d){5}\\.png"));
        BufferedImage png = ImageIO.read(shot);
        assertEquals(320, png.getWidth());
        // The crop keeps 470 − 24 − 30 = 416 rows. BODY at the top-left and bottom-left corners
        // shows that both bars were removed.
        assertEquals(470 - 24 - 30, png.getHeight());
        assertEquals(BODY, png.getRGB(0, 0));
        assertEquals(BODY, png.getRGB(0, png.getHeight() - 1));
        assertEquals(2, app.getSharedPreferences("status", 0).getInt("screenshotcount", 0));
        // The saved file is handed to the media scanner before the editor opens.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(shot.getPath(), scan.getData().getPath());
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(Launcherbildschirm.class.getName(), editor.getComponent().getClassName());
        assertEquals(shot.getName(), editor.getStringExtra("data"));
        assertEquals(shot.getParent(), editor.getStringExtra("directory"));
        assertTrue(editor.getBooleanExtra("removetasks", false));
        // After the editor opens, the head is visible again.
        assertEquals(VISIBLE, cs.screenitheadView.getVisibility());
    }

    @Test
    public void withPopupAndSilentTheShotIsOfferedInAPopupAndANotification() throws Exception {
        prefs.edit().putBoolean("settings_silent", true).putBoolean("settings_float_popup", true).commit();
        start();
        tapHead();
        cs.fab_screennormal.performClick();
        answerConsent(Activity.RESULT_OK, grant());

        File shot = shots()[0];
        // The normal button keeps the full 470 px height.
        assertEquals(470, ImageIO.read(shot).getHeight());
        // With silent on, no editor opens; the path is stored and a notification whose second
        // action is titled "Delete" is posted.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(shot.getPath(), StaticListener.fullimagepath);
        Notification n = shadowOf(nm).getNotification(CaptureScreen.SILENT_NOTIFICATION_ID);
        assertEquals(OpenImage.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Delete", n.actions[1].title);

        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each button dismisses the popup on the capture thread, which can detach the views while
        // the next performClick reads them for its click sound; callOnClick runs only the listener.
        popup.findViewById(R.id.bopeneditor).callOnClick();
        assertEquals(shot.getParent(), shadowOf(app).getNextStartedActivity().getStringExtra("directory"));
        popup.findViewById(R.id.bdirectshare).callOnClick();
        // Direct share starts a chooser whose wrapped intent streams the shot through the file
        // provider.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://de.zennedex.screenittrial.provider/external_files/Screenit-Images/" + shot.getName(),
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        popup.findViewById(R.id.bopengallery).callOnClick();
        Intent gallery = shadowOf(app).getNextStartedActivity();
        assertEquals("content://media/internal/images/media", gallery.getDataString());
        assertEquals("image/*", gallery.getType());
        runUntil(() -> !popup.isShowing()); // shown from the capture thread, so dismissed there
        assertFalse(popup.isShowing());
    }

    @Test
    public void aRefusedConsentOrAFailedSaveBringsTheHeadBackWithoutAFile() throws Exception {
        start();
        tapHead();
        cs.fab_screenNoSta.performClick();
        // After a refused consent the head returns and no file is written.
        answerConsent(Activity.RESULT_CANCELED, null);
        runUntil(() -> !CaptureScreen.imageinprocessing);
        idle(0);
        assertEquals(VISIBLE, cs.screenitheadView.getVisibility());
        assertEquals(0, shots().length);

        // A plain file, with the storage folder set beneath it, so the folder cannot be created
        // and the save fails.
        File notAFolder = new File(Environment.getExternalStorageDirectory(), "file");
        notAFolder.createNewFile();
        app.getSharedPreferences("settings", 0).edit().putString("ablageverzeichnis", new File(notAFolder, "shots").getPath()).commit();
        tapHead();
        cs.fab_screennormal.performClick();
        answerConsent(Activity.RESULT_OK, grant());
        idle(20000); // the capture's timeout
        assertFalse(CaptureScreen.imageinprocessing);
        assertEquals(VISIBLE, cs.screenitheadView.getVisibility());
        // The failed capture ends with the capture-error toast and the head visible again.
        assertEquals(app.getString(R.string.capturescreenservice_screenshot_capture_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFreeSelectionSavesTheDraggedAreaAndAnEmptyOneNothing() throws Exception {
        start();
        tapHead();
        cs.fab_freeselection.performClick();
        idle(0);
        // Free selection shows a drag area in its own window.
        View area = ((View) field("dragRectLayout")).findViewById(R.id.dragrectview);
        assertTrue(area.isShown());
        // Dragging from (20, 30) to (120, 80) selects 100 x 50 px, which is the saved image's
        // size.
        touch(area, ACTION_DOWN, 20, 30);
        touch(area, ACTION_MOVE, 120, 80);
        touch(area, ACTION_UP, 120, 80);
        answerConsent(Activity.RESULT_OK, grant());
        BufferedImage png = ImageIO.read(shots()[0]);
        assertEquals(100, png.getWidth());
        assertEquals(50, png.getHeight());

        // A second selection that does not move has zero area. Nothing is saved, the count stays
        // at 2, and the head comes back.
        cs.fab_freeselection.performClick();
        idle(0);
        touch(area, ACTION_DOWN, 50, 50);
        touch(area, ACTION_UP, 50, 50);
        answerConsent(Activity.RESULT_OK, grant());
        assertEquals(1, shots().length);
        assertEquals(2, app.getSharedPreferences("status", 0).getInt("screenshotcount", 0));
        assertEquals(VISIBLE, cs.screenitheadView.getVisibility());
    }

    @Test
    public void cleanStatusBarTogglesByBroadcastOrOffersItsDialog() throws Exception {
        prefs.edit().putBoolean("settings_float_cleanstatusbar", true).commit();
        // Registering a package of this name makes the app see the clean status bar tool as
        // installed.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.emmaguy.cleanstatusbar";
        shadowOf(app.getPackageManager()).installPackage(info);
        start();
        tapHead();
        // Two clicks send the toggle broadcast twice, first with enabled true, then false.
        cs.fab_cleanstatusbar.performClick();
        cs.fab_cleanstatusbar.performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.emmaguy.cleanstatusbar.TOGGLE", sent.get(0).getAction());
        assertTrue(sent.get(0).getBooleanExtra("enabled", false));
        assertFalse(sent.get(1).getBooleanExtra("enabled", true));

        // Once the package is removed, the button shows a dialog instead. Its positive button
        // opens the store page for the package.
        shadowOf(app.getPackageManager()).deletePackage(info.packageName);
        cs.fab_cleanstatusbar.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("market://details?id=com.emmaguy.cleanstatusbar", shadowOf(app).getNextStartedActivity().getDataString());
        cs.fab_cleanstatusbar.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEUTRAL).performClick();
        idle(0);
        assertFalse(prefs.getBoolean("settings_float_cleanstatusbar", true));
        assertEquals(GONE, cs.fab_cleanstatusbar.getVisibility());
    }
}
