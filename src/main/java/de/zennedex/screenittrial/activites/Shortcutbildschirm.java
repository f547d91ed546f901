/*
 * Launcher activity with no layout that starts the screenshot services when it is opened and then
 * closes itself. onCreate reads three preference stores and stops with a toast when, on Lollipop
 * or newer, neither the floating capture switch nor the content-observer switch is on; otherwise
 * it requires storage write permission. Unless Menubildschirm.DisplayedServiceActive says the
 * services already run, it starts CaptureScreen and/or ContentModificationService depending on the
 * API level, sets that shared flag, increments a start counter and posts a
 * SCREEN_IT_SERVICE_UPDATE event. The event is posted even when the API 23+ branch only asks for
 * overlay permission.
 */
package de.zennedex.screenittrial.activites;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.contentobserver.ContentModificationService;
import de.zennedex.screenittrial.eventbus.MessageEvent;
import de.zennedex.screenittrial.mediaprojection.CaptureScreen;

import org.greenrobot.eventbus.EventBus;

public class Shortcutbildschirm extends BaseActivity {
    public static final String TAG = Shortcutbildschirm.class.getSimpleName();
    /**
     * "settings" holds the float-button switch and the capturestarts counter; the default store
     * holds the content-observer switch.
     */
    SharedPreferences settings, status, standardprefs;

    /**
     * Settings.canDrawOverlays exists only from API 23, hence the annotation; onCreate calls this
     * only from its API 23+ branch. The permission screen opens only while the overlay grant is
     * missing.
     */
    @TargetApi(Build.VERSION_CODES.M) //API 23
    public void OverlayHolen() {
        if (!Settings.canDrawOverlays(this)) {

            startActivity(new Intent(this, DrawOverlaybildschirm.class));

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = getSharedPreferences("status", MODE_PRIVATE);
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        standardprefs = PreferenceManager.getDefaultSharedPreferences(this);

        //Kontrollieren ob überhaupt eine Methode zur Verfügung steht


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !settings.getBoolean("screenitFloat", true) && !standardprefs.getBoolean("settings_contentobserver", false)) {
            //Wenn weder Service für Screenshots noch für Content-Observing an ist

            Toast.makeText(this, getString(R.string.shortcutbildschirm_noscreenshotmode), Toast.LENGTH_LONG).show();

        } else {

            // Nothing starts without WRITE_EXTERNAL_STORAGE; the else branch only shows a toast.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Static flag shared with Menubildschirm; while it is true, a second launch only
                // shows the already-running toast instead of starting the services twice.
                if (!Menubildschirm.DisplayedServiceActive) {

                    //Starten

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // On API 23+ the overlay grant must exist before either service starts.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //API 23

                            // Without the grant nothing starts and the flag stays false, so a
                            // later launch tries again after OverlayHolen has sent the user to the
                            // permission screen.
                            if (Settings.canDrawOverlays(this)) {      //AKA MarshmellowOverlayPermission

                                // screenitFloat defaults to true, so a missing key starts the
                                // floating button; settings_contentobserver defaults to false.
                                if (settings.getBoolean("screenitFloat", true)) {
                                    //Switch ist TRUE -> Float Button soll gestartet werden

                                    Intent startService = new Intent();
                                    startService.setComponent(new ComponentName(this, CaptureScreen.class));
                                    startService(startService);
                                }

                                if (standardprefs.getBoolean("settings_contentobserver", false)) {
                                    Intent startService = new Intent();
                                    startService.setComponent(new ComponentName(this, ContentModificationService.class));
                                    startService(startService);
                                }

                                // The early check in onCreate ensures at least one of the two
                                // switches is on here, so at least one service was started before
                                // the flag is set.
                                Menubildschirm.DisplayedServiceActive = true;

                                //Statistik
                                int capturestarts = settings.getInt("capturestarts", 0);
                                // Read, increment, write: a stored 4 becomes 5, and a missing key
                                // counts from 0 to 1; apply writes asynchronously.
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("capturestarts", capturestarts + 1);
                                editor.apply();

                            } else{
                                OverlayHolen();
                            }

                        } else {//Unter 23

                            // Below API 23 overlays need no runtime grant, so the same two starts
                            // run without the canDrawOverlays check.
                            if (settings.getBoolean("screenitFloat", true)) {
                                //Switch ist TRUE -> Float Button soll gestartet werden

                                Intent startService = new Intent();
                                startService.setComponent(new ComponentName(this, CaptureScreen.class));
                                startService(startService);
                            }

                            if (standardprefs.getBoolean("settings_contentobserver", false)) {
                                Intent startService = new Intent();
                                startService.setComponent(new ComponentName(this, ContentModificationService.class));
                                startService(startService);
                            }

                            Menubildschirm.DisplayedServiceActive = true;

                            //Statistik
                            int capturestarts = settings.getInt("capturestarts", 0);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("capturestarts", capturestarts + 1);
                            editor.apply();
                        }
                    } else {//Unter Lollipop
                        // Before Lollipop the switches are not read here:
                        // ContentModificationService is started unconditionally and CaptureScreen
                        // never is, and the both-off check above does not apply.
                        Intent startService = new Intent();
                        startService.setComponent(new ComponentName(this, ContentModificationService.class));
                        startService(startService);
                        Menubildschirm.DisplayedServiceActive = true;

                        //Statistik
                        int capturestarts = settings.getInt("capturestarts", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("capturestarts", capturestarts + 1);
                        editor.apply();
                    }

                    //Service startet, Floatbutton anzeigen
                    EventBus.getDefault().post(new MessageEvent("SCREEN_IT_SERVICE_UPDATE"));

                } else {

                    // The flag is already set, so no service is started again.
                    Toast.makeText(this, getString(R.string.shortcutbildschirm_already_running), Toast.LENGTH_LONG).show();

                }
            } else { //Wenn man versucht den Bildschirm zu starten obwohl die Rechte fehlen, sollte der Bildschirm wieder geschlossen werden

                Toast.makeText(this, getString(R.string.shortcutbildschirm_no_permission), Toast.LENGTH_LONG).show();

            }
        }
        // Reached on every path, so this activity never stays on screen; all its work happens
        // inside onCreate.
        finish();
    }
}
