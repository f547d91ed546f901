/*
 * Shows a setup screen that asks for the draw-over-other-apps permission and lets the user switch
 * a content-observer service on or off. onCreate loads three preference stores, reports a screen
 * view to Analytics, opens a floating action menu after a short delay and, on API 23 and up,
 * either shows the permission prompt or pads the menu by the display height. Turning the switch on
 * goes through ComboDialog, which starts ContentModificationService and saves
 * "settings_contentobserver" only on OK; turning it off saves false and stops the service. The
 * navigation bar height is the gap between the usable and the real display size. onActivityResult
 * hides the prompt once the permission is held.
 */
package de.zennedex.screenittrial.activites;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.StaticContent.StaticListener;
import de.zennedex.screenittrial.analytics.AnalyticsApplication;
import de.zennedex.screenittrial.contentobserver.ContentModificationService;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

/**
 * Settings.canDrawOverlays and the overlay-permission settings action used below exist from API
 * 23, the level this annotation names.
 */
@TargetApi(Build.VERSION_CODES.M)
public class DrawOverlaybildschirm extends BaseActivity implements View.OnClickListener {

    public static final String TAG = DrawOverlaybildschirm.class.getSimpleName();
    /**
     * The same field is passed to startActivityForResult and matched in onActivityResult, so both
     * sides stay in step if the value changes.
     */
    public static int OVERLAY_PERMISSION_REQ_CODE = 8232;
    Button bfloatingpermission;
    Switch cbcontentobserver;
    /**
     * status holds run-time flags ("screenshotcount", "notworkedfirst"), settings holds the saved
     * "path", and standardprefs holds the switch state under "settings_contentobserver".
     */
    SharedPreferences status,settings,standardprefs;

    // Analytics
    Tracker mTracker;

    /**
     * Acts only when the clicked view is the bfloatingpermission field and the permission is still
     * missing; it opens the system overlay-permission page for this package, and the answer comes
     * back through onActivityResult.
     */
    @Override
    public void onClick(View v) {
        if (v == bfloatingpermission) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The switch, menu, permission button and permission texts looked up below must all exist
        // in this layout.
        setContentView(R.layout.startbildschirmfragment_page3_api21);

        // Status- und Setting- Preferences initialisieren
        status = getSharedPreferences("status", Context.MODE_PRIVATE);
        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        standardprefs= PreferenceManager.getDefaultSharedPreferences(this);

        // Analytics
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Initializing
        android.view.WindowManager wm = (android.view.WindowManager) getSystemService(WINDOW_SERVICE);

        final FloatingActionMenu fab_menu = (FloatingActionMenu) findViewById(R.id.fab_screenithead);
        FloatingActionButton fab_NoStaNoNav = (FloatingActionButton) findViewById(R.id.fab_screenNoStaNoNav);

        // The extra menu button is shown only when a bar takes screen space, that is when
        // getNavigationBarHeight finds a gap between real and usable size.
        if (getNavigationBarHeight() != 0){
            fab_NoStaNoNav.setVisibility(View.VISIBLE);
        }

        // The Handler binds to the looper of the thread running onCreate, so the menu toggle runs
        // on that same thread 300 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // FAB Menu nach 300ms aufklappen
                fab_menu.toggle(true);
            }
        }, 300);

        cbcontentobserver = (Switch) findViewById(R.id.cbcontentobserver);
        // On API 21 and 22 the switch is restored from standardprefs and wired to the listener,
        // with no overlay permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Content Observer für Älter Api als 23
            if (standardprefs.getBoolean("settings_contentobserver",false)){
                cbcontentobserver.setChecked(true);
            }
        cbcontentobserver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already holds the new state when the click arrives, so checked means
                // the user is turning it on; the preference is not written here but only by
                // ComboDialog's OK button, and its Cancel button flips the switch back.
                if (cbcontentobserver.isChecked()) {
                    ComboDialog();
                } else {
                    // Switch setzen
                    SharedPreferences.Editor editor = standardprefs.edit();
                    editor.putBoolean("settings_contentobserver", false);
                    editor.apply();
                    stopService(new Intent(DrawOverlaybildschirm.this, ContentModificationService.class));
                }
            }
        });
        }
        // From API 23 the same switch handling runs, followed by the overlay permission check that
        // chooses between the prompt and the menu padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (standardprefs.getBoolean("settings_contentobserver",false)){
                cbcontentobserver.setChecked(true);
            }
            cbcontentobserver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cbcontentobserver.isChecked()) {
                        ComboDialog();
                    } else {
                        // Switch setzen
                        SharedPreferences.Editor editor = standardprefs.edit();
                        editor.putBoolean("settings_contentobserver", false);
                        editor.apply();
                        stopService(new Intent(DrawOverlaybildschirm.this, ContentModificationService.class));
                    }
                }
            });

            // Without the permission the explanation text and button are shown, and the menu
            // padding in the else branch is not applied at all.
            if (!Settings.canDrawOverlays(this)) {
                // Popup Berechtigung bestätigen
                findViewById(R.id.tpermission).setVisibility(View.VISIBLE);
                Button b = (Button) findViewById(R.id.bfloatingpermission);
                b.setVisibility(View.VISIBLE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //check if we already  have permission to draw over other apps
                        if (!Settings.canDrawOverlays(DrawOverlaybildschirm.this)) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            // The result is handled in onActivityResult, which hides these views
                            // once the permission is granted.
                            startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                        }
                    }
                });
            } else {
                // Pixels für navbar finden
                if (getNavigationBarHeight() != 0) {
                    Log.i(TAG, "Navigationbar = true");
                    // Dynamisches Setzen vom Padding des FAB Menu
                    Point point = new Point();
                    wm.getDefaultDisplay().getSize(point);
                    // Top and bottom padding are one fortieth of the height left after the bar; a
                    // usable height of 1794 and a bar of 126 give (1794 - 126) / 40 = 41 px on
                    // each side, with integer division dropping the remainder.
                    fab_menu.setPadding(0, (point.y - getNavigationBarHeight()) / 40, 0, (point.y - getNavigationBarHeight()) / 40);

                } else {

                    // Getting the size of the display
                    Point point = new Point();
                    wm.getDefaultDisplay().getSize(point);
                    // Without a bar the padding differs top and bottom: a 1920 px height gives
                    // 1920 / 10 = 192 px above and 1920 / 14 = 137 px below.
                    fab_menu.setPadding(0, point.y / 10, 0, point.y / 14);
                }
            }
        }
    }

    /**
     * Builds the plain-text device report placed in the feedback mail: model, brand, SDK level,
     * saved path or "NO-PATH", the screenshot counter and the number of entries in the saved
     * folder.
     */
    private String CollectDeviceFeedbackData() {

        String MODEL = Build.MODEL;
        String BRAND = Build.BRAND;
        int VERSION = Build.VERSION.SDK_INT;
        String path = settings.getString("path","NO-PATH");
        int screenshotcount = status.getInt("screenshotcount",0);
        int folder_content_count = 0;
        if (settings.getString("path",null)!=null) {
            File screenshotdir = new File(settings.getString("path",null));
            // listFiles returns null when the path is not a readable directory, so the count then
            // stays 0; files and subfolders are counted alike.
            if (screenshotdir.listFiles() != null) {
                // Anzahl files in Verezichnis zählen
                folder_content_count = screenshotdir.listFiles().length;
            }
        }
        return "TAG: "+ TAG +"\n" +"Version: 104 -- " + MODEL + " -- " + BRAND + " -- " + VERSION + "\n" +
                "P: " + path + "\n" +
                "C: " + screenshotcount + "\n" +
                "CIF: " + folder_content_count + "\n";
    }

    /**
     * Non-cancelable help dialog with three ways out: send feedback by mail, close, or open a web
     * search for screenshot instructions for this brand and model.
     */
    private void HilfeDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(DrawOverlaybildschirm.this, R.style.CustomTheme));
        alertDialogBuilder.setTitle(R.string.startbildschirm_page3_dialog_title);
        alertDialogBuilder.setMessage(R.string.startbildschirm_page3_dialog_text);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.startbildschirm_page3_dialog_email, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));  // Only email apps should handle this.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-feedback.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback / Device not working");
                // The report goes first in the body so the user types below the "Your personal
                // feedback" line.
                intent.putExtra(Intent.EXTRA_TEXT, CollectDeviceFeedbackData() + "\n\nYour personal feedback:\n");

                // If no installed app handles mailto the click does nothing, which avoids the
                // ActivityNotFoundException startActivity would throw.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        }).setNegativeButton(R.string.startbildschirm_page3_dialog_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setNeutralButton(R.string.startbildschirm_page3_dialog_instructions, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String MODEL = Build.MODEL;
                String BRAND = Build.BRAND;
                // Brand and model are appended to the search query, joined by "+", the word
                // separator in a query string.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/?gws_rd=cr,ssl&ei=1YVzV_D2JYqv0AT7iJ6QDQ#q=How+to+take+screenshots+on+" + BRAND + "+" + MODEL));
                startActivity(browserIntent);
            }
        });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Confirmation dialog shown when the switch is turned on; OK starts ContentModificationService
     * and saves true, Cancel unchecks the switch without touching the preference, so the stored
     * value changes only on OK.
     */
    private void ComboDialog() {
        LayoutInflater li = getLayoutInflater();
        final View promptsView = li.inflate(R.layout.startbildschirmfragment_page3_api21_combo, null);

        // Alert Dialog bauen
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(DrawOverlaybildschirm.this, R.style.CustomTheme));

        // Einstellungen festlegen
        alertDialogBuilder.setView(promptsView);
        // Not cancelable, so the dialog closes only through OK or Cancel, each of which brings
        // switch and preference into agreement.
        alertDialogBuilder.setCancelable(false);

        // zum Dialog Listener hinzufügen OK
        alertDialogBuilder.setPositiveButton(R.string.startbildschirm_page3_api21_combo_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startService(new Intent(DrawOverlaybildschirm.this, ContentModificationService.class));
                SharedPreferences.Editor editor = standardprefs.edit();
                editor.putBoolean("settings_contentobserver",true);
                editor.apply();
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.startbildschirm_page3_api21_combo_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cbcontentobserver.setChecked(false);
                dialog.dismiss();
            }
        });
        // Create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // Dialog anzeigen
        alertDialog.show();

        Button bnotworked = (Button) promptsView.findViewById(R.id.bnotworked);

        // Reset on every opening of this dialog, so within each dialog the first "not worked"
        // click shows the alternative explanation and any later click opens HilfeDialog.
        SharedPreferences.Editor editor = status.edit();
        editor.putBoolean("notworkedfirst",true);
        editor.apply();

        bnotworked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wenn "It doesn't work" geklickt wurde und vorher niegemacht
                if (status.getBoolean("notworkedfirst",true)) {

                    TextView erklarung = (TextView) promptsView.findViewById(R.id.terklearung);
                    ImageView ivdevice = (ImageView) promptsView.findViewById(R.id.ivdevice);

                    // Zwei Views setzen
                    erklarung.setText(R.string.startbildschirm_page3_api21_combo_erklaerung_alternativ_text);
                    erklarung.setVisibility(View.INVISIBLE);
                    ivdevice.setVisibility(View.INVISIBLE);
                    erklarung.setVisibility(View.VISIBLE);
                    ivdevice.setVisibility(View.VISIBLE);

                    // Layoutparams für Imageview
                    int dped = (int) ((10 * getResources().getDisplayMetrics().density) + 0.5f);
                    LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) ivdevice.getLayoutParams();
                    lparams.setMargins(dped, dped, 0, dped);
                    ivdevice.setLayoutParams(lparams);

                    // Picasso loads the drawable in the background and sets it into the ImageView
                    // once it is ready.
                    Picasso.with(DrawOverlaybildschirm.this).load(R.drawable.deviceuse_cs_alternativ).into(ivdevice);

                    // Merker setzen
                    SharedPreferences.Editor editor = status.edit();
                    editor.putBoolean("notworkedfirst",false);
                    editor.apply();
                }else if(!status.getBoolean("notworkedfirst",true)){
                    // Es wurde bereits einmal geklickt
                    HilfeDialog();
                }
            }
        });
    }

    /**
     * Returns the size from getSize, which leaves out system decorations such as a navigation bar;
     * getNavigationBarSize compares it with getRealScreenSize to measure the bar.
     */
    public static Point getAppUsableScreenSize(Context context) {
        final WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Full physical size: getRealSize from API 17, reflection on getRawWidth and getRawHeight for
     * API 14 to 16. Below API 14, or when reflection throws, the fields not set stay 0, so
     * getNavigationBarSize sees no gap in them and reports no bar.
     */
    public static Point getRealScreenSize(Context context) {
        final WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point size = new Point();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                size.x = (Integer) Display.class.getMethod("getRawWidth")
                        .invoke(display);
                size.y = (Integer) Display.class.getMethod("getRawHeight")
                        .invoke(display);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

        return size;
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel; 16 dp at density
     * 1.5 gives 24 + 0.5 = 24.5, cast to 24.
     */
    @Override
    public int DPinPixels(int DP) {

        return (int) ((DP * getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Saves a non-null path under "path" in the "settings" store, the key
     * CollectDeviceFeedbackData reads, and clears StaticListener.detectfehler; a null path only
     * logs an error and changes nothing.
     */
    public void PfadSpeichern(String parentpath) {
        if (parentpath != null) {
            // Pfad im SharedPreferences speichern
            SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("path", parentpath);
            editor.apply();
            Log.i(TAG, "Saved Path: " + parentpath + " to SharedPrefernces settings");
            StaticListener.detectfehler = false;
        } else {
            Log.e(TAG, "Fehler: parentpath == null");
        }
    }

    public int getNavigationBarHeight() {
        return getNavigationBarSize(this);
    }

    /**
     * Width is checked first: a gap in x means the bar sits at the side and its width is returned,
     * otherwise a gap in y gives its height. Real 1080x1920 against usable 1080x1794 returns 126,
     * and in landscape 1920x1080 against 1794x1080 also returns 126.
     */
    public int getNavigationBarSize(Context context) {
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // navigation bar at the right
        if (appUsableSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y).x;
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y).y;
        }
        // navigation bar is not present
        return 0;
    }

    /**
     * The permission is checked directly rather than through resultCode; if it is still denied the
     * prompt stays visible so the user can try again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        //check if received result code
        //  is equal our requested code for draw permission
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (Settings.canDrawOverlays(this)) {
                TextView t = (TextView) findViewById(R.id.tpermissiongranted);
                t.setVisibility(View.VISIBLE);
                t = (TextView) findViewById(R.id.tpermission);
                t.setVisibility(View.GONE);
                Button b = (Button) findViewById(R.id.bfloatingpermission);
                b.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * No item is handled here, so every selection falls through to BaseActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends a screen view each time the activity comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
