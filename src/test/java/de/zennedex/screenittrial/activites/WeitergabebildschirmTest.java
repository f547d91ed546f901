package de.zennedex.screenittrial.activites;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import de.zennedex.screenittrial.FileProviderRoots;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeitergabebildschirmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every test writes this same file, and the expected content URI below repeats its path
     * relative to external storage.
     */
    private final File shot = new File(Environment.getExternalStorageDirectory(), "Screenit-Images/Screenshot_1.png");

    /**
     * JUnit runs this before every test, ahead of any activity the test opens.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        FileProviderRoots.forget();
    }

    /**
     * The PNG is written before the activity is built, because the screen reads the file named in
     * "outpath". setup() drives create, start and resume, so the views are ready for clicks.
     */
    private Weitergabebildschirm open() throws Exception {
        // The folder may not exist in fresh emulated storage; mkdirs returns false when it already
        // does, which is ignored.
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // PNG is lossless, so the quality of 100 has no effect on the bytes.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Robolectric.buildActivity(Weitergabebildschirm.class,
                new Intent().putExtra("outpath", shot.getPath())).setup().get();
    }

    /**
     * Checks that a chooser was started and returns the intent it wraps, read from EXTRA_INTENT.
     */
    private Intent shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Confirms the upload dialog and waits for the callback on the main thread. */
    private void upload(Weitergabebildschirm screen, String url) throws Exception {
        // commit() writes synchronously, so the new URL is stored before the click reads it.
        app.getSharedPreferences("settings", 0).edit().putString("imgur_api_url", url).commit();
        screen.bimgur.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls at most 100 rounds of 100 ms real time, about 10 s. It stops as soon as the link
        // layout is visible (success) or any toast has appeared (failure). Each round sleeps so
        // the request can progress off the main thread, then idles the main looper so callbacks
        // posted back to it run.
        for (int i = 0; i < 100 && screen.llimgur.getVisibility() != View.VISIBLE && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Calls the static start(int, File) of ImgurStandInServer from the default package. Port 0
     * lets the system pick a free port, which port() reads back; dir is where the server stores
     * what it receives.
     */
    private Object imgur(File dir) throws Exception {
        return Class.forName("ImgurStandInServer").getMethod("start", int.class, File.class).invoke(null, 0, dir);
    }

    private int port(Object server) throws Exception {
        return (Integer) server.getClass().getMethod("getPort").invoke(server);
    }

    @Test
    public void shareScreenShowsTheImageAndSharesItThroughTheFileProvider() throws Exception {
        Weitergabebildschirm screen = open();
        assertEquals("Saved to " + shot.getPath(), screen.tfilepath.getText().toString());
        // Tapping the thumbnail must reveal the expanded image view.
        screen.ivoutput.performClick();
        assertEquals(View.VISIBLE, screen.ivoutput_expanded.getVisibility());

        // The provider authority, then its "external_files" root, then the path relative to
        // external storage.
        Uri content = Uri.parse("content://de.zennedex.screenittrial.provider/external_files/Screenit-Images/Screenshot_1.png");
        // The share button and the floating share button must both send the same chooser.
        for (View button : new View[]{screen.bshare, screen.fab_outputshare}) {
            button.performClick();
            Intent send = shared(shadowOf(screen).getNextStartedActivity());
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("image/*", send.getType());
            assertEquals(content, send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        screen.bgallery.performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(content, view.getData());
        // Reading the URI through the content resolver must return the file's exact bytes, which
        // proves the provider maps the URI back to the shot.
        assertArrayEquals(Files.readAllBytes(shot.toPath()), screen.getContentResolver().openInputStream(content).readAllBytes());

        // Back must start Menubildschirm and finish this screen.
        screen.onBackPressed();
        assertEquals(Menubildschirm.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void uploadPostsTheImageToImgurAndOffersItsLinks() throws Exception {
        // A fresh temporary folder, so the single file listed below can only be this upload.
        File stored = Files.createTempDirectory("imgur").toFile();
        Object server = imgur(stored);
        try {
            Weitergabebildschirm screen = open();
            upload(screen, "http://127.0.0.1:" + port(server));

            File[] uploads = stored.listFiles();
            assertEquals(1, uploads.length);
            assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(uploads[0].toPath()));
            assertEquals(View.VISIBLE, screen.llimgur.getVisibility());
            // After a successful upload the upload button is hidden in favour of the link layout.
            assertEquals(View.GONE, screen.bimgur.getVisibility());
            // The expected image link is the server's base URL plus the name under which it stored
            // the upload.
            String link = "http://127.0.0.1:" + port(server) + "/" + uploads[0].getName();
            assertEquals(link, screen.etimagelink.getText().toString());
            assertTrue(screen.etdeletelink.getText().toString().matches("https://imgur.com/delete/\\w+"));

            screen.bimagelink.performClick();
            assertEquals(Uri.parse(link), shadowOf(screen).getNextStartedActivity().getData());
            // Copying the delete link must put exactly the field's text on the primary clip.
            screen.bdeletelinkcopy.performClick();
            assertEquals(screen.etdeletelink.getText().toString(), ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE))
                    .getPrimaryClip().getItemAt(0).getText().toString());
            screen.bimagelinkshare.performClick();
            assertEquals(link, shared(shadowOf(screen).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            server.getClass().getMethod("stop").invoke(server);
        }
    }

    @Test
    public void failedUploadShowsTheFailureToastAndTheImgurSettingHidesTheButton() throws Exception {
        // Starting and at once stopping the server yields a port on which nothing listens.
        Object server = imgur(Files.createTempDirectory("imgur").toFile());
        server.getClass().getMethod("stop").invoke(server);
        Weitergabebildschirm screen = open();
        upload(screen, "http://127.0.0.1:" + port(server)); // unreachable: a RetrofitError
        assertEquals(app.getString(de.zennedex.screenittrial.R.string.weitergabebildschirm_nointernet_text), ShadowToast.getTextOfLatestToast());
        // On failure the link layout stays hidden.
        assertEquals(View.GONE, screen.llimgur.getVisibility());

        ShadowToast.reset();
        // With no active network a second attempt must again show exactly one toast; which text it
        // shows is not checked.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        upload(screen, "http://127.0.0.1:" + port(server));
        assertEquals(1, ShadowToast.shownToastCount());

        // With "settings_imgur" true in the default preferences, a newly opened screen hides its
        // upload button.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_imgur", true).commit();
        assertEquals(View.GONE, open().bimgur.getVisibility());
    }
}
