/*
 * Lets the user choose which capture options the floating menu offers. Each option is a boolean in
 * the default shared preferences, and its button is drawn in the primary colour when on and grey
 * when off. onCreate connects every button to onClick, shows the no-status/no-navigation button
 * only when a navigation bar is measured, and runs CheckForDirect before SetCurrentStatus.
 * Switching an option off calls CheckForDirect, which sets settings_float_direct once every
 * relevant option is off, and switching one on clears it. The direct button clears all options at
 * once and may show a one-time dialog; the navigation bar size comes from comparing usable and
 * real display sizes.
 */
package de.zennedex.screenittrial.activites;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import de.zennedex.screenittrial.R;

import java.lang.reflect.InvocationTargetException;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FloatKonfigurationsbildschirm extends BaseActivity implements View.OnClickListener{

    private static final String TAG = FloatKonfigurationsbildschirm.class.getSimpleName();

    /**
     * Default preferences file for this activity, which is a different file from the private
     * "settings" file that Gallerybildschirm reads.
     */
    private SharedPreferences standardprefs;

    private FloatingActionMenu fab_screenithead;

    private FloatingActionButton fab_screennormal;
    private FloatingActionButton fab_freeselection;
    private FloatingActionButton fab_screenNoSta; //No StatusBar ScreenShot
    /**
     * Made visible in onCreate only when getNavigationBarHeight is nonzero; otherwise it keeps
     * whatever visibility the layout gives it.
     */
    private FloatingActionButton fab_screenNoStaNoNav; //No StatusBar No Navigationbar ScreenShot
    private FloatingActionButton fab_cleanstatusbar;
    private ImageButton ib_direct;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_floatkonfigurationsbildschirm);

        standardprefs = PreferenceManager.getDefaultSharedPreferences(this);

        fab_screenithead = (FloatingActionMenu) findViewById(R.id.fab_screenithead);
        fab_screennormal = (FloatingActionButton) findViewById(R.id.fab_screennormal);
        fab_freeselection = (FloatingActionButton) findViewById(R.id.fab_freeselection);
        fab_screenNoSta = (FloatingActionButton) findViewById(R.id.fab_screenNoSta);
        fab_screenNoStaNoNav = (FloatingActionButton) findViewById(R.id.fab_screenNoStaNoNav);
        fab_cleanstatusbar = (FloatingActionButton) findViewById(R.id.fab_cleanstatusbar);
        ib_direct = (ImageButton) findViewById(R.id.ib_direct);

        fab_screenithead.setOnClickListener(this);
        fab_screennormal.setOnClickListener(this);
        fab_freeselection.setOnClickListener(this);
        fab_screenNoSta.setOnClickListener(this);
        fab_screenNoStaNoNav.setOnClickListener(this);
        fab_cleanstatusbar.setOnClickListener(this);
        ib_direct.setOnClickListener(this);

        // A height of 0 means the usable and real display sizes match, so there is no navigation
        // bar to leave out of a capture.
        if(getNavigationBarHeight() != 0) {
            fab_screenNoStaNoNav.setVisibility(View.VISIBLE);
        }

        //Check ob Direct ausgewaehlt werden muss
        CheckForDirect();

        // Toggles the menu with animation turned off.
        fab_screenithead.toggle(false);

        // Colours depend only on the five option keys, so running this after CheckForDirect does
        // not change the result; it just reflects the stored values.
        SetCurrentStatus();
    }

    /**
     * Sets settings_float_direct to true only when every listed option reads false, and never sets
     * it back to false itself. The getBoolean defaults are the same as those in SetCurrentStatus
     * and onClick: on a fresh install nothing is stored, so screennormal reads true and the
     * condition fails. When there is no navigation bar, the no-status/no-navigation key is ignored
     * because its button stays hidden, so four options turned off are enough.
     */
    private void CheckForDirect(){
        if(getNavigationBarHeight() != 0) {
            //Direct wird ausgewaehlt, wenn alle anderen Optionen abgewaehlt sind.
            if (standardprefs.getBoolean("settings_float_screennormal", true) == false &&
                    standardprefs.getBoolean("settings_float_screenNoSta",true) == false &&
                    standardprefs.getBoolean("settings_float_screenNoStaNoNav", true) == false &&
                    standardprefs.getBoolean("settings_float_cleanstatusbar", false) == false &&
                    standardprefs.getBoolean("settings_float_freeselection", true) == false){
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so later reads in this activity already see the new value.
                SharedPreferences.Editor editor = standardprefs.edit();
                editor.putBoolean("settings_float_direct", true);
                editor.apply();
            }
        } else {
            if (standardprefs.getBoolean("settings_float_screennormal", true) == false &&
                    standardprefs.getBoolean("settings_float_screenNoSta",true) == false &&
                    standardprefs.getBoolean("settings_float_cleanstatusbar", false) == false &&
                    standardprefs.getBoolean("settings_float_freeselection", true) == false) {
                SharedPreferences.Editor editor = standardprefs.edit();
                editor.putBoolean("settings_float_direct", true);
                editor.apply();
            }
        }
    }

    /**
     * The defaults here must match those in onClick and CheckForDirect. For example,
     * cleanstatusbar defaults to false, so on first run it shows grey and the first click turns it
     * on; a mismatched default would show one state and toggle as the other.
     */
    private void SetCurrentStatus(){
        if(standardprefs.getBoolean("settings_float_screennormal", true) == true){
            ActivateColor(fab_screennormal);
        } else {
            DeactivateColor(fab_screennormal);
        }

        if(standardprefs.getBoolean("settings_float_freeselection", true) == true){
            ActivateColor(fab_freeselection);
        } else {
            DeactivateColor(fab_freeselection);
        }

        if(standardprefs.getBoolean("settings_float_screenNoSta",true) == true){
            ActivateColor(fab_screenNoSta);
        } else {
            DeactivateColor(fab_screenNoSta);
        }

        if(standardprefs.getBoolean("settings_float_screenNoStaNoNav", true) == true){
            ActivateColor(fab_screenNoStaNoNav);
        } else {
            DeactivateColor(fab_screenNoStaNoNav);
        }

        if(standardprefs.getBoolean("settings_float_cleanstatusbar", false) == true){
            ActivateColor(fab_cleanstatusbar);
        } else {
            DeactivateColor(fab_cleanstatusbar);
        }
    }

    /**
     * Grey scheme for an option that is switched off, covering normal, pressed and ripple colours.
     */
    private void DeactivateColor(FloatingActionButton fab){
        //Allgemeine Farbkonfiguration wird wieder zurueckgesetzt
        fab.setColorNormalResId(R.color.grey_screenit);
        fab.setColorPressedResId(R.color.grey_dark_screenit);
        fab.setColorRippleResId(R.color.grey_screenit_alpha);
    }

    /**
     * Primary scheme for an option that is switched on, using the same three colour slots as
     * DeactivateColor.
     */
    private void ActivateColor(FloatingActionButton fab){
        fab.setColorNormalResId(R.color.primary_screenit);
        fab.setColorPressedResId(R.color.primary_dark_screenit);
        fab.setColorRippleResId(R.color.primary_screenit_alpha);
    }

    /**
     * Each option branch reads the stored value, stores its opposite and recolours the button.
     * Switching an option off triggers CheckForDirect. Switching one on clears
     * settings_float_direct in the same edit, so direct is never left set beside an active option.
     */
    @Override
    public void onClick(View v) {
        if (v == fab_screennormal){
            if (standardprefs.getBoolean("settings_float_screennormal", true) == true){
                DeactivateColor(fab_screennormal);
                SharedPreferences.Editor editor = standardprefs.edit();
                editor.putBoolean("settings_float_screennormal", false);
                // The new false value must be applied before CheckForDirect reads the preferences,
                // otherwise the check would still see this option as on.
                editor.apply();
                //Check ob Direct ausgewaehlt werden muss
                CheckForDirect();
            } else {
                ActivateColor(fab_screennormal);
                SharedPreferences.Editor editor = standardprefs.edit();
                editor.putBoolean("settings_float_screennormal", true);
                // Any option being switched on means direct mode no longer applies.
                editor.putBoolean("settings_float_direct", false);
                editor.apply();
            }
        }

        if (v == fab_freeselection){
            if (standardprefs.getBoolean("settings_float_freeselection", true) == true){
                DeactivateColor(fab_freeselection);
                SharedPreferences.Editor editor = standardprefs.edit();
                editor.putBoolean("settings_float_freeselection", false);
                editor.apply();
                //Check ob Direct ausgewaehlt werden muss
                CheckForDirect();
            } else {
                ActivateColor(fab_freeselection);
                SharedPreferences.Editor editor = standardprefs.edit();
                editor.putBoolean("settings_float_freeselection", true);
                editor.putBoolean("settings_float_direct", false);
                editor.apply();
            }
        }

        if (v == fab_screenNoSta){
            if (standardprefs.getBoolean("settings_float_screenNoSta",true) == true){
                DeactivateColor(fab_screenNoSta);
                SharedPreferences.Editor editor = standardprefs.edit();
                editor.putBoolean("settings_float_screenNoSta",false);
                editor.apply();
                //Check ob Direct ausgewaehlt werden muss
                CheckForDirect();
            } else {
                ActivateColor(fab_screenNoSta);
                SharedPreferences.Editor editor = standardprefs.edit();
                editor.putBoolean("settings_float_screenNoSta", true);
                editor.putBoolean("settings_float_direct", false);
                editor.apply();
            }
        }

        if (v == fab_screenNoStaNoNav){
            if (standardprefs.getBoolean("settings_float_screenNoStaNoNav", true) == true){
                DeactivateColor(fab_screenNoStaNoNav);
                SharedPreferences.Editor editor = standardprefs.edit();
                editor.putBoolean("settings_float_screenNoStaNoNav",false);
                editor.apply();
                //Check ob Direct ausgewaehlt werden muss
                CheckForDirect();
            } else {
                ActivateColor(fab_screenNoStaNoNav);
                SharedPreferences.Editor editor = standardprefs.edit();
                editor.putBoolean("settings_float_screenNoStaNoNav",true);
                editor.putBoolean("settings_float_direct", false);
                editor.apply();
            }
        }

        if (v == fab_cleanstatusbar){
            if (standardprefs.getBoolean("settings_float_cleanstatusbar", false) == true){
                DeactivateColor(fab_cleanstatusbar);
                SharedPreferences.Editor editor = standardprefs.edit();
                editor.putBoolean("settings_float_cleanstatusbar",false);
                editor.apply();
                //Check ob Direct ausgewaehlt werden muss
                CheckForDirect();
            } else {
                ActivateColor(fab_cleanstatusbar);
                SharedPreferences.Editor editor = standardprefs.edit();
                editor.putBoolean("settings_float_cleanstatusbar",true);
                editor.putBoolean("settings_float_direct", false);
                editor.apply();
            }
        }

        // Writes all five options as false and direct as true in a single edit. This happens
        // whether or not the navigation bar button is visible.
        if (v == ib_direct){
            DeactivateColor(fab_screennormal);
            DeactivateColor(fab_freeselection);
            DeactivateColor(fab_screenNoSta);
            DeactivateColor(fab_screenNoStaNoNav);
            DeactivateColor(fab_cleanstatusbar);
            SharedPreferences.Editor editor = standardprefs.edit();
            editor.putBoolean("settings_float_screennormal", false);
            editor.putBoolean("settings_float_freeselection", false);
            editor.putBoolean("settings_float_screenNoSta", false);
            editor.putBoolean("settings_float_screenNoStaNoNav", false);
            editor.putBoolean("settings_float_cleanstatusbar", false);
            editor.putBoolean("settings_float_direct",true);
            editor.apply();
            //Pruefen ob Clear Dialog noch angezeigt werden soll
            if (standardprefs.getBoolean("settings_float_clearalldialog", true) == true){
                // Shown only until the user confirms it once; see ClearAllDialog.
                ClearAllDialog();
            }
        }
    }

    /**
     * The dialog can be cancelled. Only the positive button stores settings_float_clearalldialog
     * as false, so cancelling leaves it true and the dialog comes back the next time direct is
     * pressed.
     */
    protected void ClearAllDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomTheme));
        alert.setCancelable(true);
        alert.setTitle(R.string.floatkonfigurationsbildschirm_clearall_dialog_title);
        alert.setMessage(R.string.floatkonfigurationsbildschirm_clearall_dialog_text);
        alert.setPositiveButton(R.string.floatkonfigurationsbildschirm_clearall_dialog_okgotit, (dialog, id) -> {
            dialog.dismiss();
            //Den ClearAllDialog bei Clear ALL nicht mehr anzeigen
            SharedPreferences.Editor editor = standardprefs.edit();
            editor.putBoolean("settings_float_clearalldialog", false);
            editor.apply();
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    public int getNavigationBarHeight() {
        return getNavigationBarSize(this);
    }

    /**
     * Width is checked before height. In portrait, with real size 1080x1920 and usable size
     * 1080x1794, the widths match and 1920 - 1794 = 126 is returned. With a right-side bar in
     * landscape, real 1920x1080 and usable 1794x1080 also give 126.
     */
    public int getNavigationBarSize(Context context) {
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // navigation bar on the right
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
     * Display.getSize gives the area available to the app, which leaves out the navigation bar.
     */
    public static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * On API 17 and up getRealSize gives the full panel size. On API 14 to 16, getRawWidth and
     * getRawHeight are called through reflection. If reflection fails, or the API is older, the
     * point stays 0x0, so getNavigationBarSize finds no smaller usable side and returns 0.
     */
    public static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (IllegalAccessException e) {} catch (InvocationTargetException e) {} catch (NoSuchMethodException e) {}
        }
        return size;
    }
}
