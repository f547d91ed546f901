/*
 * Runs a started service that watches the external MediaStore images table through a content
 * observer whose callbacks run on a dedicated HandlerThread. Launch takes an image name and folder
 * and copies the file into the storage folder through SaveImageToEditedFolder, SaveImageToPath and
 * SaveFile. It then uses preference switches and the shared Menubildschirm.DisplayedServiceActive
 * flag to open the editor activity, show a system-alert popup, post a picture notification, or
 * pair popup and notification. onStartCommand loads the three SharedPreferences fields the other
 * methods read, so it must run before them, and a repeated start replaces the observer and its
 * thread. The static ComboServiceActive and DisplayedServiceActive flags are shared with other
 * components and cleared in onDestroy, the latter only while the floating capture service is off.
 */
package de.zennedex.screenittrial.contentobserver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.StaticContent.StaticListener;
import de.zennedex.screenittrial.activites.Launcherbildschirm;
import de.zennedex.screenittrial.activites.Menubildschirm;
import de.zennedex.screenittrial.activites.Settingsbildschirm;
import de.zennedex.screenittrial.activites.SettingsbildschirmApi21;
import de.zennedex.screenittrial.eventbus.MessageEvent;
import de.zennedex.screenittrial.mediaprojection.CaptureScreen;
import de.zennedex.screenittrial.notificationreceiver.DeleteImage;
import de.zennedex.screenittrial.notificationreceiver.OpenImage;
import de.zennedex.screenittrial.notificationreceiver.ShareImage;
import de.zennedex.screenittrial.notificationreceiver.StopService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

public class ContentModificationService extends Service {

    /**
     * Private "settings" file: holds the storage folder (ablageverzeichnis), the path handed to
     * the observer and the service-notification switch; assigned in onStartCommand.
     */
    SharedPreferences settings;
    SharedPreferences status;
    /**
     * Default preferences with the user's settings_* switches read by Launch and the notification
     * methods; null until onStartCommand runs.
     */
    SharedPreferences standardprefs;
    /**
     * Current observer; replaced on every start and unregistered both on a repeated start and in
     * onDestroy.
     */
    ContentObserver screenshotobserver;
    /**
     * Background looper thread the observer's handler runs on; quit together with the observer.
     */
    HandlerThread ht;

    public static final String TAG = ContentModificationService.class.getSimpleName();

    public static boolean ComboServiceActive = false; //Indikator, ob ContentModService beendet wurde

    /**
     * Last popup shown, kept so Launch can dismiss it before a newer screenshot opens another.
     */
    AppCompatDialog popupdialog;

    /**
     * Fixed notification IDs: posting again with the same ID replaces the earlier notification
     * instead of adding one.
     */
    public static int SILENT_NOTIFICATION_ID = 62309;
    public static int SERVICE_NOTIFICATION_ID = 30293;
    public static int INFINITE_NOTIFICATION_ID = 56389;

    /**
     * Kopiert den Screenshot in den Ablageordner (benutzerdefiniert oder "Screenit-Images")
     * und gibt die neue Datei zurück.
     */

    private File SaveImageToEditedFolder(String Imagename,String Path){
        // The source is Path plus "/" plus Imagename. The target folder is ablageverzeichnis from
        // the settings file, falling back to <external storage>/Screenit-Images, and is created if
        // missing. Example: Imagename a.png, Path /x/Screenshots and no saved folder give
        // <external storage>/Screenit-Images/a.png. The target File is returned whether or not the
        // copy happened, since the copy's result is only logged.
        File CurrentImageFileName = new File(Path+"/"+Imagename); // Beschreibt Dateiname und Pfad des Screenshots
        File newdirectory = new File( Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator + "Screenit-Images");
        String newpath = newdirectory.getPath();
        File newdir = new File(newpath);
        // The default folder is created even when a custom folder is configured.
        newdir.mkdirs();
        String ablage;

        //Speichert letzten generellen screen.-Ordner
        ablage = settings.getString("ablageverzeichnis", newpath);
        new File(ablage).mkdirs();

        // Schreibt Objekt mit neuem Pfad und neuem Dateinamen
        File CopyTo = new File(ablage,CurrentImageFileName.getName());

        // Kopiert nun das Bild
        Uri CopiedImage = SaveImageToPath(CurrentImageFileName,CopyTo);
        Log.i(TAG," File Copied!: " + CopiedImage);
        return CopyTo;
    }

    /**
     * Copies the image, then picks one reaction. With DisplayedServiceActive set, silent mode
     * gives an optional popup plus the picture notification; otherwise the popup if enabled, else
     * the editor. Without it, settings_combo_alwaysOn_directopen opens the editor first, silent
     * mode behaves as above, and otherwise the popup if enabled, else the notification. Every
     * switch read here defaults to false.
     */
    public void Launch(String Imagename, String path){

        File CopyTo = SaveImageToEditedFolder(Imagename,path);
        // Parent and name of the copy, not of the original; every reaction below refers to the
        // copy.
        String fullpath = CopyTo.getParent(); // Wird später verwendet
        String fullname = CopyTo.getName();
        Log.i(TAG, "Launch Method called!");


        if (Menubildschirm.DisplayedServiceActive == true ) { // Wenn Service aktiviert ist
            if (standardprefs.getBoolean("settings_silent",false)) { //Wenn Silentmodus an?
                if (standardprefs.getBoolean("settings_combo_popup", false)){ //Wenn Popup an?
                    File ImageFilePreView = new File(fullpath+"/"+fullname);

                    // A previous popup is closed first, so a new screenshot does not stack a
                    // second popup from this service on top.
                    if (popupdialog != null){
                        popupdialog.dismiss();
                    }
                    PopupDialog(fullname,fullpath,ImageFilePreView);
                }

                // The notification's broadcast intents carry no extras, so the path of the copy is
                // left in StaticListener.fullimagepath before posting.
                File ImageFile = new File(fullpath+"/"+fullname);
                StaticListener.fullimagepath = ImageFile.getAbsolutePath();
                SilentBenachrichtigung(ImageFile);

            } else {

                if (standardprefs.getBoolean("settings_combo_popup", false)){ //Wenn Popup an?
                    File ImageFilePreView = new File(fullpath+"/"+fullname);

                    if (popupdialog != null){
                        popupdialog.dismiss();
                    }
                    PopupDialog(fullname,fullpath,ImageFilePreView);
                } else { // Editor direkt öffnen
                    // NEW_TASK is required to start an activity from a service, and together with
                    // CLEAR_TASK the editor's existing task is cleared first. The editor receives
                    // file name and folder as separate extras.
                    Intent i = new Intent(getBaseContext(), Launcherbildschirm.class);
                    i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra("data", fullname);
                    i.putExtra("directory", fullpath);
                    i.putExtra("removetasks", true);
                    startActivity(i);
                }

            }
        } else { // Wenn Service deaktiviert ist

            // Here direct opening takes precedence over silent mode and the popup.
            if (standardprefs.getBoolean("settings_combo_alwaysOn_directopen",false)) { //Wenn Intent direkt geoeffnet werden soll
                Intent i = new Intent(getBaseContext(), Launcherbildschirm.class);
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("data", fullname);
                i.putExtra("directory", fullpath);
                i.putExtra("removetasks", true);
                startActivity(i);
            } else if (standardprefs.getBoolean("settings_silent", false)){ // Wenn Silentmodus an?
                if (standardprefs.getBoolean("settings_combo_popup", false)){ //Wenn Popup an?
                    File ImageFilePreView = new File(fullpath+"/"+fullname);

                    if (popupdialog != null){
                        popupdialog.dismiss();
                    }
                    PopupDialog(fullname,fullpath,ImageFilePreView);
                }

                File ImageFile = new File(fullpath+"/"+fullname);
                StaticListener.fullimagepath = ImageFile.getAbsolutePath();
                SilentBenachrichtigung(ImageFile);
            } else {
                if (standardprefs.getBoolean("settings_combo_popup", false)){ //Wenn Popup an?
                    File ImageFilePreView = new File(fullpath+"/"+fullname);

                    if (popupdialog != null){
                        popupdialog.dismiss();
                    }
                    PopupDialog(fullname,fullpath,ImageFilePreView);
                } else {
                    // Unlike the branch with the displayed service active, the fallback without
                    // popup is the notification, not the editor.
                    File ImageFile = new File(fullpath+"/"+fullname);
                    StaticListener.fullimagepath = ImageFile.getAbsolutePath();
                    SilentBenachrichtigung(ImageFile);
                }
            }

        }
    }

    /**
     * Builds a dialog from capturescreenservice_popup_dialog with editor, share and gallery
     * buttons plus a cancel button. Each button starts its activity and then dismisses the dialog.
     * The dialog is kept in popupdialog, which the button lambdas read when clicked.
     */
    protected void PopupDialog(String fullname, String fullpath, File ImageFilePreView) {

        LayoutInflater inflater;
        inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = inflater.inflate(R.layout.capturescreenservice_popup_dialog, null);

        // A service carries no activity theme, so the dialog gets CustomTheme through a
        // ContextThemeWrapper.
        AlertDialog.Builder build = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomTheme));
        build.setCancelable(true);
        build.setView(mView);
        build.setNegativeButton(R.string.capturescreenservice_popup_dialog_cancel, (dialog, which) -> dialog.dismiss());

        popupdialog = build.create();
        // TYPE_SYSTEM_ALERT lets the window appear without any activity, which requires the
        // system-alert-window permission; the type is set before show().
        popupdialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        Button OpenImage = (Button) mView.findViewById(R.id.bopeneditor);
        Button DirectShare = (Button) mView.findViewById(R.id.bdirectshare);
        Button OpenGallery = (Button) mView.findViewById(R.id.bopengallery);

        OpenImage.setOnClickListener(v-> {

            Intent i = new Intent(getBaseContext(), Launcherbildschirm.class);
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("data", fullname);
            i.putExtra("directory", fullpath);
            i.putExtra("removetasks", true);
            // Started through the application context with the same flags and extras as in Launch.
            getApplication().startActivity(i);
            popupdialog.dismiss();

        });

        DirectShare.setOnClickListener(v-> {

            Uri imageUri;

            // The authority must match the FileProvider in the manifest. It equals
            // getPackageName()+".provider" used below only while the package name stays
            // de.zennedex.screenittrial.
            imageUri = FileProvider.getUriForFile(ContentModificationService.this,"de.zennedex.screenittrial.provider",ImageFilePreView);

            Log.i(TAG, "Uri: " + imageUri);

            if (imageUri != null ){
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
                shareIntent.setType("image/*");
                Intent chooser = Intent.createChooser(shareIntent, getResources().getText(R.string.weitergabebildschirm_share_text));

                // Start aus dem Service heraus braucht einen neuen Task
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The chooser carries the content Uri of the copied file as EXTRA_STREAM.
                startActivity(chooser);
                popupdialog.dismiss();
            } else {
                Log.e(TAG,"Fehler: Share");
                popupdialog.dismiss();
            }

        });

        OpenGallery.setOnClickListener(v-> {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                intent.setDataAndType(FileProvider.getUriForFile(ContentModificationService.this,getPackageName()+".provider",ImageFilePreView), "image/*");
            } else {
                intent.setDataAndType(Uri.fromFile(ImageFilePreView), "image/*");
            }
            // Lets the viewing app read the content Uri; a start from the service needs a new task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            popupdialog.dismiss();

        });

        popupdialog.show();
    }

    /**
     * Streams the Uri's content into CopyToFile in 1024-byte chunks, then deletes the source and
     * broadcasts a scan request for the source Uri. Any failure, such as an unreadable source or
     * an unwritable target, is only logged; this can leave a partial target with the source still
     * in place.
     */
    protected void SaveFile(Uri ImageFile, File CopyToFile) {

        byte[] buf = new byte[1024];

        try (InputStream in = getContentResolver().openInputStream(ImageFile);
             OutputStream out = new FileOutputStream(CopyToFile)) {

            int len;

            // read returns -1 at end of stream, and each pass writes exactly len bytes; for
            // example, a 2500-byte file is written as 1024, 1024 and 452 bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(Arrays.copyOfRange(buf, 0, Math.max(0, len)));

            }
            // Both streams are closed before the source is deleted; the later close by
            // try-with-resources has no further effect.
            in.close();
            out.close();

            // Löscht die Ursprungsdatei
            File TemporaryFile = new File(ImageFile.getPath());
            TemporaryFile.delete();

            // Sie wird neu eingelesen
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, ImageFile);
            sendBroadcast(scanFileIntent);

            return;

        } catch (Exception e) {
            Log.e(TAG," SaveFile failed!: " + e);
        }
    }

    /**
     * Copies only when the target does not exist yet, then returns the target's file Uri after a
     * second scan broadcast. If the target already exists, nothing is copied or deleted and the
     * source's Uri is returned. Example: a new screenshot whose name matches a file already in the
     * folder leaves both files as they are, and the result points at the source.
     */
    protected Uri SaveImageToPath(File CurrentImageFileName, File CopyToFile) {

        Uri imageUri; // Uri mit finalen Daten

        imageUri = Uri.fromFile(CurrentImageFileName);

        if (CopyToFile.exists() == false) {
            SaveFile(imageUri, CopyToFile);
            imageUri = Uri.fromFile(CopyToFile);

            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,imageUri);
            sendBroadcast(scanFileIntent);
            // imageUri wird am Ende übergeben
        }
        return imageUri;
    }


    /**
     * Posts the persistent service notification. Tapping its body sends the StopService broadcast,
     * and its two actions open Menubildschirm or the settings screen with their parent stacks.
     * Called from onStartCommand only while benachrichtigungaktiv is on and the displayed service
     * flag is set.
     */
    public void ServiceBenachrichtigung(){
        // Display a notification about us starting.  We put an icon in the status bar.
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The notification under INFINITE_NOTIFICATION_ID is removed first so it does not stay
        // beside this one.
        mNM.cancel(INFINITE_NOTIFICATION_ID);

        Intent stoppenintent = new Intent(this,StopService.class);
        Intent goscreenitintent = new Intent(this,Menubildschirm.class);

        PendingIntent settingsPendingIntent;
        // Lollipop and later use SettingsbildschirmApi21; addParentStack adds the parents declared
        // for that activity, so Back from settings leads to them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent settingsIntent = new Intent(this,SettingsbildschirmApi21.class);
            TaskStackBuilder settingsStackBuilder = TaskStackBuilder.create(this);
            settingsStackBuilder.addParentStack(SettingsbildschirmApi21.class);
            settingsStackBuilder.addNextIntent(settingsIntent);
            settingsPendingIntent = settingsStackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent settingsIntent = new Intent(this,Settingsbildschirm.class);
            TaskStackBuilder settingsStackBuilder = TaskStackBuilder.create(this);
            settingsStackBuilder.addParentStack(Settingsbildschirm.class);
            settingsStackBuilder.addNextIntent(settingsIntent);
            settingsPendingIntent = settingsStackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
        }


        // The PendingIntent to launch our activity if the user selects this notification
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(Menubildschirm.class);
        stackBuilder.addNextIntent(goscreenitintent);
        PendingIntent myIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

        // Each broadcast PendingIntent in this class has its own request code (70, 80, 90, 100),
        // and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent abbrechen = PendingIntent.getBroadcast(this, 70,stoppenintent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap icon = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);

        // setOngoing keeps the notification from being swiped away; setAutoCancel removes it when
        // its body is tapped.
        NotificationCompat.Builder servicebuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_notify)
                .setLargeIcon(icon)
                .setContentTitle(getString(R.string.servicenotification_title))
                .setContentText(getString(R.string.servicenotification_text))
                .setContentIntent(abbrechen)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .addAction(R.mipmap.ic_open_in_new_white_24dp, getString(R.string.servicenotification_openscreenit),myIntent)
                .addAction(R.mipmap.ic_settings_white_24dp, getString(R.string.servicenotification_opensettings),settingsPendingIntent);

        // With the icon switch off, the priority drops to PRIORITY_MIN, which on the Android
        // versions using notification priorities shows no status bar icon.
        if (!standardprefs.getBoolean("settings_notification_icon",true)) {
            Log.i(TAG,"No - Icon");
            servicebuilder.setPriority(Notification.PRIORITY_MIN);
        }

        mNM.notify(SERVICE_NOTIFICATION_ID, servicebuilder.build());

    }

    public void ShowNotSetupToast() {
        Toast.makeText(this,R.string.contentmodificationservice_notsetup, Toast.LENGTH_LONG).show();
    }

    public void ShowInSetupToast(){
        Toast.makeText(this,R.string.contentmodificationservice_insetup, Toast.LENGTH_LONG).show();
    }

    public void ShowPermissionToast(){
        Toast.makeText(this,R.string.contentmodificationservice_permission, Toast.LENGTH_LONG).show();
    }


    /**
     * Posts the screenshot as a big-picture notification whose tap, share and delete actions are
     * broadcasts to OpenImage, ShareImage and DeleteImage. If the file cannot be decoded yet, the
     * notification is posted without the picture and a background thread fills it in later.
     */
    public void SilentBenachrichtigung(File CurrentImageFileName){

        // Display a notification about us starting.  We put an icon in the status bar.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        Intent loeschenintent = new Intent(this,DeleteImage.class);

        Intent oeffnenintent = new Intent(this,OpenImage.class);
        Intent weitergabeintent = new Intent(this,ShareImage.class);

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent loeschen = PendingIntent.getBroadcast(this,100, loeschenintent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent share = PendingIntent.getBroadcast(this,90,weitergabeintent,PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent launch = PendingIntent.getBroadcast(this,80,oeffnenintent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap smallicon = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
        // decodeFile returns null while the file is unreadable or incomplete; that case is handled
        // after posting.
        Bitmap largeicon = BitmapFactory.decodeFile(CurrentImageFileName.getAbsolutePath());

        NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle();
        s.setSummaryText(getString(R.string.silentnotification_text));
        s.bigPicture(largeicon);
        s.bigLargeIcon(smallicon);
        mBuilder.setSmallIcon(R.mipmap.ic_image_white_48dp)
                .setLargeIcon(largeicon)
                .setContentTitle(getString(R.string.silentnotification_title))
                .setContentText(getString(R.string.silentnotification_text))
                .setStyle(s)
                .setContentIntent(launch)
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(false)
                .addAction(R.mipmap.ic_share_white_24dp, getString(R.string.silentnotification_shareimage), share)
                .addAction(R.mipmap.ic_delete_white_24dp, getString(R.string.silentnotification_deleteimage),loeschen);

        // Vibration is configured only when heads-up is enabled, and the switch that enables it
        // depends on the displayed service flag: settings_silent_headsUp, default on, when it is
        // set.
        if (Menubildschirm.DisplayedServiceActive)
        {
            if (standardprefs.getBoolean("settings_silent_headsUp", true))
            {
                try {
                    // The default vibration needs both settings_vibrate and
                    // settings_notifications_headsUp_vibration (each default on); otherwise an
                    // empty pattern is set.
                    if (standardprefs.getBoolean("settings_vibrate", true) && standardprefs.getBoolean("settings_notifications_headsUp_vibration",true))
                    {
                        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE); // Legt Vibration mit fest
                    } else {
                        mBuilder.setVibrate(new long[0]);
                    }
                } catch(Exception e){
                    Log.e(TAG, "No HeadsUp without Vibration + e");
                }

            }
        }
        else
        {
            // Without it, settings_combo_alwaysOn_headsUp decides, default false.
            if (standardprefs.getBoolean("settings_combo_alwaysOn_headsUp", false))
            {
                try {
                    if (standardprefs.getBoolean("settings_vibrate", true) && standardprefs.getBoolean("settings_notifications_headsUp_vibration",true))
                    {
                        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE); // Legt Vibration mit fest
                    } else {
                        mBuilder.setVibrate(new long[0]);
                    }
                } catch(Exception e){
                    Log.e(TAG, "No HeadsUp without Vibration + e");
                }

            }
        }

        // Posted at once, even without the picture.
        mNotificationManager.notify(SILENT_NOTIFICATION_ID, mBuilder.build());

        if (largeicon == null){
            SilentBenachrichtigungImageLoadWorkaroundThread(CurrentImageFileName, mNotificationManager, mBuilder);
        }
    }

    /**
     * Decodes the file up to 5000 times in total (one attempt, then i = 1 to 4999) with no pause
     * between tries. It then reposts the caller's builder under SILENT_NOTIFICATION_ID, so only
     * the large icon changes. If every attempt fails, the notification is reposted with a null
     * large icon.
     */
    public void SilentBenachrichtigungImageLoadWorkaroundThread(File CurrentImageFileName, NotificationManager mNotificationManager, NotificationCompat.Builder mBuilder ){
        // Versucht das Bild wiederholt zu laden, bis es lesbar ist, und aktualisiert dann die Benachrichtigung
        Thread loadingpicture = new Thread(() -> {
            Bitmap picture = BitmapFactory.decodeFile(CurrentImageFileName.getAbsolutePath());
            if (picture == null){
                int i = 1;
                while (picture == null && i < 5000){
                    picture = BitmapFactory.decodeFile(CurrentImageFileName.getAbsolutePath());
                    Log.e(TAG,"Decode Bug! "+ i);
                    i++;
                }
            }
            mBuilder.setLargeIcon(picture);
            mNotificationManager.notify(SILENT_NOTIFICATION_ID, mBuilder.build());
        });
        loadingpicture.start();
    }


    //------------------------------------------------------------------Abgeleitetes
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding returns no interface.
        return null;
    }

    /**
     * Clears ComboServiceActive and, unless the floating capture service is still running, the
     * DisplayedServiceActive flag both services share. It then unregisters the observer and quits
     * its thread, which requires onStartCommand to have run, since ht and screenshotobserver are
     * set there.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ComboServiceActive = false;
        if (!CaptureScreen.FloatServiceActive) {
            Menubildschirm.DisplayedServiceActive = false;
        }
        getContentResolver().unregisterContentObserver(screenshotobserver);
        ht.quit();
        Log.i(TAG,"Combo Service gestoppt!");
        this.stopSelf();
    }

    /**
     * Loads the preference fields, drops an earlier observer when already active, and optionally
     * posts the service notification. It then registers a new observer on a fresh HandlerThread
     * and announces the change on the EventBus. START_STICKY asks the system to recreate the
     * service after it is killed and call this again with a null intent; the intent is not read
     * here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // The service is starting, due to a call to startService()
        settings = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
        status = this.getSharedPreferences("status", Context.MODE_PRIVATE);
        standardprefs = PreferenceManager.getDefaultSharedPreferences(this);


        // A start while running drops the earlier observer and its thread, so only the new one
        // reacts; a failure is logged and ignored.
        if(ComboServiceActive){
            // Skipped on a first start, when screenshotobserver and ht are still null.
            try{
                getContentResolver().unregisterContentObserver(screenshotobserver);
                ht.quit();
            } catch (Exception e){
                Log.e(TAG,"Not able to unregister Observer: " + e);
            }
        }

        Log.i(TAG,"Combo Service gestartet!");

        // Must follow the preference loading above, since ServiceBenachrichtigung reads
        // standardprefs.
        if (settings.getBoolean("benachrichtigungaktiv", true) && Menubildschirm.DisplayedServiceActive)
            ServiceBenachrichtigung();

        // Create and start new Thread for the Observer
        ht = new HandlerThread("content_observer");
        // Observer callbacks run on this background looper, not the main thread; every start
        // creates a new thread, and the earlier one is quit with its observer.
        ht.start();
        // The Handler only ties observer callbacks to the background looper; it handles no
        // messages of its own.
        Handler handler = new Handler(ht.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        // The observer gets the handler, this service and the path from the settings file, which
        // is null when no path is saved.
        screenshotobserver = new MyContentObserver(handler, settings.getString("path",null),this);


        // notifyForDescendants true reports changes to any row under the external images Uri, not
        // only to the table Uri itself.
        getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                screenshotobserver);


        // Set only after registration, so a later start knows there is an observer and thread to
        // drop.
        ComboServiceActive = true;
        // Subscribers on the default EventBus learn that the service state has changed.
        EventBus.getDefault().post(new MessageEvent("SCREEN_IT_SERVICE_UPDATE"));
        return START_STICKY;
    }

}
