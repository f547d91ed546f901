/*
 * Main menu activity of the screenshot app. It starts and stops the capture services, shows a
 * swipeable strip of the newest images from the storage folder, and limits use to a trial that
 * ends in a choice between buying and enabling ads. onCreate opens three named SharedPreferences
 * stores (settings, status, trial) plus the default preferences. Once the recents strip has been
 * laid out, it loads thumbnails and runs RunSetup, which starts in-app billing and evaluates the
 * trial. Billing callbacks write purchase flags and the cached price into the trial store, and
 * Trial() reads them later. A swiped thumbnail is deleted only when its undo snackbar goes away,
 * and the strip is then refilled from disk through LoadNewRecent.
 */
package de.zennedex.screenittrial.activites;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.ColorRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.adobe.creativesdk.aviary.internal.cds.util.IabHelper;
import com.adobe.creativesdk.aviary.internal.cds.util.IabResult;
import com.adobe.creativesdk.aviary.internal.cds.util.Inventory;
import com.adobe.creativesdk.aviary.internal.cds.util.Purchase;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.StaticContent.StaticListener;
import de.zennedex.screenittrial.analytics.AnalyticsApplication;
import de.zennedex.screenittrial.contentobserver.ContentModificationService;
import de.zennedex.screenittrial.eventbus.MessageEvent;
import de.zennedex.screenittrial.inappconstants.Constants;
import de.zennedex.screenittrial.mediaprojection.CaptureScreen;
import de.zennedex.screenittrial.swipedelete.SwipeDismissTouchListener;

import io.fabric.sdk.android.Fabric;

import it.sephiroth.android.library.picasso.Picasso;
import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Several View.OnClickListener clicks are routed through the single onClick below, which compares
 * the clicked view against the button fields, so each of those buttons must be assigned in
 * onCreate before a click arrives.
 */
public class Menubildschirm extends BaseActivity implements View.OnClickListener {

    /**
     * Used as the log tag, as the analytics screen name, and inside the feedback text and several
     * analytics event labels.
     */
    private static final String TAG = Menubildschirm.class.getSimpleName();

    private Button bstart, bstop, bbuypro, bsettings;
    private CoordinatorLayout clmenu;
    private TextView tgosetup;
    /**
     * settings holds app flags such as the first-start markers, "path" and "capturestarts"; status
     * holds "screenshotcount"; trial holds purchase, ads, price and install-date state. All are
     * opened at the top of onCreate, and every other method here reads them, so nothing may use
     * them before that point.
     */
    private SharedPreferences settings, trial, status;
    /**
     * Shared by every undo snackbar. ShowUndoSnackbar resets it to false before it shows a new
     * snackbar, and the Undo action sets it to true, which tells onDismissed to keep the file.
     */
    private boolean undopressed;
    /**
     * Scratch array that LoadRecents and LoadNewRecent fill and then set back to null, so no file
     * list is held between calls; onTrimMemory also drops it.
     */
    private File[] listFile;
    /**
     * Static and public, so it outlives this activity instance. UiButtonsUpdate reads it to enable
     * either the start button or the stop button, and ServiceStarten and ServiceStopen set it.
     */
    public static boolean DisplayedServiceActive = false;
    private AlertDialog trialendedialog;
    /**
     * Stays null until InAppBilling creates it, and onDestroy sets it back to null.
     * onActivityResult and CheckPurchase test for null before they use it.
     */
    IabHelper mHelper;
    private static final String SKU_SCREENITFULL = "screenit.full.version";
    private static final String SKU_SCREENIDONATE = "screenit.full.donate";
    private BroadcastReceiver inapppromobroadcastReceiver;
    /**
     * Starts as true, so the buy button and the purchase broadcast receiver do nothing until
     * onInAppBillingSetup reports a successful setup and sets it to false.
     */
    private boolean inappfailed = true;
    private String PRICE_SCREENITFULL = "";
    private String PAYLOAD_USER = "";
    /**
     * Trial length in minutes: 24 * 60 * 2 = 2880, which is two days. Trial() compares both the
     * package install age and the stored install date against it.
     */
    private static final long TRIAL_TIME = 24 * 60 * 2; //In Minuten
    /**
     * Set only in the restore callback, and used there only for logging; Trial() reads the stored
     * "InstallDate" string directly.
     */
    private String INSTALL_DATE_TIME = null;
    /**
     * Guards TrialEndeDialog so that repeated Trial() calls, which happen on every resume, do not
     * stack several copies of the dialog; onPause and both dialog buttons reset it.
     */
    private boolean trialendedialog_ACTIVE = false;
    /**
     * Request codes only need to be distinct within this activity. Each callback matches the code
     * it was given: the permission result, the overlay request, and the intro result in
     * onActivityResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1023;
    private static final int OVERLAY_PERMISSION_REQ_CODE = 4231;
    private static final int REQUEST_CODE_INTRO = 14256;
    /**
     * A single static formatter writes and parses the trial "InstallDate" string. Writer and
     * reader must keep using this same pattern, or parsing in Trial() will throw and the trial
     * check will be skipped.
     */
    private static final SimpleDateFormat dataformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private HorizontalScrollView horizontalScrollViewRecents;
    private LinearLayout llrecents;
    private Tracker mTracker;
    /**
     * loadrecents_ACTIVE is true only while LoadRecents runs. recent_setup_FINISHED becomes true
     * after the first layout pass, and onResume requires it before it reloads thumbnails.
     */
    private boolean loadrecents_ACTIVE, recent_setup_FINISHED;
    /**
     * Placeholder height in pixels until the strip's real height is measured in the layout
     * listener or in onResume. Thumbnails are resized from this value.
     */
    private int horizontalRecentsHeight = 550;

    //Vars for Animation
    FloatingActionButton fab_gallery;
    /**
     * Full-screen overlay view that the circular reveal colours when the gallery opens and shrinks
     * back when this screen resumes.
     */
    View fab_gallery_overlayview;
    /**
     * Set when the reveal animation starts the gallery, so that onResume knows it should play the
     * hide animation.
     */
    private boolean galleryopened=false;

    //Standardfilename for Service Notification
    private static final int SERVICE_NOTIFICATION_ID = 30293;
    /**
     * SERVICE_NOTIFICATION_ID is the notification that ServiceStopen cancels, so it must match the
     * id the capture service posts with.
     */
    private static final int INFINITE_NOTIFICATION_ID = 56389;
    private SharedPreferences standardprefs;

    /**
     * Setup order matters here: the preference stores are opened before AlwaysOnComboStart and
     * before the views are looked up, and the first-start chain runs last because it may start the
     * intro activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menubildschirm);

        settings = getSharedPreferences("settings", MODE_PRIVATE);
        status = getSharedPreferences("status", MODE_PRIVATE);
        standardprefs = PreferenceManager.getDefaultSharedPreferences(this);
        trial = getSharedPreferences("trial", 0);

        //Always On Combo Start Mode
        AlwaysOnComboStart();

        //Crashlytics
        Fabric.with(this, new Crashlytics());

        // Total screenshots taken, sent to analytics both as the event value and inside the action
        // and label strings.
        final int counter = status.getInt("screenshotcount", 0);

        //Google Analytics Setup
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
        // The tracker comes from the application object, so the app's Application class must be
        // AnalyticsApplication or this cast fails.
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Count").setAction("Screenshot Count " + counter).setLabel("Screenshots with screenit float " + counter).setValue(counter).build());

        fab_gallery = (FloatingActionButton) findViewById(R.id.fab_gallery);
        fab_gallery_overlayview = findViewById(R.id.fab_gallery_overlayview);
        bstart = (Button) findViewById(R.id.bstart);
        bstop = (Button) findViewById(R.id.bstop);
        bsettings = (Button) findViewById(R.id.bsettings);
        bbuypro = (Button) findViewById(R.id.bbuypro);

        // The price shown at first is the cached value from the trial store, or the default
        // resource string before any price has been stored; setScreenitFullPrice rewrites the text
        // once the billing inventory arrives.
        final String getPrice = String.format(getResources().getString(R.string.inappbillingbildschirm_buypro), getScreenitFullPrice());
        // The buy button is null-checked here, but it is dereferenced unconditionally a few lines
        // below.
        if(bbuypro!=null){bbuypro.setText(getPrice);}

        tgosetup = (TextView) findViewById(R.id.tgosetup);

        fab_gallery.setOnClickListener(this);
        bstart.setOnClickListener(this);
        bstop.setOnClickListener(this);
        bsettings.setOnClickListener(this);
        bbuypro.setOnClickListener(this);

        clmenu = (CoordinatorLayout) findViewById(R.id.clmenu);

        //Recent Elemente (LinearLayout)
        llrecents = (LinearLayout) findViewById(R.id.llrecents);
        horizontalScrollViewRecents = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewRecents);

        //Screenshots von außerhalb zum öffnen
        Intent startIntent = getIntent();
        // When the activity is launched by another app sharing a single image, the trial is
        // evaluated first and the image is then passed on to the editor screen.
        String action = startIntent.getAction();
        String type = startIntent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                Trial();
                OpenEditorWithImage(startIntent);
            }
        }

        //HorizontalLayout listener for rendered layout width and height
        horizontalScrollViewRecents.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the height read, the thumbnail load and
                // RunSetup happen only once, after the first layout pass gives the strip a real
                // height.
                horizontalScrollViewRecents.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Thumbnails are sized from this height. Without the measured value, the 550
                // placeholder would be used.
                horizontalRecentsHeight = horizontalScrollViewRecents.getHeight();
                Log.i(TAG, "horizontalRecentsHeight: " + horizontalRecentsHeight);
                LoadRecents();
                // RunSetup starts billing and the trial check, so billing is set up only after
                // this first layout.
                RunSetup();
                // From now on onResume may reload the strip itself.
                recent_setup_FINISHED = true;
            }
        });

        //EventBus for service status updates
        EventBus.getDefault().register(this);

        //Broadcast Receiver für In-App Käufe
        inapppromobroadcastReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Purchase-change broadcasts are ignored until billing setup has succeeded. When
                // they are handled, any open trial-end dialog is closed, the inventory is queried
                // again, and the trial is re-evaluated.
                if(!inappfailed){
                    if(trialendedialog !=null) {trialendedialog.dismiss();}
                    CheckPurchase();
                    Trial();
                }}};
        // Listens for the Play Store purchases-updated action.
        this.registerReceiver(this.inapppromobroadcastReceiver,new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));


        // First-start chain keyed by the flags "ersterstart", "ersterstart_update_45" and
        // "ersterstart_update_48". Whichever flag is still true triggers a backup restore, clears
        // that flag (the very first start clears the later ones too), and launches the intro for a
        // result. The tips, dialogs and folder setup in the final branch run only when all three
        // flags are already cleared.
        if (settings.getBoolean("ersterstart", true)) {
            Restore();
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("ersterstart", false);
            editor.putBoolean("ersterstart_update_45", false);
            editor.putBoolean("ersterstart_update_48", false);
            editor.putBoolean("ersterstart_update_70", false);
            editor.apply();

            // Both branches start the same intro activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent BackupActivity = new Intent(this, StartbildschirmMaterial.class);
                // The intro's result comes back in onActivityResult under REQUEST_CODE_INTRO. A
                // cancel there finishes this activity; any other result runs RunSetup and asks for
                // storage permission.
                startActivityForResult(BackupActivity, REQUEST_CODE_INTRO);
            } else {
                Intent BackupActivity = new Intent(this, StartbildschirmMaterial.class);
                startActivityForResult(BackupActivity, REQUEST_CODE_INTRO);
            }

        } else if (settings.getBoolean("ersterstart_update_45", true)) {
            Restore();
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("ersterstart_update_45", false);
            editor.apply();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent BackupActivity = new Intent(this, StartbildschirmMaterial.class);
                startActivityForResult(BackupActivity, REQUEST_CODE_INTRO);
            } else {
                Intent BackupActivity = new Intent(this, StartbildschirmMaterial.class);
                startActivityForResult(BackupActivity, REQUEST_CODE_INTRO);
            }

        } else if (settings.getBoolean("ersterstart_update_48", true)) {
            Restore();
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("ersterstart_update_48", false);
            editor.apply();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent BackupActivity = new Intent(this, StartbildschirmMaterial.class);
                startActivityForResult(BackupActivity, REQUEST_CODE_INTRO);
            } else {
                Intent BackupActivity = new Intent(this, StartbildschirmMaterial.class);
                startActivityForResult(BackupActivity, REQUEST_CODE_INTRO);
            }

        } else {

            //Sale Dialog
            if(settings.getBoolean("ersterstart_update_103_sale", true) && !settings.getBoolean("ersterstart_update_88", true) && !trial.getBoolean("fullversionpurchase", false)){
                // The sale dialog is considered only after the first tip flag
                // "ersterstart_update_88" has been cleared, and only while the full version is not
                // recorded as bought. SaleDialog checks the date window itself.
                SaleDialog();
            }

            //Tips for FAB and RecentsStreifen
            if (settings.getBoolean("ersterstart_update_88", true)) {
                // At most one onboarding step runs per launch because of the else-if chain: the
                // gallery tip, then the recents tip, then the settings tip, then the what's-new
                // dialog. Each step clears its own flag so that the next launch moves on to the
                // next step.
                final Handler handlerTips = new Handler();
                // Delayed by 300 ms so the anchor view is on screen before the tooltip attaches to
                // it.
                handlerTips.postDelayed(InitStepOneRunnable.newRunnable(this), 300);
            } else if(settings.getBoolean("ersterstart_update_64", true)) {
                final Handler handlerTips = new Handler();
                // initStepTwo clears its flag only if thumbnails exist. When the strip is empty,
                // the recents tip is tried again on a later launch.
                handlerTips.postDelayed(InitStepTwoRunnable.newRunnable(this), 300);
            } else if(settings.getBoolean("ersterstart_update_66", true)) {
                String tooltiptext = getString(R.string.menubildschirm_tooltips_settings);
                ShowTips(tooltiptext, bsettings, Tooltip.Gravity.BOTTOM, 10000);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("ersterstart_update_66", false);
                editor.apply();
            }

            //WhatsNewDialog
            else if (settings.getBoolean("ersterstart_update_70", true)) {
                WhatsNewDialog();
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("ersterstart_update_70", false);
                editor.apply();
            }

            // Asks the backup service to back up the app data, which includes the trial store.
            Backup();

            //Folder automatisch setzen
            if (hasStorageWritePermission()) {
                // A screenshot folder is chosen automatically only when storage permission is
                // granted and no "path" has been saved yet. Otherwise permission is requested, and
                // onRequestPermissionsResult chooses the folder after it is granted.
                if (settings.getString("path", null) == null) {
                    SetScreenshotFolder();
                }
            } else {
                PermissionHolen();
            }

            //Adobe CDS Service starten
            Intent intentinstant = AdobeImageIntent.createCdsInitIntent(getBaseContext(), "CDS");
            // Starts the image editor SDK's content service, which onTrimMemory stops again when
            // the UI is hidden.
            startService(intentinstant);
        }
    }

    //Tip for the gallery FAB (InitStepOneRunnable)
    void initStepOne() {

        String tooltiptext = getString(R.string.menubildschirm_tooltips_fab_gallery);
        ShowTips(tooltiptext, fab_gallery, Tooltip.Gravity.TOP, 10000);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("ersterstart_update_88", false);
        editor.apply();

    }

    //Tip for the recents (InitStepTwoRunnable)
    void initStepTwo() {
        // This step needs a first thumbnail to anchor on, so when the strip is empty neither the
        // tip nor the flag change happens.
        if (llrecents.getChildCount()>0) {
            String tooltiptext =getString(R.string.menubildschirm_tooltips_recents);
            ShowTips(tooltiptext, llrecents.getChildAt(0), Tooltip.Gravity.TOP, 10000);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("ersterstart_update_64", false);
            editor.apply();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // This can still be 0 or stale on a resume that comes before layout, in which case
        // LoadRecents sizes thumbnails from that value.
        horizontalRecentsHeight = horizontalScrollViewRecents.getHeight();
        Log.i(TAG, "horizontalRecentsHeight: " + horizontalRecentsHeight);

        //Close Gallery Reveal
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // The hide reveal runs only if the overlay is attached and the gallery was opened by
            // the reveal, so a normal resume does not animate.
            if (fab_gallery_overlayview.isAttachedToWindow() && galleryopened){
                animateRevealHide(fab_gallery_overlayview, R.color.primary_screenit);
                galleryopened =false;
            }
        }

        // Matches the unregister in onPause.
        this.registerReceiver(this.inapppromobroadcastReceiver,new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));

        //EventBus Register
        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

        } catch (Exception e) {
            Log.e(TAG, "EventBus Exception: " + e);
        }

        //Send ScreenViewBuilder
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Refreshes the start/stop buttons from DisplayedServiceActive, because the service state
        // may have changed while this screen was hidden.
        UiButtonsUpdate();
        // The trial is re-evaluated on every resume, so the trial-end dialog or the ads option can
        // appear as soon as the period expires.
        Trial();

        //Recent Files anzeigen und Handler für Pfad solltme er verändert werden;)
        if (!loadrecents_ACTIVE && recent_setup_FINISHED) {
            LoadRecents();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only the "SCREEN_IT_SERVICE_UPDATE" message refreshes the buttons; other messages on the
        // bus are ignored here. The handler runs on the main thread because it touches views.
        if (event.message.equals("SCREEN_IT_SERVICE_UPDATE")) {
            UiButtonsUpdate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register calls in onCreate and onResume.
        EventBus.getDefault().unregister(this);
        this.unregisterReceiver(this.inapppromobroadcastReceiver);
        // Thumbnails are dropped while the screen is in the background and rebuilt from disk in
        // onResume.
        llrecents.removeAllViews();
        // The dialog is dismissed and its flags are reset so the next Trial() call can show it
        // again cleanly.
        if (trialendedialog != null) {trialendedialog.dismiss(); trialendedialog_ACTIVE=false; trialendedialog = null;}
        loadrecents_ACTIVE = false;
    }


    //In App Billing
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");

        //Intro
        if (requestCode == REQUEST_CODE_INTRO) {
            Log.i(TAG, "Back from Intro");
            if (resultCode == RESULT_CANCELED) {
                // Cancelling the intro closes the main menu.
                this.finish();
            } else {
                Log.i(TAG, "User Back...");

                // Runs billing setup and the trial check after the user comes back from the intro.
                RunSetup();

                if (!(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    PermissionHolen();
                }
            }
        }

        // Pass on the activity result to the helper for handling
        if (mHelper != null) {
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app
                // billing...
                super.onActivityResult(requestCode, resultCode, data);
                Trial();
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN means the whole UI has left the screen. Thumbnails and the file
        // list are released, and the editor's content service is stopped; onResume reloads the
        // strip.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Log.i(TAG, "Trim Memory - UI Hidden");
            llrecents.removeAllViews();
            listFile = null;
            Intent intentinstant = AdobeImageIntent.createCdsInitIntent(getBaseContext(), "CDS");
            this.stopService(intentinstant);
        }
    }

    @Override
    public void onClick(View v) {
        // Starting on Android M and above needs the overlay permission first and storage write
        // permission second. Below M only storage is checked.
        if (v == bstart) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //prüfe ob overlay vorhanden ist
                if (Settings.canDrawOverlays(this)) {
                    if (hasStorageWritePermission()) {
                        ServiceStarten();
                    } else {
                        // Remembers that a start was requested, so onRequestPermissionsResult
                        // starts the service once storage access is granted.
                        StaticListener.StartAktiv = true;
                        PermissionHolen();
                    }
                } else {
                    // Without overlay permission the service is not started; OverlayHolen opens
                    // the screen that explains the permission.
                    OverlayHolen();
                }
            } else {
                if (hasStorageWritePermission()) {
                    ServiceStarten();
                } else {
                    StaticListener.StartAktiv = true;
                    PermissionHolen();
                }
            }

        }
        if (v == bstop) {
            ServiceStopen();
        }
        if (v == bsettings) {
            // Lollipop and above get SettingsbildschirmApi21; older versions get
            // Settingsbildschirm.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                Intent setbildActivity = new Intent(this, SettingsbildschirmApi21.class);
                startActivity(setbildActivity);
            } else {
                Intent setbildActivity = new Intent(this, Settingsbildschirm.class);
                startActivity(setbildActivity);
            }
        }
        if (v == bbuypro) {
            // The purchase flow is launched only after billing setup has succeeded.
            if(!inappfailed){
                BuyFullVersion();
            }
        }
        if (v == fab_gallery) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The reveal circle is centred on the FAB's middle, measured in the parent's
                // coordinates; the gallery is then started from the animation listener rather than
                // here.
                revealGalleryActivity(fab_gallery.getX()+fab_gallery.getWidth()/2, fab_gallery.getY()+fab_gallery.getHeight()/2);
            } else {
                Intent intent = new Intent(this, Gallerybildschirm.class);
                startActivity(intent);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first grant result is checked, which matches the single-permission requests
        // made in this activity.
        if (requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The folder is set here as at a later start with the permission.
            if (settings.getString("path", null) == null) SetScreenshotFolder();
            // Completes a start button press that was waiting for this permission.
            if (StaticListener.StartAktiv) ServiceStarten();
        }
    }


    //Dialoge
    private void TestVersionCheck(boolean activetesterversion) {
        if (activetesterversion) {
            Calendar cal = Calendar.getInstance();
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            //Testversion nur vom 23. bis 30. November 2016 gültig
            if (day < 23 || day > 30 || month != 10 || year != 2016) {
                this.finish();
            }
        }
    }


    //Recents Views, Open --- LoadRecents kann beim starten/resumen ausgeführt werden
    private void LoadRecents() {

        // Any existing thumbnails are cleared first, so repeated calls rebuild the strip instead
        // of adding duplicates.
        llrecents.removeAllViews();
        loadrecents_ACTIVE = true;

        if (hasStorageWritePermission()) {
            try {
                // The default folder "Screenit-Images" on external storage is created, then the
                // folder saved under "ablageverzeichnis" (or the default if none is saved) is
                // created and listed. mkdirs does nothing when the directory already exists.
                String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
                String path = sdCard + File.separator + "Screenit-Images";
                String desiredPath = new File(path).getPath();
                File filecheck = new File(desiredPath);
                filecheck.mkdirs();
                String checkpath = settings.getString("ablageverzeichnis", desiredPath);
                File file = new File(checkpath);
                file.mkdirs();
                if (file.isDirectory()) {
                    // listFiles returns null when the directory cannot be read, which the length
                    // check below handles.
                    listFile = file.listFiles();

                    if (listFile != null && listFile.length > 0) {
                        // Sorted oldest to newest by modification time, so the newest file is at
                        // the end of the array.
                        Arrays.sort(listFile, RecentsComparator.getInstance());

                        float dpx = 5;
                        float scale = getResources().getDisplayMetrics().density;
                        // Gap of 5 dp between thumbnails in pixels, rounded: with density 3.0, 5 *
                        // 3.0 + 0.5 = 15.5, which becomes 15 px.
                        int sidemargin = (int) (dpx * scale + 0.5f);

                        int desiredcount = standardprefs.getInt("settings_recentcount", 5);
                        // Shows at most "settings_recentcount" (default 5) thumbnails, and fewer
                        // if the folder has fewer files. For example, with 8 files and a count of
                        // 5, recentcount is 5.
                        int recentcount = (desiredcount < listFile.length) ? desiredcount : listFile.length;

                        // i counts from 1, so listFile[length - i] walks backwards from the newest
                        // file. With 8 files the indices are 7, 6, 5, 4, 3, and thumbnail i goes
                        // into slot i - 1, newest on the left.
                        for (int i = 1; i <= recentcount; i++) {
                            final ImageView tempimage = new ImageView(this);
                            tempimage.setAdjustViewBounds(true);

                            final String tempdata = listFile[listFile.length - i].getName();
                            final String tempdirectory = listFile[listFile.length - i].getParent();
                            final File tempfile = listFile[listFile.length - i];

                            // Each thumbnail is center-cropped to the strip height, with a width
                            // of height / 1.7777. For a 550 px strip that is (int)(550 / 1.7777) =
                            // 309 px wide.
                            Picasso.with(this).load(listFile[listFile.length - i]).resize((int) (horizontalRecentsHeight / 1.7777), horizontalRecentsHeight).centerCrop().fade(300).into(tempimage);
                            // Initial slot of this thumbnail. It is used only if the view can no
                            // longer be found in the strip when it is dismissed.
                            final int tempindexpos = i - 1;
                            final SwipeDismissTouchListener.DismissCallbacks tempsdtl = new SwipeDismissTouchListener.DismissCallbacks() {
                                @Override
                                public boolean canDismiss(Object token) {
                                    return true;
                                }

                                @Override
                                public void onDismiss(View view, Object token) {
                                    int currentindex = tempindexpos;

                                    // Earlier swipes can shift views left, so the thumbnail's
                                    // current slot is found by identity before it is removed. The
                                    // undo action then reinserts it at that same slot.
                                    for (int j = 1; j <= llrecents.getChildCount(); j++) {
                                        if (llrecents.getChildAt(j - 1) == tempimage) {
                                            currentindex = j - 1;
                                        }
                                    }
                                    llrecents.removeView(tempimage);
                                    // The file stays on disk for now. ShowUndoSnackbar deletes it
                                    // only when the snackbar goes away without Undo.
                                    ShowUndoSnackbar(tempimage, tempfile, currentindex);
                                }
                            };
                            //SwipeDismissTouchListener
                            tempimage.setOnTouchListener(new SwipeDismissTouchListener(tempimage, null, tempsdtl));
                            tempimage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Tapping a thumbnail passes the file name and its parent
                                    // directory to Launcherbildschirm.
                                    Intent launcherbildschirm = new Intent(Menubildschirm.this, Launcherbildschirm.class);
                                    launcherbildschirm.putExtra("data", tempdata);
                                    launcherbildschirm.putExtra("directory", tempdirectory);
                                    launcherbildschirm.putExtra("removetasks", false);
                                    startActivity(launcherbildschirm);
                                }
                            });
                            llrecents.addView(tempimage, i - 1);

                            //LinLayout padding margin
                            for (int j = 0; j <= llrecents.getChildCount() - 1; j++) {
                                if (j < llrecents.getChildCount() - 1) {
                                    llrecents.getChildAt(j).setPadding(0, 0, sidemargin, 0);
                                } else {
                                    llrecents.getChildAt(j).setPadding(0, 0, 0, 0);
                                }
                            }
                        }
                    }
                    // Releases the file array as soon as the views are built.
                    listFile = null;
                }
            } catch (Exception e) {
                // Any failure, such as an unreadable path or missing permission, is logged, and
                // the strip keeps whatever thumbnails were added before the failure.
                Log.e(TAG, "Fehler: Load Recents -- Pfad Falsch oder Berechtigung nicht Vorhanden -- " + e);
            }
        }
        // Cleared again even after an exception, so onResume does not think a load is still
        // running.
        loadrecents_ACTIVE = false;
    }

    //Recents sorted by date (RecentsComparator)
    static int compareRecents(File f1, File f2) {
        // Ascending by modification time. LoadNewRecent uses the same ordering through
        // compareNewRecent, so both methods map a strip slot to the same file.
        return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
    }

    private boolean DeleteScreenshot(File srcFile) {
        boolean fileexist = false;
        // Returns true only when a regular file existed and delete succeeded. Directories and
        // missing paths return false.
        if (srcFile.exists()) {
            if (srcFile.isFile()) {
                fileexist = srcFile.delete();
                // Tells the media scanner to scan the deleted path, so the system gallery index
                // drops it.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(srcFile)));

            }
        }
        return fileexist;
    }

    /**
     * Sorts the given array in place by number of entries, largest first, using a bubble sort, and
     * returns the first element. The array must not be empty. Null or missing folders are skipped
     * in the comparison and stay where they are. For example, counts 3, 10, 0 become 10, 3, 0
     * after the first pass, and the folder with 10 entries is returned.
     */
    private File MostScreenshotsInFolder(File[] folder) {
        File[] folderarray = folder;
        for (int i = 1; i < folderarray.length; i++) {
            for (int c = 0; c < (folderarray.length - i); c++) {
                if (folderarray[c] != null && folderarray[c].exists()) {
                    if (folderarray[c + 1] != null && folderarray[c + 1].exists()) {
                        // list() returns null for a path that is not a directory; here only
                        // existence has been checked.
                        int contentfolder = folderarray[c].list().length;
                        int contentfoldernext = folderarray[c + 1].list().length;
                        if (contentfolder < contentfoldernext) {
                            File temp = folderarray[c];
                            folderarray[c] = folderarray[c + 1];
                            folderarray[c + 1] = temp;
                        }
                    }
                }
            }
        }
        return folderarray[0];
    }

    private String CollectDeviceFeedbackData() {
        // Fixed version label that goes into the feedback text.
        String version = "104";
        String modeladdon = android.os.Build.MODEL;
        String phoneteladdon = android.os.Build.BRAND;
        String apiaddon = String.valueOf(android.os.Build.VERSION.SDK_INT);
        String savepathaddon = settings.getString("path", "NO-PATH");
        int screenshotcountfolderaddon = 0;
        int screenshotcountaddon = status.getInt("screenshotcount", 0);
        // The count of files in the chosen folder falls back to 0 when no path is saved or the
        // folder cannot be listed.
        if((settings.getString("path", null))!=null){
            File path = new File(settings.getString("path", null));
            if(path.listFiles()!=null){
                screenshotcountfolderaddon = path.listFiles().length;
            } else { screenshotcountfolderaddon = 0;}
        } else { screenshotcountfolderaddon = 0;}

        // Builds one line each for the tag, the version and device model/brand/SDK, the saved
        // path, the total screenshot count from status, and the number of entries in the folder.
        // The feedback email body starts with this text.
        String feedbackdata = "";
        feedbackdata += "TAG: " + TAG + "\n";
        feedbackdata += "Version: " + version + " -- " + modeladdon + " -- " + phoneteladdon + " -- " + apiaddon + "\n";
        feedbackdata += "P: " + savepathaddon + "\n";
        feedbackdata += "C: " + screenshotcountaddon + "\n";
        feedbackdata += "CIF: " + screenshotcountfolderaddon + "\n";
        return feedbackdata;
    }

    @Override
    protected void Backup() {
        Log.i(TAG, "Backup requested");
        BackupManager bm = new BackupManager(this);
        // dataChanged only schedules a backup; the backup service decides when to run it.
        bm.dataChanged();
    }

    protected void Restore() {
        BackupManager bm = new BackupManager(this);
        // The restore is asynchronous. The callback only records the restored "InstallDate" for
        // logging, and Trial() reads the store again whenever it runs.
        bm.requestRestore(new RestoreObserver() {
            @Override
            public void restoreFinished(int error) {
                Log.v(TAG, "Restore finished, error = " + error);
                INSTALL_DATE_TIME = trial.getString("InstallDate", null);
                Log.i(TAG, "INSTALL_DATE_TIME= " + INSTALL_DATE_TIME);
            }
        });
    }

    private void WhatsNewDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.menubildschirm_whatsnew_dialog, null);
        AlertDialog.Builder ShowWhatsNewDialog = new AlertDialog.Builder(this);
        ShowWhatsNewDialog.setView(dialoglayout);
        // Cannot be dismissed by back or outside touch; only its buttons close it.
        ShowWhatsNewDialog.setCancelable(false);
        ShowWhatsNewDialog.setPositiveButton(R.string.menubildschirm_whatsnew_ok, WhatsNewDialogOneListener.getInstance());
        ShowWhatsNewDialog.setNeutralButton(R.string.menubildschirm_whatsnew_email, WhatsNewDialogTwoListener.newListener(this));

        // The buttons inside the custom layout are wired after show(). Their handlers do not
        // dismiss the dialog.
        ShowWhatsNewDialog.create().show();

        //Run Setup button
        Button bemailin = (Button) dialoglayout.findViewById(R.id.bemail);
        // The "bemail" button reruns the intro with REQUEST_CODE_INTRO, so its result goes through
        // the same onActivityResult path as a first start.
        bemailin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent BackupActivity = new Intent(getApplicationContext(), StartbildschirmMaterial.class);
                    startActivityForResult(BackupActivity, REQUEST_CODE_INTRO);
                } else {
                    Intent BackupActivity = new Intent(getApplicationContext(), StartbildschirmMaterial.class);
                    startActivityForResult(BackupActivity, REQUEST_CODE_INTRO);
                }

                mTracker.send(new HitBuilders.EventBuilder().setCategory("Setup").setAction("User clicked on Run Setup in WhatsNewDialog: " + TAG).build());
            }
        });

        //Rate Button
        Button brate = (Button) dialoglayout.findViewById(R.id.brate);
        brate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String applicationpackagenamein = Menubildschirm.this.getPackageName();
                try {
                    // Opens the store app's page for this package. If no app handles that link,
                    // the web store page is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + applicationpackagenamein)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + applicationpackagenamein)));
                }
                SharedPreferences.Editor editor = settings.edit();
                // Clearing "showratedialog" keeps ServiceStarten from showing the periodic rate
                // dialog again.
                editor.putBoolean("showratedialog", false);
                editor.apply();

                mTracker.send(new HitBuilders.EventBuilder().setCategory("Rate").setAction("User clicked on Rate in WhatsNewDialog: " + TAG).build());
            }
        });
    }

    //WhatsNewDialog OK (WhatsNewDialogOneListener)
    static void whatsNewDialogOne(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    //WhatsNewDialog Email (WhatsNewDialogTwoListener)
    void whatsNewDialogTwo(DialogInterface dialog, int id) {
        Intent emailfeedbackin = new Intent(Intent.ACTION_SENDTO);
        emailfeedbackin.setData(Uri.parse("mailto:")); // only email apps should handle this
        emailfeedbackin.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@developer.example"});
        emailfeedbackin.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        // The body starts with the CollectDeviceFeedbackData text, followed by a prompt for the
        // user's own message.
        emailfeedbackin.putExtra(Intent.EXTRA_TEXT, CollectDeviceFeedbackData() + "\n\nYour personal feedback:\n");
        startActivity(emailfeedbackin);
        dialog.dismiss();
    }

    private void RateItDialog() {
        //Rate it Dialog
        AlertDialog.Builder builderRate = new AlertDialog.Builder(this);
        builderRate.setTitle(R.string.menubildschirm_rateit_title);
        builderRate.setMessage(R.string.menubildschirm_rateit_text);
        builderRate.setCancelable(false);
        builderRate.setPositiveButton(R.string.menubildschirm_rateit_playstore, RateItDialogOneListener.newListener(this));
        builderRate.setNegativeButton(R.string.menubildschirm_rateit_later, RateItDialogTwoListener.getInstance());
        builderRate.setNeutralButton(R.string.menubildschirm_rateit_givefeedback, RateItDialogThreeListener.newListener(this));

        builderRate.setNeutralButton(R.string.menubildschirm_rateit_never, RateItDialogFourListener.newListener(this));

        builderRate.create().show();
    }

    //RateItDialog Play Store (RateItDialogOneListener)
    void rateItDialogOne(DialogInterface dialog, int id) {
        String applicationpackagename = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + applicationpackagename)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + applicationpackagename)));
        }
        SharedPreferences.Editor editor = settings.edit();
        // Once the user has visited the store from this dialog, "showratedialog" is cleared so the
        // dialog stops appearing.
        editor.putBoolean("showratedialog", false);
        editor.apply();
        dialog.dismiss();
    }

    //RateItDialog Later (RateItDialogTwoListener)
    static void rateItDialogTwo(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    //RateItDialog Feedback (RateItDialogThreeListener)
    void rateItDialogThree(DialogInterface dialog, int id) {

        Intent emailfeedback = new Intent(Intent.ACTION_SENDTO);
        emailfeedback.setData(Uri.parse("mailto:")); // only email apps should handle this
        emailfeedback.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@developer.example"});
        emailfeedback.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        emailfeedback.putExtra(Intent.EXTRA_TEXT, CollectDeviceFeedbackData() + "\n\nYour personal feedback:\n");
        // The email is sent and the dialog dismissed only when an activity can handle the mailto
        // intent; otherwise the dialog stays open.
        if (emailfeedback.resolveActivity(getPackageManager()) != null) {
            startActivity(emailfeedback);
            dialog.dismiss();
        }
    }

    //RateItDialog Never (RateItDialogFourListener)
    void rateItDialogFour(DialogInterface dialog, int id) {
        SharedPreferences.Editor editor = settings.edit();
        // The user chose never to be asked again, so the flag that ServiceStarten checks is
        // cleared.
        editor.putBoolean("showratedialog", false);
        editor.apply();
        dialog.dismiss();
    }

    private void TesterDialog() {
        //Tester Dialog
        AlertDialog.Builder builderTester = new AlertDialog.Builder(this);
        builderTester.setTitle(R.string.menubildschirm_tester_title);
        builderTester.setMessage(R.string.menubildschirm_tester_text);
        builderTester.setCancelable(false);
        builderTester.setPositiveButton(R.string.menubildschirm_tester_givefeedback, TesterDialogOneListener.newListener(this));
        builderTester.setNegativeButton(R.string.menubildschirm_tester_cancel, TesterDialogTwoListener.getInstance());

        builderTester.create().show();
    }

    //TesterDialog Feedback (TesterDialogOneListener)
    void testerDialogOne(DialogInterface dialog, int id) {

        Intent emailfeedback = new Intent(Intent.ACTION_SENDTO);
        emailfeedback.setData(Uri.parse("mailto:")); // only email apps should handle this
        emailfeedback.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@developer.example"});
        emailfeedback.putExtra(Intent.EXTRA_SUBJECT, "Feedback Screen'it / Tester Alpha/Beta");
        startActivity(emailfeedback);
    }

    //TesterDialog Cancel (TesterDialogTwoListener)
    static void testerDialogTwo(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private void PermissionDialog() {
        final AlertDialog.Builder builderper = new AlertDialog.Builder(this);
        builderper.setTitle(R.string.menubildschirm_permission_title);
        builderper.setMessage(R.string.menubildschirm_permission_text);
        builderper.setCancelable(false);

        builderper.setPositiveButton(R.string.menubildschirm_permission_ok, PermissionDialogListener.newListener(this));
        builderper.create().show();
    }

    //PermissionDialog OK (PermissionDialogListener)
    void permissionDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
        // Requests the permission right after the explanation. The answer arrives in
        // onRequestPermissionsResult under PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE.
        ActivityCompat.requestPermissions(Menubildschirm.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    private void FullDialog() {
        final AlertDialog.Builder builderful = new AlertDialog.Builder(this);
        builderful.setTitle(R.string.menubildschirm_full_title);
        builderful.setMessage(R.string.menubildschirm_full_text);
        builderful.setCancelable(false);

        builderful.setPositiveButton(R.string.menubildschirm_full_ok, FullDialogClickListener.getInstance());
        builderful.create().show();
    }

    //FullDialog OK (FullDialogClickListener)
    static void handleFullDialogClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private void NoScreenshotModeDialog() {
        final AlertDialog.Builder builderssm = new AlertDialog.Builder(this);
        builderssm.setTitle(R.string.menubildschirm_nomode_title);
        builderssm.setMessage(R.string.menubildschirm_nomode_text);
        builderssm.setCancelable(false);

        builderssm.setPositiveButton(R.string.menubildschirm_nomode_settings, NoScreenshotDialogClickListener.newListener(this));

        builderssm.setNegativeButton(R.string.menubildschirm_nomode_cancel, NoScreenshotModeDialogListener.getInstance());
        builderssm.create().show();
    }

    //NoScreenshotModeDialog Settings (NoScreenshotDialogClickListener)
    void handleNoScreenshotModeDialogClick(DialogInterface dialog, int id) {
        // Sends the user to the version-specific settings screen, where the capture modes can be
        // enabled.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            Intent setintent_ssm = new Intent(Menubildschirm.this, SettingsbildschirmApi21.class);
            startActivity(setintent_ssm);
        } else {
            Intent setintent_ssm = new Intent(Menubildschirm.this, Settingsbildschirm.class);
            startActivity(setintent_ssm);
        }

        dialog.dismiss();
    }

    //NoScreenshotModeDialog Cancel (NoScreenshotModeDialogListener)
    static void noScreenshotModeDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private void TrialEndeDialog() {
        // The buy button label is filled from the cached price, so it matches the main buy button.
        final String getPrice = String.format(getResources().getString(R.string.inappbillingbildschirm_buypro), getScreenitFullPrice());

        final AlertDialog.Builder builderende = new AlertDialog.Builder(this);
        builderende.setTitle(R.string.menubildschirm_trialende_title);
        builderende.setMessage(R.string.menubildschirm_trialende_text);
        // Not cancelable, so the user must either buy or choose ads before going on.
        builderende.setCancelable(false);

        builderende.setPositiveButton(getPrice, TrialEndeDialogOneListener.lambdaFactory$(this));

        builderende.setNegativeButton(R.string.menubildschirm_trialende_enableads, TrialEndeDialogTwoListener.lambdaFactory$(this));

        // Both buttons are rebuilt on every call, but a new dialog is shown only when none is
        // active. The dialog is kept in trialendedialog so onPause and the purchase receiver can
        // dismiss it.
        if (!trialendedialog_ACTIVE) {
            Log.i(TAG, "Show TrialendeDialog");
            trialendedialog = builderende.create();
            trialendedialog.show();
            trialendedialog_ACTIVE = true;
        }
    }

    //TrialEndeDialog Buy (TrialEndeDialogOneListener)
    void trialEndeDialogOne(DialogInterface dialog, int id) {
        // Works on the stored field rather than the callback's dialog argument, and resets the
        // active flag before the purchase flow starts.
        trialendedialog.dismiss();
        trialendedialog_ACTIVE = false;
        BuyFullVersion();
    }

    //TrialEndeDialog Ads (TrialEndeDialogTwoListener)
    void trialEndeDialogTwo(DialogInterface dialog, int id) {
        trialendedialog.dismiss();
        trialendedialog_ACTIVE = false;
        SharedPreferences.Editor editor = trial.edit();
        // With "showAds" set to true, later Trial() calls take the ads branch and show the buy
        // button instead of this dialog.
        editor.putBoolean("showAds", true);
        editor.apply();
        ShowAdsOptions();
    }

    private void OpenEditorWithImage(Intent intent) {
        // Handles shares whose image arrives as EXTRA_STREAM; shares without a stream URI are
        // ignored.
        Uri imageuri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageuri != null) {
            String picturepath = imageuri.getPath();
            Log.i(TAG, "ShareImage Path= " + picturepath);
            Intent launcherbildschirm = new Intent(this, Launcherbildschirm.class);
            // The URI is passed as a string, unlike the thumbnail clicks, which pass a name and
            // directory.
            launcherbildschirm.putExtra("imageUri", imageuri.toString());
            launcherbildschirm.putExtra("removetasks", false);
            startActivity(launcherbildschirm);
        }
    }

    private void SaleDialog() {

        // Calendar.MONTH is zero-based, so the month constant in the check below is one less than
        // the calendar month number.
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        //Sale nur vom 11. bis 18. April 2018
        if (year != 2018 || month != 3 || day < 11 || day > 18) {
            return;
        }

        LayoutInflater inflater = getLayoutInflater();

        AlertDialog.Builder ShowSaleDialog = new AlertDialog.Builder(this);

        ShowSaleDialog.setView(inflater.inflate(R.layout.menubildschirm_sale_dialog, null));
        ShowSaleDialog.setCancelable(false);
        ShowSaleDialog.setPositiveButton(R.string.menubildschirm_sale_buynow, SaleDialogOneListener.newListener(this));
        ShowSaleDialog.setNegativeButton(R.string.menubildschirm_sale_ok, SaleDialogTwoListener.getInstance());

        ShowSaleDialog.create().show();

        // Cleared right after the dialog is shown, so it appears at most once.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("ersterstart_update_103_sale", false);
        editor.apply();
    }

    //SaleDialog Buy (SaleDialogOneListener)
    void saleDialogOne(DialogInterface dialog, int id) {
        BuyFullVersion();
        dialog.dismiss();
    }

    //SaleDialog OK (SaleDialogTwoListener)
    static void saleDialogTwo(DialogInterface dialog, int id) {
        dialog.dismiss();
    }


    //Tooltip Lib
    private void ShowTips(String text, View anchor, Tooltip.Gravity gravity, long delay) {
        // All tips use tooltip id 101. A tip closes on a touch anywhere, which consumes the touch,
        // or after the given delay in milliseconds (the callers pass 10000). It becomes active 600
        // ms after it appears, is shown after a 300 ms delay, fades over 600 ms, and is at most
        // 900 px wide.
        Tooltip.make(
                this,
                new Tooltip.Builder(101)
                        .anchor(anchor, gravity)
                        .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, delay)
                        .activateDelay(600)
                        .showDelay(300)
                        .fadeDuration(600)
                        .text(text)
                        .maxWidth(900)
                        .withArrow(true)
                        .withOverlay(true)

                        .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                        .build()
        ).show();
    }


    //Buttons && Ads
    public void ShowAdsOptions() {
        // The buy button doubles as the ads option: it is shown during ads or trial states and
        // hidden once a purchase is known.
        bbuypro.setVisibility(View.VISIBLE);
    }

    public void RemoveAdsOptions() {
        if (bbuypro.getVisibility() == View.VISIBLE) {
            bbuypro.setVisibility(View.GONE);
        }
    }

    public void UiButtonsUpdate() {
        Log.i(TAG, "ServiceStatus: " + DisplayedServiceActive);
        // Exactly one of start and stop is enabled, based on the shared static flag.
        if (DisplayedServiceActive) {
            bstop.setEnabled(true);
            bstart.setEnabled(false);
        } else {
            bstop.setEnabled(false);
            bstart.setEnabled(true);
        }
    }
    
    private void ShowUndoSnackbar(final ImageView tempimage, final File imagefile, final int currentpos) {
        // Reset before the snackbar appears. If a second swipe replaces this snackbar, the new
        // call has already reset the flag, so the older snackbar's consecutive dismissal still
        // deletes its own file.
        undopressed = false;

        Snackbar.make(clmenu, getString(R.string.menubildschirm_snb_undo_text), Snackbar.LENGTH_LONG)
                .setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Dismissal cases. Replaced by another snackbar without Undo: the file is
                        // deleted and the strip is left alone, because the newer snackbar will
                        // refill it. Undo pressed: nothing here, since the action reinserted the
                        // thumbnail. Any other dismissal, such as a timeout: the file is deleted
                        // and the strip is topped up.
                        if (event == DISMISS_EVENT_CONSECUTIVE || undopressed) {
                            if (event == DISMISS_EVENT_CONSECUTIVE && !undopressed) {
                                Log.i(TAG, "Consecutive");
                                DeleteScreenshot(imagefile);
                            }
                        } else {
                            Log.i(TAG, "Timeout or Other");
                            boolean deleted = DeleteScreenshot(imagefile);
                            if (deleted) {
                                // After a successful delete, the next-newest file not yet shown is
                                // appended at the end; CheckOrReloadRecents then fills any
                                // remaining gap.
                                LoadNewRecent(-1);
                            }
                            CheckOrReloadRecents();
                        }
                    }
                }).setAction(getString(R.string.menubildschirm_snb_undo_button), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file was never deleted, so reloading from disk at the saved slot brings back
                // the same file, as long as the folder has not changed in the meantime.
                undopressed = true;
                Snackbar.make(clmenu, getString(R.string.menubildschirm_snb_undo_text_restored), Snackbar.LENGTH_SHORT).show();
                LoadNewRecent(currentpos);
            }
        }).show();
    }

    private void CheckOrReloadRecents() {
        // Adds one thumbnail per missing slot, up to "settings_recentcount". For example, with a
        // count of 5 and 3 thumbnails shown, LoadNewRecent(-1) runs twice. Each call adds nothing
        // if the folder has no further files.
        if (llrecents.getChildCount() < standardprefs.getInt("settings_recentcount", 5)) {
            int desiredcount = standardprefs.getInt("settings_recentcount", 5);
            int recentcount = desiredcount - llrecents.getChildCount();
            for (int i = 1; i <= recentcount; i++) {
                LoadNewRecent(-1);
            }
        }
    }

    /**
     * Adds one thumbnail for the file at rank indexpos, where 0 is the newest, and inserts it at
     * that slot in the strip. An index of -1 means append after the existing thumbnails.
     */
    private void LoadNewRecent(int indexpos) {
        if (hasStorageWritePermission()) {
            try {
                String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
                String path = sdCard + File.separator + "Screenit-Images";
                String desiredPath = new File(path).getPath();
                File filecheck = new File(desiredPath);
                filecheck.mkdirs();
                String checkpath = settings.getString("ablageverzeichnis", desiredPath);
                File file = new File(checkpath);
                file.mkdirs();
                if (file.isDirectory()) {
                    listFile = file.listFiles();

                    if (listFile != null && listFile.length > 0) {
                        Arrays.sort(listFile, NewRecentComparator.getInstance());

                        float dpx = 5;
                        float scale = getResources().getDisplayMetrics().density;
                        int sidemargin = (int) (dpx * scale + 0.5f);

                        int desiredcount = standardprefs.getInt("settings_recentcount", 5);
                        int recentcount = (desiredcount < listFile.length) ? desiredcount : listFile.length;

                        // A thumbnail is added only while the strip shows fewer than recentcount
                        // thumbnails, so repeated refill calls cannot overfill it.
                        if (recentcount > llrecents.getChildCount()) {
                            if (indexpos == -1) {
                                // With 4 thumbnails shown, indexpos becomes 4, and listFile[length
                                // - 5] is picked: the fifth-newest file, the first one not already
                                // in the strip.
                                indexpos = llrecents.getChildCount();
                            }
                            final ImageView tempimage = new ImageView(this);
                            tempimage.setAdjustViewBounds(true);

                            final String tempdata = listFile[listFile.length - (indexpos + 1)].getName();
                            final String tempdirectory = listFile[listFile.length - (indexpos + 1)].getParent();
                            final File tempfile = listFile[listFile.length - (indexpos + 1)];

                            // Same sizing as LoadRecents, with an extra 200 ms delay before the
                            // image is loaded.
                            Picasso.with(this).load(listFile[listFile.length - (indexpos + 1)]).resize((int) (horizontalRecentsHeight / 1.7777), horizontalRecentsHeight).centerCrop().fade(300).withDelay(200).into(tempimage);
                            final int tempindexpos = indexpos;
                            final SwipeDismissTouchListener.DismissCallbacks tempsdtl = new SwipeDismissTouchListener.DismissCallbacks() {
                                @Override
                                public boolean canDismiss(Object token) {
                                    return true;
                                }

                                @Override
                                public void onDismiss(View view, Object token) {
                                    int currentindex = tempindexpos;

                                    // Finds the thumbnail's current slot, since other swipes may
                                    // have moved it after it was inserted.
                                    for (int j = 1; j <= llrecents.getChildCount(); j++) {
                                        if (llrecents.getChildAt(j - 1) == tempimage) {
                                            currentindex = j - 1;
                                        }
                                    }
                                    llrecents.removeView(tempimage);
                                    ShowUndoSnackbar(tempimage, tempfile, currentindex);
                                }
                            };

                            //SwipeDismissTouchListener
                            tempimage.setOnTouchListener(new SwipeDismissTouchListener(tempimage, null, tempsdtl));
                            tempimage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent launcherbildschirm = new Intent(Menubildschirm.this, Launcherbildschirm.class);
                                    launcherbildschirm.putExtra("data", tempdata);
                                    launcherbildschirm.putExtra("directory", tempdirectory);
                                    launcherbildschirm.putExtra("removetasks", false);
                                    startActivity(launcherbildschirm);
                                }
                            });
                            // Inserts at the computed slot, shifting later thumbnails to the
                            // right; the padding loop below then restores the gaps.
                            llrecents.addView(tempimage, indexpos);

                            //LinLayout padding margin
                            for (int j = 0; j <= llrecents.getChildCount() - 1; j++) {
                                if (j < llrecents.getChildCount() - 1) {
                                    llrecents.getChildAt(j).setPadding(0, 0, sidemargin, 0);
                                } else {
                                    llrecents.getChildAt(j).setPadding(0, 0, 0, 0);
                                }
                            }
                        }
                    }
                    listFile = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "Fehler: Load New Recent -- Pfad Falsch oder Berechtigung nicht Vorhanden -- " + e);
            }
        }
    }

    //New recent sorted by date (NewRecentComparator)
    static int compareNewRecent(File f1, File f2) {
        // Delegates so both sorts use the identical oldest-to-newest ordering.
        return compareRecents(f1, f2);
    }


    //In App Billing
    protected void InAppBilling() {
        // In App Billing Setup
        String base64EncodedPublicKey = Constants.screenit;

        // The helper is created here and disposed in onDestroy. Setup runs asynchronously and
        // reports back through onInAppBillingSetup.
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(InAppSetupFinishedListener.lambdaFactory$(this));

    }

    //In App Billing setup finished (InAppSetupFinishedListener)
    void onInAppBillingSetup(IabResult result) {

        // On failure the user sees a toast, the problem is reported to analytics, and inappfailed
        // stays true, which blocks the buy button, the purchase receiver and CheckPurchase.
        if (!result.isSuccess()) {
            // Oh noes, there was a problem.
            Log.d(TAG, "Problem setting up In-app Billing: " + result);
            //TODO Callback an User
            mTracker.send(new HitBuilders.EventBuilder().setCategory("In App Problem").setAction("Problem Setting Up In-app Billing" + result).build());
            Toast.makeText(Menubildschirm.this, R.string.menubildschirm_inapp_failed, Toast.LENGTH_LONG).show();
            inappfailed = true;
            return;
        }

        // Hooray, IAB is fully set up!  Now, let's get an inventory of stuff we own.
        Log.d(TAG, "In-app Billing setting up successful: " + result);
        inappfailed = false;
        // After a successful setup the inventory query runs, and its callback updates the price
        // and the purchase flags.
        CheckPurchase();
    }

    protected void CheckPurchase() {
        if (!inappfailed) {
            // The query also requests details for both product ids, which checkPurchase needs for
            // the full-version price. queryInventoryAsync can throw, for example while another
            // helper operation is in progress; such exceptions are logged to Answers.
            IabHelper.QueryInventoryFinishedListener mGotInventoryListener = CheckPurchaseListener.lambdaFactory$(this);

            List<String> additionalSkuList = new ArrayList<>();
            additionalSkuList.add(SKU_SCREENITFULL);
            additionalSkuList.add(SKU_SCREENIDONATE);

            if (mHelper != null) {
                try {
                    mHelper.queryInventoryAsync(true, additionalSkuList, null, mGotInventoryListener);

                } catch (Exception e) {
                    //TODO In den Crashlytics laden
                    Log.e(TAG, "Exception: " + e);
                    Answers.getInstance().logCustom(new CustomEvent("IN APP Exception")
                            .putCustomAttribute("Error Message", "" + e));
                }
            }
        }
    }

    //Inventory query finished (CheckPurchaseListener)
    void checkPurchase(IabResult result, Inventory inventory) {
        if (result.isFailure()) {
            Log.e(TAG, "Fehler: CheckPurchase error: " + result.toString());
            // When the query fails, the default price string is stored, so the buttons still show
            // a price.
            setScreenitFullPrice(getString(R.string.menubildschirm_inapp_standardprice));
            return;
        }

        // The live store price is cached in the trial store and written into the buy button text.
        setScreenitFullPrice(inventory.getSkuDetails(SKU_SCREENITFULL).getPrice());

        // Check for In-App purchases.
        // Does the user have the premium upgrade?
        if (inventory.hasPurchase(SKU_SCREENITFULL)) {
            Log.i(TAG, "User has Purchase!");
            SharedPreferences.Editor editor = trial.edit();
            editor.putBoolean("fullversionpurchase", true);
            editor.putBoolean("showAds", true);
            editor.apply();
            RemoveAdsOptions();

            //Backup Settings
            Backup();

        }
        //Check for InApp Donate
        if (inventory.hasPurchase(SKU_SCREENIDONATE)) {
            Log.i(TAG, "Purchase Successful!");
            SharedPreferences.Editor editor = trial.edit();
            editor.putBoolean("donate", true);
            editor.putBoolean("fullversionpurchase", true);
            editor.putBoolean("showAds", true);
            editor.apply();
            RemoveAdsOptions();

            //Backup Settings
            Backup();
        }
        //TODO Informieren
    }

    protected void BuyFullVersion() {
        if (!inappfailed) {

            IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = BuyFullVersionListener.lambdaFactory$(this);

            /*TODO Override method to provide your own developer payload strings.
            To generate strings, we recommend you use a unique identifier for the user such as:
                    a hash of the user's username on your server, or your application's internal ID for the user. In addition:
                    a length of 64 characters or less
                    a unique value for each user
            Do NOT use the device's serial number to generate developerPayload.
            Also, Do NOT use a static string. You must provide a string that is specific to a single user in your application.
            Furthermore, you should make it difficult to guess the values used in developerPayload,
            because developerPayload is used to prevent replay and other local attacks.*/
            PAYLOAD_USER = "screenit_full_purchase_payloaduser";

            try {
                // Request code 24321 ties the purchase result to this flow. It reaches
                // handleActivityResult in onActivityResult, which then calls the purchase
                // listener.
                mHelper.launchPurchaseFlow(this, SKU_SCREENITFULL, 24321, mPurchaseFinishedListener, PAYLOAD_USER);
            } catch (Exception e) {
                //TODO In den Crashlytics laden
                Log.e(TAG, "Exception: " + e);
                Answers.getInstance().logCustom(new CustomEvent("IN APP Exception")
                        .putCustomAttribute("Error Message", "" + e));
            }
        }
    }

    //Purchase finished (BuyFullVersionListener)
    void buyFullVersion(IabResult result, Purchase purchase) {
        // Failed or cancelled purchases are reported to analytics and change no stored state.
        if (result.isFailure()) {
            Log.d(TAG, "Error purchasing: " + result);
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Purchase Failed").setAction("Purchase Failed:" + TAG).build());
            return;
        }
        // The returned developer payload must match the value sent in BuyFullVersion; otherwise
        // the purchase is not recorded.
        if (!purchase.getDeveloperPayload().equals(PAYLOAD_USER)) {
            Log.d(TAG, "Error purchasing. Authenticity verification failed.");
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Purchase Failed").setAction("Purchase Failed DeveloperPayload:" + TAG).build());
            return;
        }

        // Only the full-version product is handled here: it is marked as bought, a backup is
        // requested, the buy button is hidden, ads are turned off, and FullDialog confirms the
        // purchase.
        if (purchase.getSku().equals(SKU_SCREENITFULL)) {
            // bought the premium upgrade!
            Log.i(TAG, "Purchase Successful!");
            SharedPreferences.Editor editor = trial.edit();
            editor.putBoolean("fullversionpurchase", true);
            editor.apply();
            //BackupSettings
            Backup();
            RemoveAdsOptions();
            //Ads deaktivieren
            SharedPreferences.Editor editor1 = trial.edit();
            editor1.putBoolean("showAds", false);
            editor1.apply();
            FullDialog();
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Purchase").setAction("User bought Full Version in: " + TAG).build());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // very important:
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (Exception e) {
                //TODO In den Crashlytics laden
                Log.e(TAG, "Exception: " + e);
                Answers.getInstance().logCustom(new CustomEvent("In App Exception")
                        .putCustomAttribute("Error Message", "" + e));
            }
        }
        mHelper = null;
    }

    protected String getScreenitFullPrice() {
        // Returns the last stored store price, or the default resource string before any price has
        // been stored, and mirrors it into PRICE_SCREENITFULL.
        final String getPrice = trial.getString("fullprice", getString(R.string.menubildschirm_inapp_standardprice));
        PRICE_SCREENITFULL = getPrice;
        return PRICE_SCREENITFULL;
    }

    protected void setScreenitFullPrice(String price) {
        // Persists the price so the next launch can label the buttons before billing answers.
        SharedPreferences.Editor editor = trial.edit();
        editor.putString("fullprice", price);
        editor.apply();
        PRICE_SCREENITFULL = price;
        final String getPrice = String.format(getResources().getString(R.string.inappbillingbildschirm_buypro), price);
        if(bbuypro!=null){ bbuypro.setText(getPrice); }

        Log.i(TAG, "Price is set to: " + price);
    }

    protected long getMinSinceInstall(Date installdate) {
        Date today = new Date();
        // Whole minutes, truncated: a difference of 90,000 ms gives 1 minute. A date in the future
        // gives a negative value.
        long diff = today.getTime() - installdate.getTime();
        long diffinmin = TimeUnit.MILLISECONDS.toMinutes(diff);
        return diffinmin;
    }

    protected Date getPackageInstallTime() {
        Date packageinstalltime = null;
        try {
            PackageManager pm = getBaseContext().getPackageManager();
            // firstInstallTime is when the package was first installed on this device. The method
            // returns null if the package lookup fails.
            PackageInfo pinfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            packageinstalltime = new Date(pinfo.firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageinstalltime;
    }

    public void Trial() {
        // Tester and full-version states both hide the buy button and switch ads off, and the
        // trial clock is never checked for them.
        if (trial.getBoolean("testeralpha", false)) {
            RemoveAdsOptions();
            //Ads deaktivieren
            SharedPreferences.Editor editor = trial.edit();
            editor.putBoolean("showAds", false);
            editor.apply();

        } else if (trial.getBoolean("fullversionpurchase", false)) {
            RemoveAdsOptions();
            //Ads deaktivieren
            SharedPreferences.Editor editor = trial.edit();
            editor.putBoolean("showAds", false);
            editor.apply();

        } else {
            long packagetimesinceinstall = getMinSinceInstall(getPackageInstallTime());
            Log.i(TAG, "packagetimesinceinstall= " + packagetimesinceinstall);

            // While the package is younger than 2880 minutes, the stored "InstallDate" also
            // counts. If a backup restore brought back an older date, the trial can end even
            // though the package itself is new.
            if (packagetimesinceinstall < TRIAL_TIME) {
                //Datum setzen
                Log.e(TAG, "InstallDate= " + trial.getString("InstallDate", null));
                String installdatestring = trial.getString("InstallDate", null);
                // The first run within the trial stores the current time and requests a backup, so
                // the date can be restored later.
                if (installdatestring == null) {
                    //Installdatetime anpassen
                    Date installtimenow = new Date();
                    SharedPreferences.Editor editor = trial.edit();
                    editor.putString("InstallDate", dataformatter.format(installtimenow));
                    editor.apply();
                    Backup();

                } else {
                    try {
                        Date installdate = dataformatter.parse(installdatestring);
                        if (getMinSinceInstall(installdate) > TRIAL_TIME) {
                            Log.i(TAG, "TrialEndeDialog: TrialInstallTime");
                            // Expired trial: "showAds" defaults to true when missing. If the user
                            // has not chosen ads, notifications are cleared and the trial-end
                            // dialog is shown. Otherwise ads stay on and the buy button is shown.
                            if (!trial.getBoolean("showAds", true)) {
                                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

                                TrialEndeDialog();
                            } else {
                                //Ads aktivieren
                                SharedPreferences.Editor editor = trial.edit();
                                editor.putBoolean("showAds", true);
                                editor.apply();

                                ShowAdsOptions();
                            }
                        }
                    } catch (Exception e) {
                        // A stored date that cannot be parsed is logged, and the expiry check is
                        // skipped on this call.
                        Log.e(TAG, "Error TriaDialog: " + e);
                    }
                }

            } else {
                // The package itself is older than the trial length, so the trial has ended
                // whatever date is stored.
                Log.i(TAG, "TrialEndeDialog: PackageInstallTime");
                if (!trial.getBoolean("showAds", true)) {
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

                    TrialEndeDialog();
                } else {
                    //Ads aktivieren
                    SharedPreferences.Editor editor = trial.edit();
                    editor.putBoolean("showAds", true);
                    editor.apply();

                    ShowAdsOptions();
                }
            }
        }
    }


    //Screen Service Management
    public void ServiceStarten() {
        // Clears the pending-start flag first, so a later permission grant does not start the
        // service a second time.
        StaticListener.StartAktiv = false;
        Trial();

        // A saved folder path is required. Without one, the service is not started and the setup
        // hint text is shown instead.
        if ((settings.getString("path", null)) != null) {
            //Start Screenit Service
            Log.i(TAG, "Path: " + settings.getString("path", null));

            // Lollipop and above start the floating capture service if "screenitFloat" (default
            // true) is set, and the content observer if the setting enables it. Older versions
            // start only the content observer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (settings.getBoolean("screenitFloat", true)) {
                    startService(new Intent(getApplicationContext(), CaptureScreen.class));
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Start Service - screenitFloat == true").build());
                }
                if (standardprefs.getBoolean("settings_contentobserver", false)) {
                    startService(new Intent(getApplicationContext(), ContentModificationService.class));
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Start Service - contentobserver == true").build());
                }
            } else {
                startService(new Intent(getApplicationContext(), ContentModificationService.class));
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Start Service - contentobserver == true").build());
            }

            // With both modes off on Lollipop or above, nothing was started, so the buttons stay
            // unchanged and the no-mode dialog points to settings.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && !settings.getBoolean("screenitFloat", true) && !standardprefs.getBoolean("settings_contentobserver", false)) {
                NoScreenshotModeDialog();

            } else {
                bstop.setEnabled(true);
                bstart.setEnabled(false);

                // capturestarts is read before it is incremented. The rate dialog therefore shows
                // on the 11th, 21st, 31st start and so on (counts 10, 20, 30 before the
                // increment), until "showratedialog" is cleared.
                int starts = settings.getInt("capturestarts", 0);
                if (starts == 2 && trial.getBoolean("testeralpha", false)) {
                    TesterDialog();
                }
                if (starts >= 10 && starts % 10 == 0 && settings.getBoolean("showratedialog", true)) {
                    RateItDialog();
                }

                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("capturestarts", starts + 1);
                editor.apply();

                DisplayedServiceActive = true;

            }


        } else {
            tgosetup.setVisibility(View.VISIBLE);
        }
    }

    public void ServiceStopen() {
        // Stopping also requires a saved path, mirroring ServiceStarten.
        if ((settings.getString("path", null)) != null) {
            //Stop Screenit Service
            tgosetup.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (settings.getBoolean("screenitFloat", true)) {
                    stopService(new Intent(getApplicationContext(), CaptureScreen.class));
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Stop Service - screenitFloat == true").build());
                }
                // The content observer is left running when "settings_combo_alwaysOn" is true,
                // which is its default; AlwaysOnComboStart starts it again on the next launch.
                if (standardprefs.getBoolean("settings_contentobserver", false) && !standardprefs.getBoolean("settings_combo_alwaysOn", true)) {
                    stopService(new Intent(getApplicationContext(), ContentModificationService.class));
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Stop Service - contentobserver == true").build());
                }
            } else {
                if (!standardprefs.getBoolean("settings_combo_alwaysOn", true)) {
                    stopService(new Intent(getApplicationContext(), ContentModificationService.class));
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Stop Service - screenitFloat == false").build());
                }
            }

            //Notification of the screenit Service wipe
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Removes the capture service's notification using the shared id.
            notificationManager.cancel(SERVICE_NOTIFICATION_ID);

            bstop.setEnabled(false);
            bstart.setEnabled(true);

            DisplayedServiceActive = false;
        } else {
            tgosetup.setVisibility(View.VISIBLE);
        }
    }

    //Always On Combo Start Mode
    public void AlwaysOnComboStart() {
        // Called at the top of onCreate, after the preference stores are opened, because it reads
        // them. The conditions mirror ServiceStarten and ServiceStopen: on Lollipop or above both
        // the content-observer and always-on settings are required; below Lollipop always-on and a
        // saved path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (standardprefs.getBoolean("settings_contentobserver", false)
                    && standardprefs.getBoolean("settings_combo_alwaysOn", true)) {
                startService(new Intent(getApplicationContext(), ContentModificationService.class));
            }
        } else if (standardprefs.getBoolean("settings_combo_alwaysOn", true) && settings.getString("path", null) != null) {
            startService(new Intent(getApplicationContext(), ContentModificationService.class));
        }
    }


    //Dialog, Permissions
    public void PfadSpeichern(String parentpath) {

        // A null path is only logged, and any previously saved path stays in place.
        if (parentpath != null) {

            SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
            editor.putString("path", parentpath);
            editor.apply();

            Log.i(TAG, "Saved Path: " + parentpath + " to SharedPrefernces settings");
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Screenshot Folder: " + TAG).setAction("Model: " + Build.BRAND + " - " + Build.MODEL + " Folder: " + parentpath).build());
        } else {
            Log.e(TAG, "Fehler: parentpath == null");
        }
    }

    public void SetScreenshotFolder() {

        //Screenshot-Ordner je nach vorhandenen Ordnern und Hersteller wählen
        final File defaultfile = Environment.getExternalStorageDirectory();
        final File Screenshotsdefaultfolder = new File(defaultfile, "Screenshots");

        final File defaultfile2 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        final File Screenshotsdefaultfolder2 = new File(defaultfile2, "Screenshots");

        final File defaultfile3 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final File Screenshotsdefaultfolder3 = new File(defaultfile3, "Screenshots");

        // When several candidate folders exist, samsung devices take the DCIM one and asus devices
        // the root one. Other brands take whichever existing folder holds the most entries, chosen
        // in a posted runnable. When only one exists, it is chosen. When none exist, the Pictures
        // folder is saved without being created.
        if (Screenshotsdefaultfolder3.exists() && Screenshotsdefaultfolder3.isDirectory()) {
            if (Screenshotsdefaultfolder2.exists() && Screenshotsdefaultfolder2.isDirectory()) {
                if (Screenshotsdefaultfolder.exists() && Screenshotsdefaultfolder.isDirectory()) {

                    if (Build.BRAND.equals("samsung")) PfadSpeichern(Screenshotsdefaultfolder2.getAbsolutePath());
                    else if (Build.BRAND.equals("asus")) PfadSpeichern(Screenshotsdefaultfolder.getAbsolutePath());
                    else {
                        final Handler handlerchoice = new Handler();
                        // Posting defers the folder counting to a later pass of the main thread's
                        // message loop.
                        handlerchoice.post(SetScreenshotFolderOneRunnable.newRunnable(this, Screenshotsdefaultfolder3, Screenshotsdefaultfolder2, Screenshotsdefaultfolder));
                    }
                } else {
                    if (Build.BRAND.equals("samsung")) PfadSpeichern(Screenshotsdefaultfolder2.getAbsolutePath());
                    else {
                        final Handler handlerchoice2 = new Handler();
                        handlerchoice2.post(SetScreenshotFolderTwoRunnable.newRunnable(this, Screenshotsdefaultfolder3, Screenshotsdefaultfolder2));
                    }
                }
            } else {
                if (Screenshotsdefaultfolder.exists() && Screenshotsdefaultfolder.isDirectory()) {
                    if (Build.BRAND.equals("asus")) PfadSpeichern(Screenshotsdefaultfolder.getAbsolutePath());
                    else {
                        final Handler handlerchoice3 = new Handler();
                        handlerchoice3.post(SetScreenshotFolderThreeRunnable.newRunnable(this, Screenshotsdefaultfolder3, Screenshotsdefaultfolder));
                    }
                } else {
                    PfadSpeichern(Screenshotsdefaultfolder3.getAbsolutePath());
                }
            }
        } else {
            if (Screenshotsdefaultfolder2.exists() && Screenshotsdefaultfolder2.isDirectory()) {
                if (Screenshotsdefaultfolder.exists() && Screenshotsdefaultfolder.isDirectory()) {
                    if (Build.BRAND.equals("samsung")) PfadSpeichern(Screenshotsdefaultfolder2.getAbsolutePath());
                    else if (Build.BRAND.equals("asus")) PfadSpeichern(Screenshotsdefaultfolder.getAbsolutePath());
                    else {
                        final Handler handlerchoice4 = new Handler();
                        handlerchoice4.post(SetScreenshotFolderFourRunnable.newRunnable(this, Screenshotsdefaultfolder2, Screenshotsdefaultfolder));
                    }
                } else {
                    PfadSpeichern(Screenshotsdefaultfolder2.getAbsolutePath());
                }
            } else {
                if (Screenshotsdefaultfolder.exists() && Screenshotsdefaultfolder.isDirectory()) {
                    if (Build.BRAND.equals("asus")) PfadSpeichern(Screenshotsdefaultfolder.getAbsolutePath());
                    else {
                        // With only the root folder present, asus takes it. samsung on Android M
                        // or above is given the DCIM path; every other device gets the Pictures
                        // path.
                        if (Build.BRAND.equals("samsung") && (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))  PfadSpeichern(Screenshotsdefaultfolder2.getAbsolutePath());
                        else PfadSpeichern(Screenshotsdefaultfolder3.getAbsolutePath());
                    }
                } else {
                    PfadSpeichern(Screenshotsdefaultfolder3.getAbsolutePath());
                }
            }
        }
    }

    //Folder with most screenshots (SetScreenshotFolderOneRunnable)
    void setScreenshotFolderOne(File Screenshotsdefaultfolder3, File Screenshotsdefaultfolder2, File Screenshotsdefaultfolder) {
        // The array is sorted in place by entry count, and the folder with the most entries is
        // saved. With a tie the earlier folder stays first, because only a strictly larger count
        // swaps.
        final File mostscreenshotfolder = MostScreenshotsInFolder(new File[]{Screenshotsdefaultfolder3, Screenshotsdefaultfolder2, Screenshotsdefaultfolder});
        PfadSpeichern(mostscreenshotfolder.getAbsolutePath());
    }

    //Folder with most screenshots (SetScreenshotFolderTwoRunnable)
    void setScreenshotFolderTwo(File Screenshotsdefaultfolder3, File Screenshotsdefaultfolder2) {
        final File mostscreenshotfolder2 = MostScreenshotsInFolder(new File[]{Screenshotsdefaultfolder3, Screenshotsdefaultfolder2});
        PfadSpeichern(mostscreenshotfolder2.getAbsolutePath());
    }

    //Folder with most screenshots (SetScreenshotFolderThreeRunnable)
    void setScreenshotFolderThree(File Screenshotsdefaultfolder3, File Screenshotsdefaultfolder) {
        final File mostscreenshotfolder3 = MostScreenshotsInFolder(new File[]{Screenshotsdefaultfolder3, Screenshotsdefaultfolder});
        PfadSpeichern(mostscreenshotfolder3.getAbsolutePath());
    }

    //Folder with most screenshots (SetScreenshotFolderFourRunnable)
    void setScreenshotFolderFour(File Screenshotsdefaultfolder2, File Screenshotsdefaultfolder) {
        final File mostscreenshotfolder4 = MostScreenshotsInFolder(new File[]{Screenshotsdefaultfolder2, Screenshotsdefaultfolder});
        PfadSpeichern(mostscreenshotfolder4.getAbsolutePath());
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void OverlayHolen() {
        //TODO Rahmen solange "anzeigen" bis berechtigung erteilt ist

        if (!Settings.canDrawOverlays(this)) {
            // Opens an in-app explanation screen for the overlay permission instead of the system
            // settings page. onClick calls this only on Android M and above.
            Intent intent_overlay = new Intent(this, DrawOverlaybildschirm.class);
            startActivity(intent_overlay);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void PermissionHolen() {
        // Here, thisActivity is the current activity
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionDialog();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    protected boolean hasStorageWritePermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }


    //AppIntro Setup
    protected void RunSetup(){
        // Order: billing setup starts asynchronously, the trial is evaluated right away, and the
        // buy button is then shown if the resulting state has ads on.
        InAppBilling();
        Trial();

        // Reads the flag that Trial() may just have written, so the ads state is the one after the
        // trial check.
        if (trial.getBoolean("showAds", false)) {
            ShowAdsOptions();
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Ads").setAction("User with ads enabled").build());
        }
    }



    //Gallery Circle Reveal Anim
    public static Point getRealScreenSize(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        // API 17 and above report the full display size including system bars. API 14 to 16 use
        // reflection on the raw size methods. Any reflection failure, or an older API, leaves the
        // point at 0, 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                size.x = (Integer) mGetRawW.invoke(display);
                size.y = (Integer) mGetRawH.invoke(display);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }
        return size;
    }

    public static Point getAppUsableScreenSize(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getSize reports the area available to the app, excluding system decorations such as a
        // navigation bar.
        display.getSize(size);
        return size;
    }

    public int getNavigationBarSize(Context c) {
        Point appUsableSize = getAppUsableScreenSize(c);
        Point realScreenSize = getRealScreenSize(c);

        // navigation bar on the side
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

    public int getNavigationBarHeight() {
        return getNavigationBarSize(this);
    }

    @Override
    public int DPinPixels(int StandardDP){
        float scale = this.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 20 dp at density 2.625 gives 52.5 + 0.5 = 53 px.
        return (int) (StandardDP * scale + 0.5f);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Animator animateRevealColorFromCoordinates(View viewRoot, @ColorRes int color, int x, int y) {
        // The circle starts with the diagonal of a 20 dp square, about 28 dp, roughly the FAB's
        // size, and grows to the overlay's diagonal so that it covers the whole view.
        float radius = (float) Math.hypot(DPinPixels(20), DPinPixels(20));
        float finalRadius = (float) Math.hypot(viewRoot.getWidth(), viewRoot.getHeight());

        final Intent tempintent = new Intent(this,Gallerybildschirm.class);

        Animator anim = ViewAnimationUtils.createCircularReveal(viewRoot, x, y, radius, finalRadius);
        viewRoot.setBackgroundColor(ContextCompat.getColor(this, color));
        anim.setDuration(getResources().getInteger(R.integer.anim_duration_long));
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The gallery starts when the animation begins, not when it ends, and
                // galleryopened lets onResume play the reverse reveal when the user returns.
                galleryopened=true;
                startActivity(tempintent);
            }

        });

        anim.start();
        return anim;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void animateRevealHide(final View viewRoot, @ColorRes int color) {
            // Centre of the FAB, the same point the opening reveal used, so the circle shrinks
            // back into the button.
            int cx = (int) (fab_gallery.getX() + fab_gallery.getWidth() / 2);
            int cy = (int) (fab_gallery.getY() + fab_gallery.getHeight() / 2);

            float finalRadius = (float) Math.hypot(viewRoot.getWidth(), viewRoot.getHeight());
            float startRadius = (float) Math.hypot(DPinPixels(20), DPinPixels(20));

            Animator anim =
                    ViewAnimationUtils.createCircularReveal(viewRoot, cx, cy, finalRadius, startRadius);
            viewRoot.setBackgroundColor(ContextCompat.getColor(this, color));
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // After the shrink, the overlay becomes transparent so it no longer covers the
                    // menu.
                    viewRoot.setBackgroundColor(ContextCompat.getColor(Menubildschirm.this.getBaseContext(), R.color.transparent));
                }
            });

            anim.setDuration(getResources().getInteger(R.integer.anim_duration_medium));
            anim.start();
    }

    private void revealGalleryActivity(float x, float y){
        // The float centre is truncated to whole pixels for createCircularReveal.
        animateRevealColorFromCoordinates(fab_gallery_overlayview, R.color.primary_screenit, (int)x, (int)y);
    }


}
