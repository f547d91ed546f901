/*
 * Tests sharing an image into the app. Menubildschirm receives ACTION_SEND and starts
 * Launcherbildschirm with the shared URI as imageUri. Launcherbildschirm then starts the editor
 * for a result with input data and an "output" extra. Shared content is copied into
 * Screenit-Images under external storage with a timestamped name and announced to the media
 * scanner. Files from ScreenAssistScreenshots are copied to Pictures/Screenshots, and other files
 * are edited in place with their output in Screenit-Images.
 */
package de.zennedex.screenittrial.activites;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareIntoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder where copies of shared content and editor outputs are written.
     */
    private final File ablage = new File(Environment.getExternalStorageDirectory(), "Screenit-Images");

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 40×30 bitmap compressed to PNG. Its exact bytes are later compared with the
        // copied file.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private Intent editorOf(String imageUri) {
        Launcherbildschirm launcher = Robolectric.buildActivity(Launcherbildschirm.class,
                new Intent().putExtra("imageUri", imageUri).putExtra("removetasks", false)).setup().get();
        // The editor is started for a result, so the intent comes from
        // getNextStartedActivityForResult rather than getNextStartedActivity.
        return shadowOf(launcher).getNextStartedActivityForResult().intent;
    }

    @Test
    public void sharedImageIsCopiedIntoTheAppFolderAndOpenedInTheEditor() throws Exception {
        byte[] image = png();
        Uri shared = Uri.parse("content://com.example.files/shared/picture.png");
        // The content resolver returns these bytes when the shared URI is opened. A
        // ByteArrayInputStream can be read only once.
        shadowOf(app.getContentResolver()).registerInputStream(shared, new ByteArrayInputStream(image));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared);
        Menubildschirm menu = Robolectric.buildActivity(Menubildschirm.class, send).setup().get();

        Intent launcher = null;
        // Drains every activity the menu started and keeps the last Launcherbildschirm intent
        // among them.
        for (Intent i; (i = shadowOf(menu).getNextStartedActivity()) != null; ) {
            if (Launcherbildschirm.class.getName().equals(i.getComponent().getClassName())) launcher = i;
        }
        assertEquals(shared.toString(), launcher.getStringExtra("imageUri"));
        assertTrue(app.getSharedPreferences("trial", 0).contains("showAds")); // Trial() ran

        Intent editor = editorOf(launcher.getStringExtra("imageUri"));
        File[] copies = ablage.listFiles();
        assertEquals(1, copies.length);
        // The name is "Image_", a four-digit year, five two-digit fields joined by hyphens, and
        // ".png".
        assertTrue(copies[0].getName().matches("Image_\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.png"));
        assertArrayEquals(image, Files.readAllBytes(copies[0].toPath()));
        // The editor reads the copy and writes its result back to that same copy.
        assertEquals(Uri.fromFile(copies[0]), editor.getData());
        assertEquals(Uri.fromFile(copies[0]), editor.getParcelableExtra("output"));
        // The first broadcast is the media scan of the new copy.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(copies[0]), scan.getData());
    }

    @Test
    public void screenAssistImagesAreCopiedToScreenshotsAndOtherFilesAreEditedInPlace() throws Exception {
        File assist = new File(Environment.getExternalStorageDirectory(), "ScreenAssistScreenshots/a.png");
        File download = new File(Environment.getExternalStorageDirectory(), "Download/b.png");
        for (File f : new File[]{assist, download}) {
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(png());
            }
        }

        Intent editor = editorOf(Uri.fromFile(assist).toString());
        // An image from ScreenAssistScreenshots is copied into Pictures/Screenshots under a
        // "Screenshot_" name. The editor opens that copy and writes to a file of the same name in
        // Screenit-Images.
        File screenshots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        File copy = screenshots.listFiles()[0];
        assertTrue(copy.getName().startsWith("Screenshot_"));
        assertArrayEquals(Files.readAllBytes(assist.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(Uri.fromFile(copy), editor.getData());
        assertEquals(Uri.fromFile(new File(ablage, copy.getName())), editor.getParcelableExtra("output"));

        // A file from Download is opened where it lies, and only its output goes to
        // Screenit-Images under the original name b.png.
        editor = editorOf(Uri.fromFile(download).toString());
        assertEquals(Uri.fromFile(download), editor.getData());
        assertEquals(Uri.fromFile(new File(ablage, "b.png")), editor.getParcelableExtra("output"));
        // Only one broadcast is sent across both editor runs, so the in-place edit of the download
        // sends none.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }
}
