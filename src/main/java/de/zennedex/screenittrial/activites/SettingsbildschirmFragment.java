/*
 * Shows the preference screen from R.xml.preferences and keeps three SharedPreferences files in
 * step with it. Changes to the screen's own preferences reach onSharedPreferenceChanged, which
 * copies some switches into the "settings" file under other keys, enables or disables dependent
 * entries, and starts or stops the CaptureScreen and ContentModificationService services.
 * UpdateLayout re-applies enabled states from the stored values on create and on every resume. The
 * change listener is registered in onResume and removed in onPause, so changes are handled only
 * between those calls. Click listeners on single entries open a feedback mail, the license dialog,
 * the system notification-access settings or a home-screen shortcut request.
 */
package de.zennedex.screenittrial.activites;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.contentobserver.ContentModificationService;
import de.zennedex.screenittrial.mediaprojection.CaptureScreen;
import de.zennedex.screenittrial.notificationlistener.NotificationService;
import de.psdev.licensesdialog.LicensesDialog;

import java.io.File;

public class SettingsbildschirmFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Used as the log tag and also written into the feedback report, where it reads
     * "SettingsbildschirmFragment".
     */
    public static final String TAG = SettingsbildschirmFragment.class.getSimpleName();


    /**
     * File that onSharedPreferenceChanged writes copied flags into (for example "vibrate" and
     * "screenitFloat"), and whose "path" value feeds the feedback report.
     */
    SharedPreferences settings;
    /**
     * Holds "screenshotcount" for the report and the "notworkedfirst" flag that ComboDialog uses
     * to count clicks.
     */
    SharedPreferences status;
    /**
     * The default preferences; the same file the preference screen reads and writes, so writes
     * through this field also reach onSharedPreferenceChanged while the listener is registered.
     */
    SharedPreferences standardprefs;

    /**
     * Sets the enabled state of dependent entries from stored values, using the same defaults as
     * onSharedPreferenceChanged. Each check moves an entry one way only: the LOLLIPOP block only
     * enables, and every check after it only disables.
     */
    public void UpdateLayout() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (standardprefs.getBoolean("settings_float", true)) {
                getPreferenceScreen().findPreference("settings_float_category").setEnabled(true);
            }

            if (standardprefs.getBoolean("settings_contentobserver", false)) {
                getPreferenceScreen().findPreference("settings_combo_category").setEnabled(true);
            }

            if (standardprefs.getBoolean("settings_silent", false)) {
                getPreferenceScreen().findPreference("settings_silent_headsUp").setEnabled(true);
            }
        }


        // With the combo switch off, direct open and heads-up cannot be changed; heads-up is
        // looked up only on LOLLIPOP and later.
        if (!standardprefs.getBoolean("settings_combo_alwaysOn", true)) {
            Preference direktopen = getPreferenceScreen().findPreference("settings_combo_alwaysOn_directopen");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Preference headsup = getPreferenceScreen().findPreference("settings_combo_alwaysOn_headsUp");
                headsup.setEnabled(false);
            }

            direktopen.setEnabled(false);
        }


        if (!standardprefs.getBoolean("settings_notification", true)) {
            Preference icon = getPreferenceScreen().findPreference("settings_notification_icon");
            icon.setEnabled(false);
        }


        // Popup and direct open exclude each other: whichever is stored as on disables the other.
        // If both were stored on, both end up disabled.
        if (standardprefs.getBoolean("settings_combo_popup", false)) {
            Preference direktopen = getPreferenceScreen().findPreference("settings_combo_alwaysOn_directopen");
            direktopen.setEnabled(false);
        }


        if (standardprefs.getBoolean("settings_combo_alwaysOn_directopen", false)) {
            Preference popup = getPreferenceScreen().findPreference("settings_combo_popup");
            popup.setEnabled(false);
        }


        // A remembered position overrides the start side, so that entry is disabled.
        if (standardprefs.getBoolean("settings_float_rememberposition", false)) {
            Preference startrightside = getPreferenceScreen().findPreference("settings_float_startrightside");
            startrightside.setEnabled(false);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call, because the preference screen only exists once
        // the XML has been loaded.
        addPreferencesFromResource(R.xml.preferences);

        // "settings" and "status" are separate files from the default preferences behind this
        // screen.
        settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        status = getActivity().getSharedPreferences("status", Context.MODE_PRIVATE);
        standardprefs = PreferenceManager.getDefaultSharedPreferences(getActivity());


        // Builds a feedback mail whose body starts with the device report from
        // CollectDeviceFeedbackData.
        Preference contact = getPreferenceScreen().findPreference("settings_contact");

        contact.setOnPreferenceClickListener(preference -> {

            Intent i = new Intent(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with a bare "mailto:" limits the chooser to mail apps; the recipient
            // comes from EXTRA_EMAIL.
            i.setData(Uri.parse("mailto:"));
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, "Screen'it Feedback");
            i.putExtra(Intent.EXTRA_TEXT, CollectDeviceFeedbackData() + "\n\nYour personal feedback:\n");

            // Without a matching app the click does nothing instead of throwing
            // ActivityNotFoundException.
            if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(i);
            }


            // Returning true marks the click as handled.
            return true;
        });


        Preference license = getPreferenceScreen().findPreference("settings_license");

        license.setOnPreferenceClickListener(preference -> {

            // Shows the notices from the raw resource together with the dialog library's own
            // license.
            new LicensesDialog.Builder(getActivity())
                    .setNotices(R.raw.notices)
                    .setIncludeOwnLicense(true)
                    .build()
                    .show();

            return  true;
        });



        // Notification listener access exists from API 18 (JELLY_BEAN_MR2), so the entry is wired
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            Preference permission = getPreferenceScreen().findPreference("settings_notification_permission");

            permission.setOnPreferenceClickListener(preference -> {

                // The stored flag comes from CheckForNotificationAccessPermission. When access is
                // already recorded, a dialog comes first and its OK button leads to the same
                // settings screen; otherwise the settings screen opens directly.
                if (standardprefs.getBoolean("settings_notification_permission", false)) {
                    BenachrichtigungszugriffDialog();
                } else
                    LaunchNotificationAccess();


                return true;
            });

        }



        Preference shortcut = getPreferenceScreen().findPreference("settings_shortcut");

        shortcut.setOnPreferenceClickListener(preference -> {

            addShortcut();


            return true;
        });


        // Runs once the screen and listeners exist; onResume repeats both steps.
        UpdateLayout();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            CheckForNotificationAccessPermission();


    }


    @Override
    public void onPause() {

        super.onPause();

        Log.i(TAG, "SharedPreferenceListener: Abgemldet!");

        // Pairs with the registration in onResume; without it, changes made while the screen is
        // hidden would still start or stop services.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }


    @Override
    public void onResume() {

        super.onResume();
        Log.i(TAG, "SharedPreferenceListener: Angemldet!");


        // Registered before UpdateLayout and the permission check, so the permission write below
        // reaches onSharedPreferenceChanged, which has no branch for that key. Re-checking here
        // picks up access granted in system settings after the user returns.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        UpdateLayout();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            CheckForNotificationAccessPermission();


    }


    //---------------------------------------------------------SHARED PREFERENCES-----------------------------------------------------------

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Dispatches on the changed key. settings_notification, settings_vibrate, settings_float
        // and settings_infinite are copied into the "settings" file as benachrichtigungaktiv,
        // vibrate, screenitFloat and infinite; the other keys only change enabled states, services
        // or their partner key.
        Log.i(TAG, "SharedPreferenceChanged: " + sharedPreferences + " KEY: " + key);

        if (key.equals("settings_notification")) {
            // The boxed Boolean is unboxed by the == comparisons, so exactly one of the two
            // branches runs.
            Boolean pref = sharedPreferences.getBoolean(key, true);
            Preference icon = getPreferenceScreen().findPreference("settings_notification_icon");

            if (pref == false) {

                SharedPreferences.Editor edit = settings.edit();
                edit.putBoolean("benachrichtigungaktiv", false);
                edit.apply();

                icon.setEnabled(false);
            }

            if (pref == true) {

                SharedPreferences.Editor edit = settings.edit();
                edit.putBoolean("benachrichtigungaktiv", true);
                edit.apply();

                icon.setEnabled(true);
            }

        }



        if (key.equals("settings_vibrate")) {
            Boolean pref = sharedPreferences.getBoolean(key, true);

            if (pref == false) {

                SharedPreferences.Editor edit = settings.edit();
                edit.putBoolean("vibrate", false);
                edit.apply();

            }
            if (pref == true) {

                SharedPreferences.Editor edit = settings.edit();
                edit.putBoolean("vibrate", true);
                edit.apply();
            }

        }


        if (key.equals("settings_float")) {
            Boolean pref = sharedPreferences.getBoolean(key, true);
            Preference floatpref = getPreferenceScreen().findPreference("settings_float_category");


            if (pref == true) {

                SharedPreferences.Editor edit = settings.edit();
                edit.putBoolean("screenitFloat", true);
                edit.apply();


                // The float service is started only while Menubildschirm reports its service
                // active; otherwise only the flag is stored.
                if (Menubildschirm.DisplayedServiceActive) {
                    Log.i(TAG, "Screen'it Float started!");

                    getActivity().startService(new Intent(getActivity().getApplicationContext(), CaptureScreen.class));
                }

                floatpref.setEnabled(true);
            }

            if (pref == false) {

                SharedPreferences.Editor edit = settings.edit();
                edit.putBoolean("screenitFloat", false);
                edit.apply();


                if (Menubildschirm.DisplayedServiceActive) {

                    Log.i(TAG, "Screen'it Float stopped!");
                    getActivity().stopService(new Intent(getActivity().getApplicationContext(), CaptureScreen.class));

                    // cancelAll clears every notification of the app, so it runs only when the
                    // combo service is not also running.
                    if (!ContentModificationService.ComboServiceActive) {
                        //Cancel Notifications
                        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                    }
                }

                floatpref.setEnabled(false);

            }
        }


        if (key.equals("settings_contentobserver")) {
            Boolean pref = sharedPreferences.getBoolean(key, false);
            Preference combopref = getPreferenceScreen().findPreference("settings_combo_category");


            if (pref == true) {

                // Enabling combo shows ComboDialog, whose OK button starts the service when the
                // combo switch or Menubildschirm allows it.
                ComboDialog();

                combopref.setEnabled(true);

            }

            if (pref == false) {

                // Stops the service only if its static flag says it is running, then clears
                // notifications unless the float service still needs them.
                if (ContentModificationService.ComboServiceActive) {

                    Log.i(TAG, "Screen'it Combo stopped!");
                    getActivity().stopService(new Intent(getActivity().getApplicationContext(), ContentModificationService.class));

                    if (!CaptureScreen.FloatServiceActive) {
                        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                    }
                }

                combopref.setEnabled(false);
            }
        }

        if (key.equals("settings_infinite")) {
            Boolean pref = sharedPreferences.getBoolean(key, true);

            if (pref == false) {

                SharedPreferences.Editor edit = settings.edit();
                edit.putBoolean("infinite", false);
                edit.apply();

            }
            if (pref == true) {

                SharedPreferences.Editor edit = settings.edit();
                edit.putBoolean("infinite", true);
                edit.apply();

            }

        }


        if (key.equals("settings_silent")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Boolean pref = sharedPreferences.getBoolean(key, false);
                Preference headsup = getPreferenceScreen().findPreference("settings_silent_headsUp");


                if (pref == false) {
                    headsup.setEnabled(false);

                }

                if (pref == true) {
                    headsup.setEnabled(true);

                }
            }
        }


        // Unlike the branch above, turning the switch off stops the combo service without checking
        // its flag, and turning it on starts it without checking
        // Menubildschirm.DisplayedServiceActive.
        if (key.equals("settings_combo_alwaysOn")) {
            Boolean pref = sharedPreferences.getBoolean(key, true);
            Preference direktopen = getPreferenceScreen().findPreference("settings_combo_alwaysOn_directopen");
            Preference headsup = null;
            Preference popup = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                headsup = getPreferenceScreen().findPreference("settings_combo_alwaysOn_headsUp");
            }

            popup = getPreferenceScreen().findPreference("settings_combo_popup");



            if (pref == false) {
                direktopen.setEnabled(false);

                // Popup becomes selectable again because direct open, its exclusive partner, has
                // just been disabled.
                popup.setEnabled(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    headsup.setEnabled(false);
                }

                Log.i(TAG, "Screen'it Combo stopped!");
                getActivity().stopService(new Intent(getActivity().getApplicationContext(), ContentModificationService.class));

                if (!(CaptureScreen.FloatServiceActive )) {
                    ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                }
            }


            if (pref == true) {
                direktopen.setEnabled(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    headsup.setEnabled(true);

                //Direct open and popup exclude each other
                if (standardprefs.getBoolean("settings_combo_alwaysOn_directopen", false))
                    popup.setEnabled(false);

                Log.i(TAG, "Screen'it Combo started!");
                getActivity().startService(new Intent(getActivity().getApplicationContext(), ContentModificationService.class));
            }

        }

        // Turning direct open on forces popup off in the stored preferences. That write fires the
        // settings_combo_popup branch with false, which re-enables direct open if the combo switch
        // is on. No further change follows, because that branch does not write anything back.
        if (key.equals("settings_combo_alwaysOn_directopen")) {
            Boolean pref = sharedPreferences.getBoolean(key, true);
            Preference popup = getPreferenceScreen().findPreference("settings_combo_popup");


            if (pref == false) {
                popup.setEnabled(true);


            } else {
                popup.setEnabled(false);

                SharedPreferences.Editor edit = standardprefs.edit();
                edit.putBoolean("settings_combo_popup", false);
                edit.apply();

            }


        }

        // Mirror of the direct open branch. Turning popup on writes direct open as false, which
        // fires that branch with false and re-enables popup.
        if (key.equals("settings_combo_popup")) {
            Boolean pref = sharedPreferences.getBoolean(key, true);
            Preference direktopen = getPreferenceScreen().findPreference("settings_combo_alwaysOn_directopen");


            if (pref == false) {

                //Direct open is only selectable while the combo switch is on
                if (standardprefs.getBoolean("settings_combo_alwaysOn", true))
                    direktopen.setEnabled(true);


            } else {
                direktopen.setEnabled(false);

                SharedPreferences.Editor edit = standardprefs.edit();
                edit.putBoolean("settings_combo_alwaysOn_directopen", false);
                edit.apply();
            }


        }

        // Enabled state is the inverse of the switch, matching the check at the end of
        // UpdateLayout.
        if (key.equals("settings_float_rememberposition")) {
            Boolean pref = sharedPreferences.getBoolean(key, false);

            Preference rightpref = getPreferenceScreen().findPreference("settings_float_startrightside");


            if (pref == true) {
                rightpref.setEnabled(false);
            }

            if (pref == false) {

                rightpref.setEnabled(true);
            }
        }

    }


    /**
     * Reached only when the stored permission flag is true. It cannot be dismissed by tapping
     * outside; OK opens the system listener settings and cancel just closes it.
     */
    private void BenachrichtigungszugriffDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.settingsbildschirm_notification_permission_dialog_title);
        builder.setMessage(R.string.settingsbildschirm_notification_permission_dialog_text);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.settingsbildschirm_notification_permission_dialog_ok, (dialog, id) -> {
            LaunchNotificationAccess();
            dialog.dismiss();
        });

        builder.setNegativeButton(R.string.settingsbildschirm_notification_permission_dialog_cancel, (dialog, id) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opened from ComboDialog on the second press of the "not worked" button. The positive button
     * sends the same device report as the contact entry under a different subject.
     */
    private void HilfeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.startbildschirm_page3_dialog_title);
        builder.setMessage(R.string.startbildschirm_page3_dialog_text);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.startbildschirm_page3_dialog_email, (dialog, id) -> {

            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setData(Uri.parse("mailto:"));
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, "Feedback / Device not working");
            i.putExtra(Intent.EXTRA_TEXT, CollectDeviceFeedbackData() + "\n\nYour personal feedback:\n");

            if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(i);
            }
        });

        builder.setNegativeButton(R.string.startbildschirm_page3_dialog_cancel, (dialog, id) -> dialog.dismiss());

        builder.setNeutralButton(R.string.startbildschirm_page3_dialog_instructions, (dialog, id) -> {

            String model = Build.MODEL;
            String brand = Build.BRAND;
            // Brand B and model M give the query "How+to+take+screenshots+on+B+M"; the values are
            // inserted as they are.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=How+to+take+screenshots+on+" + brand + "+" + model)));

        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Explains the combo mode in a dialog that cannot be cancelled by tapping outside. OK starts
     * ContentModificationService when the combo switch is on (default true) or Menubildschirm
     * reports its service active.
     */
    private void ComboDialog() {

        View headerView = getActivity().getLayoutInflater().inflate(R.layout.startbildschirmfragment_page3_api21_combo, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(headerView);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.startbildschirm_page3_api21_combo_ok, (dialog, id) -> {

            if (standardprefs.getBoolean("settings_combo_alwaysOn", true) || Menubildschirm.DisplayedServiceActive) {

                Log.i(TAG, "Screen'it Combo started!");
                getActivity().startService(new Intent(getActivity().getApplicationContext(), ContentModificationService.class));
            }


            dialog.dismiss();

        });


        AlertDialog dialog = builder.create();
        dialog.show();


        // Looked up on the inflated view rather than the activity, because the button lives only
        // in the dialog's layout.
        Button bnotworked = (Button) headerView.findViewById(R.id.bnotworked);


        // Reset on every opening, so the first press in each dialog shows the alternative
        // explanation and does not go to the help dialog.
        SharedPreferences.Editor edit = status.edit();
        edit.putBoolean("notworkedfirst", true);
        edit.apply();

        //First click shows the alternative explanation, a second click opens the help dialog
        bnotworked.setOnClickListener(v -> {

            // The click count is kept in the status file rather than in a field, so the listener
            // reads it fresh on each press.
            if (status.getBoolean("notworkedfirst", true)) {

                TextView erklarung = (TextView) headerView.findViewById(R.id.terklearung);
                erklarung.setText(R.string.startbildschirm_page3_api21_combo_erklaerung_alternativ_text);


                ImageView ivdevice = (ImageView) headerView.findViewById(R.id.ivdevice);


                erklarung.setVisibility(View.INVISIBLE);
                ivdevice.setVisibility(View.INVISIBLE);


                erklarung.setVisibility(TextView.VISIBLE);
                ivdevice.setVisibility(ImageView.VISIBLE);


                //10dp in pixels
                final float scale = getActivity().getResources().getDisplayMetrics().density;
                // Adding 0.5 before the int cast rounds to the nearest pixel: density 2.0 gives
                // 20.5, which becomes 20; density 1.5 gives 15.5, which becomes 15.
                int dpAsPixels = (int) (10 * scale + 0.5f);


                // The cast holds only while ivdevice's parent in that layout is a LinearLayout.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ivdevice.getLayoutParams();
                params.setMargins(dpAsPixels, dpAsPixels, 0, dpAsPixels);
                ivdevice.setLayoutParams(params);


                // Picasso loads the drawable into the view, replacing the image the layout shows.
                Picasso.with(getActivity()).load(R.drawable.deviceuse_cs_alternativ).into(ivdevice);



                // Flips the flag so the next press takes the else branch and opens HilfeDialog.
                SharedPreferences.Editor edit2 = status.edit();
                edit2.putBoolean("notworkedfirst", false);
                edit2.apply();

            } else if (!status.getBoolean("notworkedfirst", true)) {

                HilfeDialog();

            }


        });
    }

    /**
     * Opens the system screen where the user grants or revokes notification listener access.
     */
    private void LaunchNotificationAccess() {

        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }


    /**
     * Copies NotificationService's static access flag into the stored preference, so the screen
     * entry and the click check at onCreate show the current state.
     */
    public void CheckForNotificationAccessPermission() {

        if (NotificationService.isNotificationAccessEnabled) {

            SharedPreferences.Editor edit = standardprefs.edit();
            edit.putBoolean("settings_notification_permission", true);
            edit.apply();

        } else {

            SharedPreferences.Editor edit = standardprefs.edit();
            edit.putBoolean("settings_notification_permission", false);
            edit.apply();

        }

    }

    /**
     * Asks the launcher by broadcast to add a shortcut to Shortcutbildschirm. The flags make the
     * shortcut open it in a fresh task, clearing any existing one. The toast appears without any
     * reply from the launcher.
     */
    private void addShortcut()
    {
        //Adding home screen shortcut for Shortcutbildschirm
        Intent shortcutIntent = new Intent(getActivity().getApplicationContext(), Shortcutbildschirm.class);

        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Intent addIntent = new Intent();
        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.settingsbildschirm_shortcut_start));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(getActivity().getApplicationContext(),
                        R.mipmap.ic_launcher));

        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getActivity().getApplicationContext().sendBroadcast(addIntent);

        Toast.makeText(getActivity(), getString(R.string.settingsbildschirm_shortcut_added), Toast.LENGTH_SHORT).show();

    }

    /**
     * The uninstall broadcast names the shortcut by the same target intent and label as
     * addShortcut, so both must be changed together.
     */
    private void removeShortcut() {

        Intent shortcutIntent = new Intent(getActivity().getApplicationContext(), Shortcutbildschirm.class);

        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Intent addIntent = new Intent();
        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.settingsbildschirm_shortcut_start));

        addIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        getActivity().getApplicationContext().sendBroadcast(addIntent);
    }

    private String CollectDeviceFeedbackData()
    {
        // The report lists the model before the brand.
        // listFiles() returns null when the path is not a readable directory, which leaves the
        // count at 0. The count includes subdirectories.
        String model = Build.MODEL;
        String brand = Build.BRAND;
        int devVersion = Build.VERSION.SDK_INT;
        // "NO-PATH" appears in the report when no path is stored; the directory count below is
        // then skipped and stays 0.
        String pathvalue = settings.getString("path", "NO-PATH");
        int countvalue = status.getInt("screenshotcount", 0);

        int countindir = 0;
        if (settings.getString("path", null) != null) {
            File dir = new File(settings.getString("path", null));
            // listFiles is called twice, so the count comes from the second read of the directory.
            if (dir.listFiles() != null)
                countindir = dir.listFiles().length;
        }


        // With no stored path or count, model M, brand B and API 23, this gives "TAG:
        // SettingsbildschirmFragment", then "Version: 104 -- M -- B -- 23", then "P: NO-PATH", "C:
        // 0", "CIF: 0", each on its own line.
        return "TAG: " + TAG + "\n" + "Version: 104" + " -- " + model + " -- " + brand + " -- " + devVersion + "\nP: " + pathvalue + "\nC: " + countvalue + "\nCIF: " + countindir + "\n";
    }


}
