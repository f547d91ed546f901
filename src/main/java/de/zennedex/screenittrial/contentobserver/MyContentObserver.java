package de.zennedex.screenittrial.contentobserver;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import de.zennedex.screenittrial.StaticContent.StaticListener;

import java.io.File;
import java.net.URLConnection;

/**
 * Beobachtet die Bilder des MediaStore. Bei einer Aenderung wird das neueste Bild im
 * Screenshot-Ordner (path) gesucht; ein neues, noch nicht behandeltes Bild, das nicht von der App
 * selbst stammt, geht an den Service. Die Aufrufe am Service laufen auf dem Main-Thread.
 */
public class MyContentObserver extends ContentObserver {

    public static final String TAG = MyContentObserver.class.getSimpleName();

    private final String path;
    private final ContentModificationService service;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Aenderungszeit des zuletzt behandelten Bildes; zu Beginn die des neuesten schon vorhandenen.
    // Nur neuere Bilder zaehlen, auch wenn das behandelte schon verschoben wurde.
    private long lastimagetime;

    public MyContentObserver(Handler handler, String path, ContentModificationService service) {
        super(handler);
        this.path = path;
        this.service = service;
        File newest = NewestImage();
        lastimagetime = (newest != null) ? newest.lastModified() : 0;
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Log.i(TAG, "MediaStore changed: " + uri);

        if (path == null) {
            mainHandler.post(service::ShowNotSetupToast);
            return;
        }

        if (ContextCompat.checkSelfPermission(service, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mainHandler.post(service::ShowPermissionToast);
            return;
        }

        File newest = NewestImage();
        if (newest == null) {
            return;
        }
        final String name = newest.getName();

        // Jedes Bild nur einmal, und keine Dateien der App selbst
        if (newest.lastModified() <= lastimagetime || name.equals(StaticListener.lastFileinEditor)
                || name.equals(StaticListener.lastShareandSaveimage) || name.equals(StaticListener.lastmediaprojectionimage)) {
            return;
        }
        lastimagetime = newest.lastModified();
        StaticListener.lastobserverimagetime = System.currentTimeMillis();
        Log.i(TAG, "New Screenshot: " + newest.getAbsolutePath());

        mainHandler.post(() -> {
            if (StaticListener.insetup) {
                service.ShowInSetupToast();
            } else {
                service.Launch(name, path);
            }
        });
    }

    /**
     * Die zuletzt geaenderte Bilddatei im Screenshot-Ordner, oder null.
     */
    private File NewestImage() {
        if (path == null) {
            return null;
        }
        File[] files = new File(path).listFiles();
        File newest = null;
        if (files != null) {
            for (File f : files) {
                String mime = URLConnection.guessContentTypeFromName(f.getName());
                if (f.isFile() && !f.isHidden() && mime != null && mime.startsWith("image/")
                        && (newest == null || f.lastModified() > newest.lastModified())) {
                    newest = f;
                }
            }
        }
        return newest;
    }
}
