/*
 * Tests the screen that chooses which options the floating button menu offers. The screen is
 * opened from its entry in the settings list. Each option button shows its state by colour: the
 * primary colour when on, grey when off. The option preferences and "settings_float_direct" are
 * kept in step: direct turns on when no option is left, and off again once one is chosen.
 */
package de.zennedex.screenittrial.activites;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.widget.ListView;

import com.github.clans.fab.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.zennedex.screenittrial.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatKonfigurationsbildschirmTest {

    /**
     * The four option buttons. After direct is chosen, every one of them must be grey.
     */
    private static final int[] OPTIONS = {R.id.fab_screennormal, R.id.fab_freeselection, R.id.fab_screenNoSta, R.id.fab_cleanstatusbar};

    /** Opens the screen from its entry in the settings. */
    private static FloatKonfigurationsbildschirm open() {
        // The screen is opened as a user would reach it, by tapping the settings entry and
        // building the activity that the settings screen started.
        ListView settings = SettingsbildschirmTest.open();
        SettingsbildschirmTest.tap(settings, "Floating menu buttons");
        Intent intent = shadowOf((android.app.Activity) settings.getContext()).getNextStartedActivity();
        return Robolectric.buildActivity(FloatKonfigurationsbildschirm.class, intent).setup().get();
    }

    private static int colour(FloatKonfigurationsbildschirm screen, int id) {
        // getColorNormal gives the button's resting colour, which the tests compare with the on
        // and off colours.
        return ((FloatingActionButton) screen.findViewById(id)).getColorNormal();
    }

    @Test
    public void headButtonsToggleTheirOptionAndAllOffSelectsDirect() {
        FloatKonfigurationsbildschirm screen = open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        int on = ContextCompat.getColor(screen, R.color.primary_screenit);
        int off = ContextCompat.getColor(screen, R.color.grey_screenit);
        // By default the normal screenshot is on and the clean status bar option is off.
        assertEquals(on, colour(screen, R.id.fab_screennormal));
        assertEquals(off, colour(screen, R.id.fab_cleanstatusbar));

        // Switches off the three options that start on. Direct stays false before each click, so
        // it only turns true after the third option goes off (checked below).
        for (int id : new int[]{R.id.fab_screennormal, R.id.fab_freeselection, R.id.fab_screenNoSta}) {
            assertFalse(prefs.getBoolean("settings_float_direct", false));
            screen.findViewById(id).performClick();
            assertEquals(off, colour(screen, id));
        }
        assertFalse(prefs.getBoolean("settings_float_screenNoSta", true));
        assertTrue(prefs.getBoolean("settings_float_direct", false));

        // Choosing any option again clears direct.
        screen.findViewById(R.id.fab_cleanstatusbar).performClick();
        assertEquals(on, colour(screen, R.id.fab_cleanstatusbar));
        assertTrue(prefs.getBoolean("settings_float_cleanstatusbar", false));
        assertFalse(prefs.getBoolean("settings_float_direct", true));
    }

    @Test
    public void directTurnsAllOffAndExplainsItOnce() {
        FloatKonfigurationsbildschirm screen = open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        // The clean status bar is switched on first, so direct has an option to turn off.
        screen.findViewById(R.id.fab_cleanstatusbar).performClick();

        screen.findViewById(R.id.ib_direct).performClick();
        for (int id : OPTIONS) {
            assertEquals(ContextCompat.getColor(screen, R.color.grey_screenit), colour(screen, id));
        }
        // Both reads default to true, so the test passes only if false was actually stored for
        // each option.
        assertFalse(prefs.getBoolean("settings_float_cleanstatusbar", true) || prefs.getBoolean("settings_float_screennormal", true));
        assertTrue(prefs.getBoolean("settings_float_direct", false));
        // The first direct choice explains itself in a dialog. Confirming it stores that the
        // explanation was shown.
        SettingsbildschirmTest.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("settings_float_clearalldialog", true));

        // Clearing the latest dialog means a null below proves the second direct click opened no
        // dialog.
        ShadowDialog.reset();
        screen.findViewById(R.id.ib_direct).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
