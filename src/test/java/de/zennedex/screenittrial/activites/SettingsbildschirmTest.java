/*
 * Robolectric tests drive the settings screen through its preference ListView. open() builds the
 * API 21 settings activity and fills its list, tap() finds a row by key or title, clicks it and
 * drains the main looper, and press() clicks a button of the newest AlertDialog. The tests then
 * check the settings files, started or stopped services, dialogs, launched intents and which
 * dependent switches are enabled. tearDown clears the two static flags the tests set, so each test
 * starts from false. open, tap, installMailApp and press are package-visible and
 * StartbildschirmMaterialTest reuses them.
 */
package de.zennedex.screenittrial.activites;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.contentobserver.ContentModificationService;
import de.zennedex.screenittrial.mediaprojection.CaptureScreen;
import de.zennedex.screenittrial.notificationlistener.NotificationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsbildschirmTest {

    @After
    public void tearDown() {
        // These static flags outlive a single test, so without this reset a later test would start
        // with the service shown as running or notification access granted.
        Menubildschirm.DisplayedServiceActive = false;
        NotificationService.isNotificationAccessEnabled = false;
    }

    /** Opens the settings as the menu does from API 21 on. */
    static ListView open() {
        Activity settings = Robolectric.buildActivity(SettingsbildschirmApi21.class).setup().get();
        ListView list = settings.findViewById(android.R.id.list);
        // Robolectric lays out no rows by itself. populateItems creates the child views, so tap
        // can pass list.getChildAt(i) to performItemClick.
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Linear search over the adapter that matches either the preference key or its title as text.
     * String.valueOf turns a missing title into "null" instead of throwing. A missing entry fails
     * the test with the text it looked for.
     */
    private static int position(ListView list, String keyOrTitle) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference p = (Preference) list.getAdapter().getItem(i);
            if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
                return i;
            }
        }
        throw new AssertionError(keyOrTitle);
    }

    private static boolean enabled(ListView list, String key) {
        return ((Preference) list.getAdapter().getItem(position(list, key))).isEnabled();
    }

    /** Taps the preference with this key or title in the list, as a user does. */
    static void tap(ListView list, String keyOrTitle) {
        int i = position(list, keyOrTitle);
        // getChildAt(i) relies on populateItems having made one child per adapter position. Idling
        // afterwards runs posted work, such as showing a dialog or starting a service, before the
        // test asserts.
        list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a mail app answer mailto intents. */
    static void installMailApp() {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        // Package and class name are plain labels. Registering the entry makes a query for
        // ACTION_SENDTO with a mailto: URI find one matching activity.
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "Mail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
    }

    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesReachTheSettingsFileAndStartOrStopTheServices() {
        Menubildschirm.DisplayedServiceActive = true;
        ListView list = open();
        Activity a = (Activity) list.getContext();
        // 29 is the flattened item count of the preference list, so adding or removing any entry
        // breaks this assertion.
        assertEquals(29, list.getAdapter().getCount());

        for (String key : new String[]{"settings_notification", "settings_vibrate", "settings_infinite", "settings_float"}) {
            tap(list, key);
        }
        // The TreeMap sorts the keys so toString has a fixed order. The preference keys reach the
        // "settings" file under other names, and after the four taps each one reads false.
        assertEquals("{benachrichtigungaktiv=false, infinite=false, screenitFloat=false, vibrate=false}",
                new java.util.TreeMap<>(a.getSharedPreferences("settings", 0).getAll()).toString());
        assertEquals(CaptureScreen.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        assertFalse(enabled(list, "settings_float_popup"));

        // The combo popup stays disabled until the content observer is switched on and confirmed
        // with the dialog's positive button, which also starts ContentModificationService.
        assertFalse(enabled(list, "settings_combo_popup"));
        tap(list, "settings_contentobserver");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ContentModificationService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertTrue(enabled(list, "settings_combo_popup"));
    }

    @Test
    public void dependentSwitchesExcludeEachOther() {
        // The values are committed to the default preferences before open(), so the screen reads
        // them when it builds its list.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("settings_contentobserver", true).putBoolean("settings_combo_alwaysOn_directopen", true)
                .putBoolean("settings_float_rememberposition", true).commit();
        ListView list = open();
        // directopen already on disables the combo popup, and rememberposition on disables
        // startrightside.
        assertFalse(enabled(list, "settings_combo_popup"));
        assertFalse(enabled(list, "settings_float_startrightside"));

        tap(list, "settings_float_rememberposition");
        assertTrue(enabled(list, "settings_float_startrightside"));
        tap(list, "settings_combo_alwaysOn_directopen");
        // Turning directopen off frees the popup, and switching the popup on then disables
        // directopen: each switch locks out the other.
        tap(list, "settings_combo_popup");
        assertTrue(prefs.getBoolean("settings_combo_popup", false));
        assertFalse(enabled(list, "settings_combo_alwaysOn_directopen"));

        // Tapping alwaysOn flips it, and in the new state headsUp is disabled.
        tap(list, "settings_combo_alwaysOn");
        assertFalse(enabled(list, "settings_combo_alwaysOn_headsUp"));
    }

    /**
     * Depth-first search that returns the first WebView under v, or null. The loop condition
     * checks for ViewGroup again on each pass, so a leaf view ends at once.
     */
    private static WebView findWeb(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = findWeb(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    @Test
    public void contactLicenceAccessAndShortcutEntries() {
        ListView list = open();
        Activity a = (Activity) list.getContext();
        // The mail app is registered before the tap so the contact entry's mailto intent resolves
        // and is started.
        installMailApp();
        tap(list, "settings_contact");
        Intent contact = shadowOf(a).getNextStartedActivity();
        assertEquals("feedback@mail.example", contact.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        tap(list, "settings_license");
        WebView notices = findWeb(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The licence dialog puts its HTML into a WebView with loadDataWithBaseURL. The test only
        // checks that the loaded text names EventBus.
        assertTrue(shadowOf(notices).getLastLoadDataWithBaseURL().data.contains("EventBus"));

        tap(list, "settings_notification_permission");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // The access flag is read when the screen opens, so the list is rebuilt. With access
        // granted, the tap shows a dialog first and only its positive button opens the listener
        // settings.
        NotificationService.isNotificationAccessEnabled = true;
        list = open();
        a = (Activity) list.getContext();
        tap(list, "settings_notification_permission");
        assertNull(shadowOf(a).getNextStartedActivity());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        tap(list, "settings_shortcut");
        // The install-shortcut broadcast is the newest one sent, so the test takes the last entry.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent shortcut = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals(Shortcutbildschirm.class.getName(),
                ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
        assertEquals(a.getString(R.string.settingsbildschirm_shortcut_added), ShadowToast.getTextOfLatestToast());
    }
}
