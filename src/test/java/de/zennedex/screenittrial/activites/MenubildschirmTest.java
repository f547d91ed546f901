/*
 * Covers the jobs of the main menu: first and later starts, starting and stopping capture, the
 * recent screenshots strip, the trial and purchase paths, the dialogs and tips, and navigation.
 * Each test starts the menu through the manifest launch intent and then drives it with clicks,
 * results, broadcasts and looper time. The tests share the "settings" and "trial" preference files
 * with the app, and laterStart() stands in for a returning user. Static flags in the menu, the
 * listener and the billing helper live for the whole JVM, so reset() clears them before and after
 * each test.
 */
package de.zennedex.screenittrial.activites;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.creativesdk.aviary.internal.cds.util.IabHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.StaticContent.StaticListener;
import de.zennedex.screenittrial.contentobserver.ContentModificationService;
import de.zennedex.screenittrial.eventbus.MessageEvent;
import de.zennedex.screenittrial.mediaprojection.CaptureScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the main menu, each started as the launcher starts the app (the manifest's launch intent). */
@RunWith(RobolectricTestRunner.class)
public class MenubildschirmTest {

    /**
     * The Robolectric application, and the two preference files the menu reads and writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("settings", 0);
    private final SharedPreferences trial = app.getSharedPreferences("trial", 0);

    /**
     * Runs both before and after each test, because these statics outlive a single test and would
     * otherwise carry one test's state into the next.
     */
    @Before
    @After
    public void reset() {
        Menubildschirm.DisplayedServiceActive = false;
        StaticListener.StartAktiv = false;
        IabHelper.testStorePrices = null;
        IabHelper.testStoreOwned.clear();
    }

    /**
     * Asserts that the manifest launch intent names the menu, then idles a second so the menu's
     * delayed startup work has run.
     */
    private Menubildschirm launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Menubildschirm.class.getName(), launch.getComponent().getClassName());
        Menubildschirm menu = Robolectric.buildActivity(Menubildschirm.class, launch).setup().get();
        idle(1000);
        return menu;
    }

    /** A later start: intro and tips done, storage granted, 7 screenshots (shot0 oldest .. shot6 newest) in the app folder. */
    private File laterStart() throws Exception {
        SharedPreferences.Editor editor = settings.edit();
        for (String flag : new String[]{"", "_update_45", "_update_48", "_update_88", "_update_64", "_update_66", "_update_70"}) {
            editor.putBoolean("ersterstart" + flag, false);
        }
        editor.commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "Screenit-Images");
        dir.mkdirs();
        for (int i = 0; i < 7; i++) {
            File shot = new File(dir, "shot" + i + ".png");
            // Real 108 by 192 PNGs, so the recents strip can decode them.
            ImageIO.write(new BufferedImage(108, 192, BufferedImage.TYPE_INT_RGB), "png", shot);
            // Timestamps grow from 1,000,000 to 7,000,000 ms, so shot6 is the newest and shot0 the
            // oldest.
            shot.setLastModified(1000000L * (i + 1));
        }
        return dir;
    }

    /**
     * Advances the main looper's clock and runs every task that falls due within it.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getShortClassName();
    }

    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is an AlertDialog that is still showing, so
        // assertNull(dialog()) means no dialog is open.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static void press(int button) {
        // Needs an open dialog; with none, dialog() returns null and this throws. The short idle
        // lets the button's handling run.
        dialog().getButton(button).performClick();
        idle(10);
    }

    private static boolean shows(View view, String text) {
        // Unlike the gallery test's version, this one counts only TextViews that are shown on
        // screen.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private List<String> recents(Menubildschirm menu) {
        List<String> names = new ArrayList<>();
        LinearLayout strip = menu.findViewById(R.id.llrecents);
        // Each click starts the editor screen, and reading that start right away consumes it, so
        // the strip's order becomes the list's order.
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).performClick();
            names.add(next(menu).getStringExtra("data"));
        }
        return names;
    }

    /** A finger drag through the window, downwards by {@code fraction} of the view's height. */
    private static void swipe(Activity activity, View view, float fraction) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The drag starts at the centre of the view, in window coordinates.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of a tenth each. With fraction 0.8 and a height of 200, each step moves 16 px,
        // down to 160 px below the start.
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + i * fraction * view.getHeight() / 10, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + fraction * view.getHeight(), 0));
        // 400 ms lets the release animation, whether spring-back or removal, finish before the
        // strip is checked.
        idle(400);
    }

    private void installedMinutesAgo(long minutes) {
        // Setting the package's first install time is how the trial logic's clock is moved in
        // tests.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - minutes * 60000L;
    }

    // Job 1: a first start opens the intro; back from it with OK the setup runs; cancelled, the menu closes
    @Test
    public void firstStartOpensTheIntroAndRunsTheSetupWhenItReturns() {
        Menubildschirm menu = launch();
        // Request code 14256 is the intro screen started for a result.
        assertEquals(14256, shadowOf(menu).getNextStartedActivityForResult().requestCode);
        assertFalse(settings.getBoolean("ersterstart", true));
        assertFalse(settings.getBoolean("ersterstart_update_70", true));

        // The toast list is cleared, so the latest toast comes from this result.
        ShadowToast.reset();
        shadowOf(menu).receiveResult(new Intent(menu, StartbildschirmMaterial.class), Activity.RESULT_OK, null);
        idle(100);
        // With no billing service, setup reports the in-app failure as a toast.
        assertEquals(menu.getString(R.string.menubildschirm_inapp_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(trial.getBoolean("showAds", false)); // the package's install time is 0 here: past the trial
        assertEquals(View.VISIBLE, menu.findViewById(R.id.bbuypro).getVisibility());
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(menu).getLastRequestedPermission().requestedPermissions));
        assertFalse(menu.isFinishing());

        // A second, cancelled return from the intro closes the menu.
        shadowOf(menu).receiveResult(new Intent(menu, StartbildschirmMaterial.class), Activity.RESULT_CANCELED, null);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void laterStartShowsTheMenuAndSetsTheFolderWithTheMostScreenshots() throws Exception {
        laterStart();
        // Two screenshots in DCIM against one in Pictures, so the DCIM folder must be chosen as
        // "path".
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots");
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        dcim.mkdirs();
        pictures.mkdirs();
        new File(dcim, "a.png").createNewFile();
        new File(dcim, "b.png").createNewFile();
        new File(pictures, "c.png").createNewFile();

        Menubildschirm menu = launch();
        assertEquals(dcim.getAbsolutePath(), settings.getString("path", null));
        assertTrue(menu.findViewById(R.id.bstart).isEnabled());
        assertFalse(menu.findViewById(R.id.bstop).isEnabled());
        assertEquals(View.GONE, menu.findViewById(R.id.tgosetup).getVisibility());
        // No intro is started for a returning user.
        assertNull(shadowOf(menu).getNextStartedActivityForResult());
    }

    // Job 2
    @Test
    public void startRunsTheChosenModesAndStopEndsThem() throws Exception {
        laterStart();
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("settings_contentobserver", true).putBoolean("settings_combo_alwaysOn", false).commit();
        Menubildschirm menu = launch();
        // Drains the services started during launch, so the reads after the click belong only to
        // the start button.
        while (shadowOf(app).getNextStartedService() != null) { }

        menu.findViewById(R.id.bstart).performClick();
        // The capture service is started before the content observer, because that observer is
        // enabled in the preferences.
        assertEquals(CaptureScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ContentModificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(menu.findViewById(R.id.bstart).isEnabled());
        assertTrue(menu.findViewById(R.id.bstop).isEnabled());
        // Each start is counted, and the rate and tester dialogs key off this count.
        assertEquals(1, settings.getInt("capturestarts", 0));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with this id is posted so the test can check that stopping cancels it.
        notifications.notify(30293, new Notification.Builder(app, "service").setSmallIcon(R.mipmap.ic_notify).build());
        menu.findViewById(R.id.bstop).performClick();
        assertEquals(CaptureScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ContentModificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(30293));
        assertTrue(menu.findViewById(R.id.bstart).isEnabled());
        assertFalse(menu.findViewById(R.id.bstop).isEnabled());

        // The menu's button state follows this static flag when the service update event arrives,
        // not the last click.
        Menubildschirm.DisplayedServiceActive = true;
        EventBus.getDefault().post(new MessageEvent("SCREEN_IT_SERVICE_UPDATE"));
        idle(10);
        assertTrue(menu.findViewById(R.id.bstop).isEnabled());
    }

    @Test
    public void startAsksForWhatIsMissingFirst() throws Exception {
        laterStart();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Menubildschirm menu = launch();
        assertNull(settings.getString("path", null)); // no storage: the folder waits for the permission
        // Drops the intro and other starts from launch, so next() reads what the start button
        // opens.
        shadowOf(menu).clearNextStartedActivities();
        View bstart = menu.findViewById(R.id.bstart);

        bstart.performClick(); // no overlay permission
        assertEquals(".activites.DrawOverlaybildschirm", screen(next(menu)));

        ShadowSettings.setCanDrawOverlays(true);
        bstart.performClick(); // no storage permission: asked, and the start waits for it
        assertTrue(StaticListener.StartAktiv);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1023 belongs to the storage request made by the start button. A result of 0
        // is PERMISSION_GRANTED.
        menu.onRequestPermissionsResult(1023, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertNotNull(settings.getString("path", null)); // the grant sets the folder, so the start goes on
        assertFalse(bstart.isEnabled());
        menu.findViewById(R.id.bstop).performClick();
        assertTrue(bstart.isEnabled());

        // The folder is set directly, so this start no longer waits on storage.
        settings.edit().putString("path", "/sdcard/Pictures/Screenshots").putBoolean("screenitFloat", false).commit();
        bstart.performClick(); // both modes off
        assertTrue(shows(dialog().getWindow().getDecorView(), menu.getString(R.string.menubildschirm_nomode_title)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(".activites.SettingsbildschirmApi21", screen(next(menu)));
        assertTrue(bstart.isEnabled());

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // The last request is remembered as an object, so identity shows whether a new request was
        // made.
        Object asked = shadowOf(menu).getLastRequestedPermission();
        bstart.performClick(); // the rationale first, the request after its OK
        assertSame(asked, shadowOf(menu).getLastRequestedPermission());
        assertTrue(shows(dialog().getWindow().getDecorView(), menu.getString(R.string.menubildschirm_permission_text)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(asked, shadowOf(menu).getLastRequestedPermission());
    }

    // Job 3
    @Test
    public void recentsOpenInTheEditorAndASwipeDeletesUnlessUndone() throws Exception {
        File dir = laterStart();
        Menubildschirm menu = launch();
        // The strip holds the five newest screenshots, newest first.
        assertEquals(Arrays.asList("shot6.png", "shot5.png", "shot4.png", "shot3.png", "shot2.png"), recents(menu));
        LinearLayout strip = menu.findViewById(R.id.llrecents);
        strip.getChildAt(0).performClick();
        Intent edit = next(menu);
        assertEquals(".activites.Launcherbildschirm", screen(edit));
        assertEquals(dir.getAbsolutePath(), edit.getStringExtra("directory"));
        // Opening from the strip passes removetasks false, so a cancelled edit returns here and
        // not to a new menu.
        assertFalse(edit.getBooleanExtra("removetasks", true));

        swipe(menu, strip.getChildAt(1), 0.2f); // too short: springs back
        assertEquals(5, strip.getChildCount());

        swipe(menu, strip.getChildAt(1), 0.8f);
        // A long enough drag takes the item off the strip at once and offers undo in a snackbar.
        assertEquals(4, strip.getChildCount());
        View clmenu = menu.findViewById(R.id.clmenu);
        assertTrue(shows(clmenu, menu.getString(R.string.menubildschirm_snb_undo_text)));
        // Undo puts the item back. After 5 seconds all 7 files still exist.
        clmenu.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle(5000);
        assertEquals(Arrays.asList("shot6.png", "shot5.png", "shot4.png", "shot3.png", "shot2.png"), recents(menu));
        assertEquals(7, dir.list().length);

        // Without undo, the file is deleted once the snackbar's time runs out, and the strip
        // refills with the next oldest, shot1.
        swipe(menu, strip.getChildAt(1), 0.8f);
        idle(5000);
        assertFalse(new File(dir, "shot5.png").exists());
        assertEquals(Arrays.asList("shot6.png", "shot4.png", "shot3.png", "shot2.png", "shot1.png"), recents(menu));
    }

    // Job 4
    @Test
    public void trialStoresTheInstallDateThenShowsAdsOrTheTrialEndDialog() throws Exception {
        laterStart();
        // Ten minutes after install is still within the trial: the install date is stored and no
        // buy button appears.
        installedMinutesAgo(10);
        Menubildschirm menu = launch();
        assertNotNull(trial.getString("InstallDate", null));
        assertEquals(View.GONE, menu.findViewById(R.id.bbuypro).getVisibility());

        trial.edit().putString("InstallDate", "2020-01-01 10:00:00").commit(); // 2880 minutes and more ago
        menu = launch();
        assertTrue(trial.getBoolean("showAds", false));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.bbuypro).getVisibility());
        menu.findViewById(R.id.bbuypro).performClick(); // billing unavailable: nothing is bought
        idle(100);
        assertFalse(trial.getBoolean("fullversionpurchase", false));

        // With the trial over and showAds false, the trial-end dialog is shown. The notification
        // posted first lets the test check that every notification is cleared.
        trial.edit().putBoolean("showAds", false).commit();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(1, new Notification.Builder(app, "service").setSmallIcon(R.mipmap.ic_notify).build());
        // The controller is kept so the same screen can be paused and resumed later.
        ActivityController<Menubildschirm> controller = Robolectric.buildActivity(Menubildschirm.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        menu = controller.get();
        idle(100);
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shows(dialog().getWindow().getDecorView(), menu.getString(R.string.menubildschirm_trialende_title)));
        // Buying closes the dialog. Billing is unavailable, so nothing is recorded as bought.
        press(DialogInterface.BUTTON_POSITIVE); // buy
        idle(100);
        assertNull(dialog());
        assertFalse(trial.getBoolean("fullversionpurchase", false));

        // Resuming shows the trial-end dialog again, because no choice has been stored.
        controller.pause().resume();
        idle(100);
        // Choosing to continue with ads stores showAds true, and the next resume no longer shows
        // the dialog.
        press(DialogInterface.BUTTON_NEGATIVE); // continue with ads
        assertTrue(trial.getBoolean("showAds", false));
        controller.pause().resume();
        idle(100);
        assertNull(dialog());
    }

    @Test
    public void aPaidAnswerUnlocksTheFullVersion() throws Exception {
        laterStart();
        // A price map makes the billing helper act as an available store with this one product.
        IabHelper.testStorePrices = new HashMap<>();
        IabHelper.testStorePrices.put("screenit.full.version", "1,99 €");
        Menubildschirm menu = launch();
        // The buy button's text is the string resource with the store price filled in.
        assertEquals(menu.getString(R.string.inappbillingbildschirm_buypro, "1,99 €"), ((TextView) menu.findViewById(R.id.bbuypro)).getText().toString());

        // A purchase turns off ads, hides the buy button and shows the full-version dialog.
        menu.findViewById(R.id.bbuypro).performClick();
        idle(100);
        assertTrue(trial.getBoolean("fullversionpurchase", false));
        assertFalse(trial.getBoolean("showAds", true));
        assertEquals(View.GONE, menu.findViewById(R.id.bbuypro).getVisibility());
        assertTrue(shows(dialog().getWindow().getDecorView(), menu.getString(R.string.menubildschirm_full_text)));

        // Marking the donation as owned and sending the store's purchases-updated broadcast makes
        // the menu store the donate flag.
        IabHelper.testStoreOwned.put("screenit.full.donate", "payload");
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle(100);
        assertTrue(trial.getBoolean("donate", false));
    }

    // Job 5
    @Test
    public void whatsNewDialogOffersSetupRatingAndFeedback() throws Exception {
        laterStart();
        // Removing only this flag makes launch show the what's-new dialog, and the flag is then
        // stored false.
        settings.edit().remove("ersterstart_update_70").commit();
        Menubildschirm menu = launch();
        assertFalse(settings.getBoolean("ersterstart_update_70", true));
        AlertDialog whatsNew = dialog();

        // This dialog button reopens the intro, with the same request code as on a first start.
        whatsNew.findViewById(R.id.bemail).performClick();
        assertEquals(14256, shadowOf(menu).getNextStartedActivityForResult().requestCode);

        whatsNew.findViewById(R.id.brate).performClick();
        assertEquals("market://details?id=de.zennedex.screenittrial", next(menu).getDataString());
        assertFalse(settings.getBoolean("showratedialog", true));

        // With activity checking on, an intent that nothing resolves throws. A resolver is
        // registered for the web URL only, so the rate button must fall back to the web page.
        shadowOf(app).checkActivities(true); // no store app: the web page
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.zennedex.screenittrial"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        whatsNew.findViewById(R.id.brate).performClick();
        assertEquals(web.getData(), next(menu).getData());
        shadowOf(app).checkActivities(false);

        // The neutral button sends feedback by email, with the storage path in the text, and
        // closes the dialog.
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent mail = next(menu);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("P: " + settings.getString("path", null)));
        assertFalse(whatsNew.isShowing());
    }

    @Test
    public void rateItAndTesterDialogsShowAtTheirStarts() throws Exception {
        laterStart();
        ShadowSettings.setCanDrawOverlays(true);
        // At 10 starts the counter triggers the rate dialog on the next start.
        settings.edit().putInt("capturestarts", 10).commit();
        Menubildschirm menu = launch();
        menu.findViewById(R.id.bstart).performClick();
        assertTrue(shows(dialog().getWindow().getDecorView(), menu.getString(R.string.menubildschirm_rateit_title)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=de.zennedex.screenittrial", next(menu).getDataString());
        assertFalse(settings.getBoolean("showratedialog", true));

        settings.edit().putInt("capturestarts", 20).commit();
        menu.findViewById(R.id.bstart).performClick();
        // Rating already stored "showratedialog" false, so no dialog appears at 20 starts.
        assertNull(dialog());

        settings.edit().putInt("capturestarts", 2).commit();
        // With the tester flag set and 2 starts, the tester dialog appears, and the count still
        // goes up to 3.
        trial.edit().putBoolean("testeralpha", true).commit();
        menu.findViewById(R.id.bstart).performClick();
        assertTrue(shows(dialog().getWindow().getDecorView(), menu.getString(R.string.menubildschirm_tester_title)));
        assertEquals(3, settings.getInt("capturestarts", 0));
    }

    @Test
    public void firstRunTipsShowOnceEach() throws Exception {
        laterStart();
        String[][] tips = {{"ersterstart_update_88", "menubildschirm_tooltips_fab_gallery"},
                {"ersterstart_update_64", "menubildschirm_tooltips_recents"},
                {"ersterstart_update_66", "menubildschirm_tooltips_settings"}};
        // Clears all three tip flags, so each launch shows the next tip in the order listed.
        for (String[] tip : tips) {
            settings.edit().remove(tip[0]).commit();
        }
        for (String[] tip : tips) {
            // The tip text is looked up by its resource name, which lets the loop stay
            // table-driven.
            String text = app.getString(app.getResources().getIdentifier(tip[1], "string", app.getPackageName()));
            assertTrue(tip[1], shows(launch().getWindow().getDecorView(), text));
            assertFalse(settings.getBoolean(tip[0], true));
        }
        // After all three tips have been shown once, a fourth launch shows none.
        assertFalse(shows(launch().getWindow().getDecorView(), app.getString(R.string.menubildschirm_tooltips_settings)));
        assertTrue(settings.getBoolean("ersterstart_update_103_sale", true)); // the April 2018 sale is over
        assertNull(dialog());
    }

    // Job 6
    @Test
    public void galleryButtonRevealsTheGalleryAndSettingsOpen() throws Exception {
        laterStart();
        Menubildschirm menu = launch();
        // The gallery opens only after a short reveal, so the looper is idled before reading the
        // start.
        menu.findViewById(R.id.fab_gallery).performClick();
        idle(100);
        assertEquals(".activites.Gallerybildschirm", screen(next(menu)));
        menu.findViewById(R.id.bsettings).performClick();
        assertEquals(".activites.SettingsbildschirmApi21", screen(next(menu)));
    }
}
