/*
 * Tests the screen that passes a screenshot to the image editor and acts on the result. launch()
 * builds the screen with the same extras the menu and gallery send: file name, folder and
 * removetasks. The first test follows the editor's result through to the share screen after the
 * file has been written over. The second test shows that a cancelled edit reopens the menu only
 * when removetasks is true, and finishes the screen either way.
 */
package de.zennedex.screenittrial.activites;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;

import com.adobe.creativesdk.aviary.StandInEditorActivity;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherbildschirmTest {

    /**
     * The app's default screenshot folder on the shadow external storage.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Screenit-Images");

    private File png(String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 40 by 30 PNG is written, so the file decodes as an image and is not just an
            // empty file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private Launcherbildschirm launch(File shot, boolean removetasks) {
        return Robolectric.buildActivity(Launcherbildschirm.class, new Intent()
                .putExtra("data", shot.getName()).putExtra("directory", dir.getPath())
                .putExtra("removetasks", removetasks)).setup().get();
    }

    @Test
    public void editorWritesOverTheFileAndTheResultGoesToTheShareScreen() throws Exception {
        // past the trial with ads on: the interstitial is requested, none loads, the editor opens
        RuntimeEnvironment.getApplication().getSharedPreferences("trial", 0).edit().putBoolean("showAds", true).commit();
        File shot = png("Screenshot_1.png");
        // A fixed old timestamp, so a later one proves the editor wrote to the file.
        shot.setLastModified(1000);
        Launcherbildschirm launcher = launch(shot, false);
        // The interstitial is read through reflection from the private field, to check that
        // loading started because showAds is true.
        Field ad = Launcherbildschirm.class.getDeclaredField("mInterstitialAd");
        ad.setAccessible(true);
        assertTrue(((InterstitialAd) ad.get(launcher)).isLoading());

        // The editor is started for a result, and the input data and the output extra are both the
        // same file URI, so the edit replaces the original.
        Intent editor = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(StandInEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.fromFile(shot), editor.getData());
        assertEquals(Uri.fromFile(shot), editor.getParcelableExtra("output"));

        StandInEditorActivity edit = Robolectric.buildActivity(StandInEditorActivity.class, editor).setup().get();
        ((ViewGroup) ((ViewGroup) edit.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(shot.lastModified() > 1000);
        // The editor's own result intent is passed back to the launcher's result handling.
        shadowOf(launcher).receiveResult(editor, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

        Intent share = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Weitergabebildschirm.class.getName(), share.getComponent().getClassName());
        // The share screen gets the path of the edited file under the "outpath" extra.
        assertEquals(shot.getPath(), share.getStringExtra("outpath"));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void cancelledEditorGoesBackToANewMenuOnlyWithRemovetasks() throws Exception {
        File shot = png("Screenshot_2.png");
        // removetasks true is how a fresh capture opens the screen.
        Launcherbildschirm fromCapture = launch(shot, true);
        Intent editor = shadowOf(fromCapture).getNextStartedActivityForResult().intent;
        shadowOf(fromCapture).receiveResult(editor, Activity.RESULT_CANCELED, null);
        Intent menu = shadowOf(fromCapture).getNextStartedActivity();
        assertEquals(Menubildschirm.class.getName(), menu.getComponent().getClassName());
        // The two flags open the menu in a new task and clear any screens above it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, menu.getFlags());
        assertTrue(fromCapture.isFinishing());

        Launcherbildschirm fromGallery = launch(shot, false);
        editor = shadowOf(fromGallery).getNextStartedActivityForResult().intent;
        // Every start recorded so far is dropped, so the null below shows the cancelled result
        // started nothing new.
        shadowOf(fromGallery).clearNextStartedActivities();
        shadowOf(fromGallery).receiveResult(editor, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(fromGallery).getNextStartedActivity());
        assertTrue(fromGallery.isFinishing());
    }
}
