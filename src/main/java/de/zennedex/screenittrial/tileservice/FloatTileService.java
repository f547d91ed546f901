/*
 * A Quick Settings tile that, when tapped, starts the floating screenshot service, the
 * content-observer service, or both, depending on saved preferences. onClick first reloads three
 * preference stores and rejects the tap if neither mode is enabled. It then requires storage write
 * permission and checks the static flag Menubildschirm.DisplayedServiceActive, which it shares
 * with the rest of the app, so a second tap while running only shows a toast. A successful start
 * sets that flag, increments the "capturestarts" counter and posts an EventBus update. Except in
 * the no-mode case, it ends by broadcasting a request to close system dialogs.
 */
package de.zennedex.screenittrial.tileservice;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.quicksettings.TileService;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.activites.DrawOverlaybildschirm;
import de.zennedex.screenittrial.activites.Menubildschirm;
import de.zennedex.screenittrial.activites.Shortcutbildschirm;
import de.zennedex.screenittrial.contentobserver.ContentModificationService;
import de.zennedex.screenittrial.eventbus.MessageEvent;
import de.zennedex.screenittrial.mediaprojection.CaptureScreen;

import org.greenrobot.eventbus.EventBus;

@TargetApi(android.os.Build.VERSION_CODES.N)
public class  FloatTileService extends TileService {


    public static final String TAG = Shortcutbildschirm.class.getSimpleName();
    /**
     * These three stores are assigned only inside onClick, so they are null until the first tap.
     */
    SharedPreferences status;
    SharedPreferences settings;
    SharedPreferences standardprefs;


    /*
    Holt sich die Overlayerlaubnis
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void OverlayHolen() {
        if (!Settings.canDrawOverlays(this)) {
            Intent i = new Intent(this, DrawOverlaybildschirm.class);
            // The intent is started from a service context rather than an activity, so it needs
            // NEW_TASK to open a new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    @Override
    public void onClick() {
        super.onClick();


        // Preferences are reloaded on every click, so setting changes made in the app apply to the
        // next tap.
        status = getSharedPreferences("status", MODE_PRIVATE);
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        standardprefs = PreferenceManager.getDefaultSharedPreferences(this);

        // From 5.0 on, the tap is rejected only when both modes are off. With the defaults
        // (screenitFloat true, contentobserver false), a fresh install passes. This branch returns
        // without closing system dialogs.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !settings.getBoolean("screenitFloat",true) && !standardprefs.getBoolean("settings_contentobserver", false)) {
            // Devices with 5.0 and above

            Toast.makeText(this, getString(R.string.shortcutbildschirm_noscreenshotmode),
                    Toast.LENGTH_LONG).show();


        } else {


            // Both services need storage write access, so nothing starts without it.
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            //Wenn keine erlaubnis dann meldung
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

                //Wenn er nicht active ist
                if (!Menubildschirm.DisplayedServiceActive) {


                    //Ab 5.0
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        //Ab 6.0
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


                            // Services start only once overlays are allowed. Otherwise
                            // OverlayHolen opens the permission screen, the flag and counter stay
                            // unchanged, but the update event is still posted below.
                            if (Settings.canDrawOverlays(this)) {
                                // Each mode starts independently, so both services can run
                                // together. At least one is enabled here, because the check above
                                // already rejected the case where neither is.
                                if(settings.getBoolean("screenitFloat",true)) {
                                    ComponentName comp = new ComponentName(this, CaptureScreen.class); //Startet halt den View
                                    startService(new Intent().setComponent(comp));
                                }
                                if(standardprefs.getBoolean("settings_contentobserver", false)) {
                                    ComponentName comp = new ComponentName(this, ContentModificationService.class);
                                    startService(new Intent().setComponent(comp));
                                }
                                // Other screens read this flag to tell whether a capture session
                                // is already running.
                                Menubildschirm.DisplayedServiceActive = true;
                                ///////Capturestarts messen
                                int captures = settings.getInt("capturestarts", 0);
                                // The counter is read, incremented and written back, for example 4
                                // becomes 5. apply() queues the write asynchronously instead of
                                // blocking the tile.
                                SharedPreferences.Editor settingsedit = settings.edit();
                                settingsedit.putInt("capturestarts", (captures + 1));
                                settingsedit.apply();
                            } else {
                                OverlayHolen();

                            }
                        } else {

                            // Settings.canDrawOverlays exists only from API 23, so on 5.x the same
                            // starts happen without that check.
                            if(settings.getBoolean("screenitFloat",true)) {
                                ComponentName comp = new ComponentName(this, CaptureScreen.class); //Startet halt den View
                                startService(new Intent().setComponent(comp));
                            }
                            if(standardprefs.getBoolean("settings_contentobserver", false)) {
                                ComponentName comp = new ComponentName(this, ContentModificationService.class);
                                startService(new Intent().setComponent(comp));
                            }
                            Menubildschirm.DisplayedServiceActive = true;
                            ///////Capturestarts messen
                            int captures = settings.getInt("capturestarts", 0);
                            SharedPreferences.Editor settingsedit = settings.edit();
                            settingsedit.putInt("capturestarts", (captures + 1));
                            settingsedit.apply();

                        }

                    } else {
                        // Below 5.0, only the content observer is started, whatever either
                        // preference says.
                        ComponentName comp = new ComponentName(this, ContentModificationService.class);
                        startService(new Intent().setComponent(comp));
                        Menubildschirm.DisplayedServiceActive = true;
                        ///////Capturestarts messen
                        int captures = settings.getInt("capturestarts", 0);
                        SharedPreferences.Editor settingsedit = settings.edit();
                        settingsedit.putInt("capturestarts", (captures + 1));
                        settingsedit.apply();
                    }


                    //Event feuern
                    EventBus.getDefault().post(new MessageEvent("SCREEN_IT_SERVICE_UPDATE"));

                } else {
                    // The flag is already set, so nothing is restarted and the counter is not
                    // incremented.
                    Toast.makeText(this, getString(R.string.shortcutbildschirm_already_running),
                            Toast.LENGTH_LONG).show();
                }

            } else {
                // A missing permission only gives a short toast; no permission request is made
                // from the tile.
                Toast.makeText(this, getString(R.string.shortcutbildschirm_no_permission),
                        Toast.LENGTH_SHORT).show();
            }
            // This runs after a start, the already-running toast or the permission toast, and asks
            // open system dialogs to close.
            this.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }


    }
}
