/*
 * Tests the gallery screen against real files on the shadow external storage. The first test
 * points the gallery at a folder through the "ablageverzeichnis" setting. It then checks the
 * newest-first grid, the one-time tip, opening a picture in the editor screen, and the long-press
 * delete with its broadcast and snackbar. The second test shows that without the storage
 * permission the grid stays empty and the tip flag is not used up.
 */
package de.zennedex.screenittrial.activites;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.gridview.GridItem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GallerybildschirmTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Files of the folder, each modified at the given second. */
    private void files(File dir, String... names) throws Exception {
        // Each name becomes an empty file whose modification time is one second later than the one
        // before. With old, mid and new, the times are 1000, 2000 and 3000 ms, so the last name is
        // the newest.
        dir.mkdirs();
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            new FileOutputStream(file).close();
            file.setLastModified(1000L * (i + 1));
        }
    }

    private String titles(GridView grid) {
        StringBuilder titles = new StringBuilder();
        // Titles are joined by single spaces, and trim removes the last space, which gives strings
        // like "new.png mid.png old.png".
        for (int i = 0; i < grid.getCount(); i++) titles.append(((GridItem) grid.getItemAtPosition(i)).getTitle()).append(' ');
        return titles.toString().trim();
    }

    /**
     * Depth-first search for a TextView with exactly this text. It ignores visibility, so a hidden
     * view with the text still counts.
     */
    private boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void galleryListsTheFolderNewestFirstOpensAndDeletes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "MyShots");
        files(dir, "old.png", "mid.png", "new.png");
        // commit writes at once, so the gallery reads the folder on creation.
        app.getSharedPreferences("settings", 0).edit().putString("ablageverzeichnis", dir.getPath()).commit();
        Gallerybildschirm gallery = Robolectric.buildActivity(Gallerybildschirm.class).setup().get();
        GridView grid = gallery.findViewById(R.id.gvimages);
        // Newest first: new.png (3000 ms), then mid.png (2000 ms), then old.png (1000 ms).
        assertEquals("new.png mid.png old.png", titles(grid));
        assertEquals("MyShots", gallery.getSupportActionBar().getTitle());

        // Moving the clock forward one second lets the delayed tip appear. Its first-run flag is
        // then stored false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shows(gallery.getWindow().getDecorView().getRootView(), gallery.getString(R.string.gallerybildschirm_tooltips_openordelete)));
        assertFalse(app.getSharedPreferences("settings", 0).getBoolean("ersterstart_update_88_gallery", true));

        // Position 0 is new.png. The editor screen gets the file name, the folder and removetasks
        // false.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent editor = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Launcherbildschirm.class.getName(), editor.getComponent().getClassName());
        assertEquals("new.png", editor.getStringExtra("data"));
        assertEquals(dir.getPath(), editor.getStringExtra("directory"));
        assertFalse(editor.getBooleanExtra("removetasks", true));

        // The long-click listener is called directly for position 1, which is mid.png, and the
        // confirmation dialog's positive button is then pressed.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The grid drops the item as soon as the main looper has run, before the file is gone.
        assertEquals("new.png old.png", titles(grid));
        // Waits up to 5 seconds of real time (50 rounds of 100 ms), idling the main looper each
        // round, until the first broadcast has been sent.
        for (int i = 0; i < 50 && shadowOf(app).getBroadcastIntents().isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(new File(dir, "mid.png").exists());
        // The broadcast carries the file URI of the deleted picture.
        assertEquals(Uri.fromFile(new File(dir, "mid.png")), shadowOf(app).getBroadcastIntents().get(0).getData());
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation appears as a snackbar inside the grid's layout, which needs one more
        // idle pass to show.
        assertTrue(shows(gallery.findViewById(R.id.clgridmenu), gallery.getString(R.string.gallerybildschirm_snb_deleted)));
    }

    @Test
    public void withoutStoragePermissionTheGridStaysEmptyAndTheTipWaits() throws Exception {
        // The default "Screenit-Images" folder holds a file, so an empty grid comes from the
        // missing permission and not from an empty folder.
        files(new File(Environment.getExternalStorageDirectory(), "Screenit-Images"), "a.png");
        Gallerybildschirm gallery = Robolectric.buildActivity(Gallerybildschirm.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, ((GridView) gallery.findViewById(R.id.gvimages)).getCount());
        // Read with a default of true, this shows the tip flag was never stored.
        assertTrue(app.getSharedPreferences("settings", 0).getBoolean("ersterstart_update_88_gallery", true));
    }
}
