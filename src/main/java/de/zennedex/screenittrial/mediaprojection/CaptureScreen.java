/*
 * Runs a floating overlay service that takes screenshots through a MediaProjection. A draggable
 * head button opens a menu of capture modes: full screen, without status bar, without status and
 * navigation bar, or a dragged free rectangle. The menu also has a toggle for an external
 * clean-status-bar app. A capture request hides the head and starts GetScreenActivity; the
 * SCREEN_IT_CAPTURE_START event then makes CaptureScreenshot build a virtual display on a worker
 * looper, and ImageAvailableListener crops its first frame, writes a PNG and calls
 * stopProjectionAndContinue, which stops the projection and, by preference, opens the editor,
 * posts a notification or shows a popup. The static flags imageinprocessing and imageprocessed and
 * a 20-second timeout keep one capture running at a time, while view changes are posted to the
 * main looper through capturehandler and projection work runs on mHandler.
 */
package de.zennedex.screenittrial.mediaprojection;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.StaticContent.StaticListener;
import de.zennedex.screenittrial.activites.Launcherbildschirm;
import de.zennedex.screenittrial.activites.Menubildschirm;
import de.zennedex.screenittrial.activites.Settingsbildschirm;
import de.zennedex.screenittrial.activites.SettingsbildschirmApi21;
import de.zennedex.screenittrial.contentobserver.ContentModificationService;
import de.zennedex.screenittrial.eventbus.MessageEvent;
import de.zennedex.screenittrial.notificationreceiver.CloseInfinite;
import de.zennedex.screenittrial.notificationreceiver.DeleteImage;
import de.zennedex.screenittrial.notificationreceiver.OpenImage;
import de.zennedex.screenittrial.notificationreceiver.ShareImage;
import de.zennedex.screenittrial.notificationreceiver.StartService;
import de.zennedex.screenittrial.notificationreceiver.StopService;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Service that owns every overlay window, the projection objects and the capture state; it also
 * receives the clicks of all menu buttons and intro tooltips through onClick.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CaptureScreen extends Service implements View.OnClickListener {

    public static final String TAG = CaptureScreen.class.getSimpleName();

    /**
     * Flags passed to createVirtualDisplay in createImageReaderAndDisplay; the display created
     * with them renders into the ImageReader surface.
     */
    private static final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;

    /**
     * Static, so it outlives this instance; set true in onStartCommand and cleared in
     * CaptureBeenden and onDestroy.
     */
    public static boolean FloatServiceActive = false;
    /**
     * True from the start of a capture request until the frame is saved, the capture is abandoned
     * or the timeout fires; both StarteScreenshot overloads refuse to start while it is set.
     */
    public static boolean imageinprocessing;
    /**
     * Set when the first frame of the current capture is taken; later frames are then ignored,
     * autoCancelCapture skips its error path, and stopProjectionAndContinue shows a result only
     * while it is true.
     */
    public static boolean imageprocessed;
    /**
     * Notification ids; InfiniteBenachrichtigung and ServiceBenachrichtigung each cancel the
     * other's id before posting, so those two never show together.
     */
    public static int INFINITE_NOTIFICATION_ID = 56389;
    public static int SERVICE_NOTIFICATION_ID = 30293;
    public static int SILENT_NOTIFICATION_ID = 62309;
    /**
     * Protected static, so it outlives a service instance; openScreenshotPermission sets it, the
     * stop callback clears it, and each capture step checks it for null before use.
     */
    protected static MediaProjection sMediaProjection;
    /**
     * Result intent of the projection permission; cleared at service start and at each capture
     * start, and CaptureScreenshot goes ahead only once it has been set again.
     */
    public static Intent screenshotPermission;

    /**
     * status holds the screenshot counter; settings holds head positions, notification switches
     * and directories; standardprefs holds the settings_* switches read throughout the class.
     */
    SharedPreferences status;
    SharedPreferences settings;
    SharedPreferences standardprefs;

    /**
     * CaptureScreenshot resolves and creates STORE_DIRECTORY, while the PNG is written to
     * CUSTOM_DIRECTORY, which ImageAvailableListener sets from the ablageverzeichnis setting and
     * hands to the editor intent.
     */
    private static String STORE_DIRECTORY;
    private static String CUSTOM_DIRECTORY;
    private static SimpleDateFormat SCREENSHOT_FILE_FORMAT;
    /**
     * File name of the last saved screenshot; null from the start of a capture until a frame is
     * written.
     */
    public String IMAGE_NAME_STRING;
    private File IMAGE_FILE;
    /**
     * Free-selection rectangle in pixels, copied from the dragged rectangle and used only when
     * FREE_MODE is set.
     */
    private int free_left;
    private int free_top;
    private int free_right;
    private int free_bottom;
    /**
     * Crop mode of the pending capture, set by the StarteScreenshot overload;
     * ImageAvailableListener applies the status-bar, then navigation-bar, then free-rectangle crop
     * in that order.
     */
    private boolean NAV_BAR_CROP;
    private boolean STA_BAR_CROP;
    private boolean FREE_MODE;
    /**
     * capturehandler runs on the main looper and carries view changes; mHandler runs on the worker
     * thread from onCreate and carries reader, display and result work; autocancelHandler holds
     * the 20-second timeout of the current capture.
     */
    private Handler capturehandler;
    private Handler autocancelHandler;
    private Handler mHandler;
    private MediaProjectionManager mProjectionManager;

    private Display mDisplay;
    private ImageReader mImageReader;
    private VirtualDisplay mVirtualDisplay;

    private static final String SCREENCAP_NAME = "virtualscreen";
    /**
     * Capture size; set to the real display size before each capture and then reduced in place by
     * the cropping steps, so afterwards it describes the saved image.
     */
    private int mWidth;
    private int mHeight;
    private int mDensity;

    FloatingActionMenu screenitheadButton;
    FloatingActionButton fab_screennormal, fab_freeselection, fab_screenNoSta, fab_screenNoStaNoNav, fab_cleanstatusbar;

    WindowManager windowManager;
    RelativeLayout screenitheadView;
    ImageView removeheadImage;
    RelativeLayout removeheadView;

    private LinearLayout textViewcore, textViewnormal, textViewfreeselection, textViewnosta, textViewnostanonav, textViewcleanstatusbar;
    private TextView tvintrocore, tvintronormal, tvintrofreeselection, tvintronosta, tvintronostanonav, tvintrocleanstatusbar;

    private boolean cleanstatusbarActive = false;
    /**
     * Tooltip widths measured once after the first layout and pinned back onto the layouts,
     * because the tooltip text changes when clean-status-bar mode toggles.
     */
    private int textViewnostanonavWIDTH = 0;
    private int textViewcleanstatusbarWIDTH = 0;
    private int textViewcleanstatusbarWIDTH_DEAC = 0;

    AppCompatDialog popupdialog;
    AppCompatDialog cleanstatusbardialog;

    /**
     * szWindow is the usable window size, refreshed on rotation; isLeft says which edge the head
     * rests on and decides which side the tooltips are drawn on.
     */
    Point szWindow = new Point();
    private boolean isLeft = true;
    int x_init_cord, y_init_cord, x_init_margin, y_init_margin;
    boolean ismoveclosed = false;

    /**
     * Set by onConfigurationChanged; decides whether the navigation-bar crop trims the width
     * (landscape) or the height (portrait).
     */
    private boolean orientationlandscape = false;

    /**
     * Full-screen overlay holding the rectangle-drag view used by free selection.
     */
    private RelativeLayout dragRectLayout;



    @Override
    public void onCreate(){
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        status = getSharedPreferences("status", Context.MODE_PRIVATE);
        standardprefs = PreferenceManager.getDefaultSharedPreferences(this);

        orientationlandscape = false;
        // Main-looper handler, so code running on mHandler or on an EventBus background thread can
        // hand view changes to the UI thread.
        capturehandler = new Handler(Looper.getMainLooper());
        // Worker thread with its own looper; mHandler is assigned inside run(), so it stays null
        // until the thread has started, which onDestroy checks for. The image reader, virtual
        // display and result steps run on it.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mHandler = new Handler();
                Looper.loop();
            }
        }.start();
        // Registered so onMessageEvent receives SCREEN_IT_CAPTURE_START; unregistered in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * Damped cosine used by the snap and tooltip animations: equals scale at step 0 and swings
     * around zero with shrinking amplitude. With scale 200, step 0 gives 200, step 20 about -2,
     * step 39 about -23 (overshoot past the target) and step 100, the last tick of a 500 ms timer
     * with 5 ms ticks, about -0.1.
     */
    private double bounceValue(long step, long scale) {
        return scale * Math.exp(-0.055 * step) * Math.cos(0.08 * step);
    }

    // Mirrors an x position across the screen center, taking the head width into account
    private int Punktspiegelung(int x_cord, boolean inverse) {
        // Both branches reduce to 2*(szWindow.x/2) - x_cord - head width, the distance between the
        // head's right side and the screen's right edge; the map is its own inverse. With width
        // 1080 and a 160-pixel head, 700 maps to 220 and 220 back to 700.
        return inverse ? szWindow.x / 2 - (szWindow.x / 2 - x_cord) * -1 - screenitheadView.getWidth()
                : szWindow.x / 2 + (szWindow.x / 2 - x_cord) - screenitheadView.getWidth();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()- startId:" + startId);
        Log.d(TAG, "Service.START_STICKY: " + Service.START_STICKY);
        // A non-null head button means handleStart already ran, so a repeated start command only
        // logs and leaves the overlay as it is.
        if (screenitheadButton == null) {
            if (settings.getBoolean("benachrichtigungaktiv", true)) {
                ServiceBenachrichtigung();
            }
            handleStart();
            // Clears any stored permission result so the first capture asks for it anew.
            screenshotPermission = null;
            Menubildschirm.DisplayedServiceActive = true;
            FloatServiceActive = true;
            // Tells event-bus subscribers that the service state changed.
            EventBus.getDefault().post(new MessageEvent("SCREEN_IT_SERVICE_UPDATE"));
        } else {
            Log.e(TAG, "Fehler: Doppelter Start aufgerufen!");
        }
        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance has no head button yet and builds the overlay again here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The usable size is refreshed first; every clamp below compares against the new
        // orientation.
        windowManager.getDefaultDisplay().getSize(szWindow);
        final WindowManager.LayoutParams screenitheadParam = (WindowManager.LayoutParams) screenitheadView.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "CaptureService.onConfigurationChanged: LANDSCAPE");
            orientationlandscape = true;
            IntroAusblenden();
            // Keeps the head inside the new height: with height 1080, head height 200 and status
            // bar 63, a y of 900 becomes 1080 - 263 = 817.
            if (screenitheadParam.y + (screenitheadView.getHeight() + getStatusBarHeight()) > szWindow.y) {
                screenitheadParam.y = szWindow.y - (screenitheadView.getHeight() + getStatusBarHeight());
                if(screenitheadView.isAttachedToWindow()) {
                    windowManager.updateViewLayout(screenitheadView, screenitheadParam);
                }
            }
            // A head not resting on the left edge goes right: resetPosition(szWindow.x) finds its
            // center past the middle and runs moveToRight starting from szWindow.x.
            if (screenitheadParam.x != 0 && screenitheadParam.x < szWindow.x) {
                resetPosition(szWindow.x);
            }

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "CaptureService.onConfigurationChanged: PORTRAIT");
            orientationlandscape = false;
            IntroAusblenden();
            // In portrait only a head left beyond the narrower width is pulled back, through the
            // same moveToRight path.
            if (screenitheadParam.x > szWindow.x) {
                resetPosition(szWindow.x);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // EndCleanStatusBar acts only while the mode is on and then broadcasts the off toggle to
        // the external app.
        EndCleanStatusBar();
        EventBus.getDefault().unregister(this);
        // quitSafely still runs what is already posted, such as the result step that a close
        // after the screenshot races with; only delayed work is dropped.
        if (mHandler != null) mHandler.getLooper().quitSafely();
        FloatServiceActive = false;
        // CaptureBeenden may already have detached the head and the remove area, hence the
        // attachment checks.
        if(screenitheadView != null && screenitheadView.isAttachedToWindow()) {
            windowManager.removeView(screenitheadView);
        }
        if(removeheadView != null && removeheadView.isAttachedToWindow()) {
            windowManager.removeView(removeheadView);
        }
        // The six tooltips are created and added by InitiateTextViews.
        if (textViewcore != null) windowManager.removeView(textViewcore);
        if (textViewnormal != null) windowManager.removeView(textViewnormal);
        if (textViewfreeselection != null) windowManager.removeView(textViewfreeselection);
        if (textViewnosta != null) windowManager.removeView(textViewnosta);
        if (textViewnostanonav != null) windowManager.removeView(textViewnostanonav);
        if (textViewcleanstatusbar != null) windowManager.removeView(textViewcleanstatusbar);
        if (dragRectLayout != null && dragRectLayout.isAttachedToWindow()) {
            windowManager.removeView(dragRectLayout);
        }
    }

    /**
     * Delivered on an EventBus background thread, so CaptureScreenshot runs off the UI thread; its
     * view changes go through capturehandler.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(MessageEvent event) {
        if(event.message.equals("SCREEN_IT_CAPTURE_START")) {
            CaptureScreenshot();
        }
    }

    @Override
    public void onClick(View v) {
        // Tooltips and head are hidden before each capture; the head stays hidden until
        // HeadEinblenden shows it when the capture ends or fails.
        if(v == fab_screennormal || v == tvintronormal) {
            IntroAusblenden();
            HeadAusblenden();
            StarteScreenshot(false, false);
        }
        if(v == fab_freeselection || v == tvintrofreeselection){
            IntroAusblenden();
            HeadAusblenden();
            // Free selection only shows the drag overlay; the capture itself starts from
            // onRectFinished in InitiateDragRectView.
            dragRectLayout.setVisibility(View.VISIBLE);
        }
        if(v == fab_screenNoSta || v == tvintronosta){
            IntroAusblenden();
            HeadAusblenden();
            StarteScreenshot(false, true);
        }
        if (v == fab_screenNoStaNoNav || v == tvintronostanonav){
            IntroAusblenden();
            HeadAusblenden();
            // While clean-status-bar mode is on, the status bar is kept and only the navigation
            // bar is cropped.
            if(cleanstatusbarActive) StarteScreenshot(true, false);
            else StarteScreenshot(true, true);
        }
        if(v == fab_cleanstatusbar || v == tvintrocleanstatusbar){
            // The toggle needs the external clean-status-bar app; without it a dialog offers its
            // store page or hiding this button.
            if (isPackageInstalled("com.emmaguy.cleanstatusbar", getPackageManager())) {
                if (!cleanstatusbarActive) {
                    StartCleanStatusBar();
                } else {
                    EndCleanStatusBar();
                }
            } else {
                CleanStatusBarDialog();
            }
        }
    }

    /**
     * Rounds to the nearest pixel: with density 2.625, 10 dp is 26.25 + 0.5, truncated to 26.
     */
    public int DPinPixels(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Physical display size including system bars. Below API 17 the raw size getters are called by
     * reflection; if that fails, or below API 14, the point stays 0,0.
     */
    public static Point getRealScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(screenSize);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {

                screenSize.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                screenSize.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);

            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }
        return screenSize;
    }

    /**
     * Size available to apps, without the navigation bar.
     */
    public static Point getAppUsableScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public int getNavigationBarHeight() {
        return getNavigationBarSize(this);
    }

    /**
     * Navigation bar thickness from real minus usable size, right side checked first. Real
     * 1920x1080 with usable 1794x1080 gives 126 on the right; real 1080x1920 with usable 1080x1794
     * gives 126 at the bottom; equal sizes give 0, which hides the no-navigation-bar menu entry.
     */
    public int getNavigationBarSize(Context context) {
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // navigation bar at the right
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

    /**
     * Reads the system status_bar_height dimension; returns 0 when the resource is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * A NameNotFoundException from the package manager counts as not installed.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * With no projection the capture is abandoned: head shown, flag reset, teardown queued,
     * timeout cancelled. Otherwise the real display size fixes the frame size, and reader and
     * display are created on mHandler 200 ms later; the click that started the capture had already
     * set the head GONE.
     */
    private void createVirtualDisplay() {
        if (sMediaProjection == null) {
            imageinprocessing = false;
            HeadEinblenden();
            stopProjectionAndContinue();
            autocancelHandler.removeCallbacksAndMessages(null);
        } else {
            Point size = new Point();
            mDisplay.getRealSize(size);
            mWidth = size.x;
            mHeight = size.y;
            mHandler.postDelayed(CreateImageReaderAndDisplayRunnable.factory(this), 200);
        }
    }

    /**
     * Creates a two-image RGBA_8888 reader at full display size and a virtual display rendering
     * into its surface; frames then arrive on mHandler through ImageAvailableListener.
     */
    void createImageReaderAndDisplay() {
        Log.i(TAG, "mWidth= " + mWidth + " mHeight= " + mHeight);
        mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
        // The stop callback can clear the projection during the 200 ms delay, so it is checked
        // again here.
        if (sMediaProjection != null) {
            try {
                // A failure is logged to Answers and leaves mVirtualDisplay unset; no frame
                // arrives, so the 20-second timeout ends the capture.
                mVirtualDisplay = sMediaProjection.createVirtualDisplay(SCREENCAP_NAME, mWidth, mHeight, mDensity, VIRTUAL_DISPLAY_FLAGS, mImageReader.getSurface(), null, mHandler);
            } catch (Exception e) {
                Log.e(TAG, "Invalid Media Projection Error: " + e);
                Answers.getInstance().logCustom(new CustomEvent("Invalid Media Projection").putCustomAttribute("Error", "Error (Invalid Media): " + e));
            }
        } else {
            imageinprocessing = false;
            HeadEinblenden();
            stopProjectionAndContinue();
            autocancelHandler.removeCallbacksAndMessages(null);
        }
        // Attached on every path; the listener does nothing unless a frame actually arrives.
        mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), mHandler);
    }

    /**
     * Queues stopProjectionAndShowResult on mHandler behind any frame work already queued there;
     * when a frame was saved and settings_closepopup is on, it also asks the main thread to shut
     * the whole service down.
     */
    private void stopProjectionAndContinue() {
        mHandler.post(StopProjectionAndShowResultRunnable.factory(this));
        if (imageprocessed && standardprefs.getBoolean("settings_closepopup", false)) {
            capturehandler.post(CloseAfterScreenshotRunnable.factory(this));
        }
    }

    void stopProjectionAndShowResult() {
        // Stopping fires MediaProjectionStopCallback, which releases the display and the reader.
        if (sMediaProjection != null) {
            sMediaProjection.stop();
        }
        // The result depends on two settings and needs a saved frame: neither silent nor popup
        // opens the editor with file name and directory; silent alone posts the picture
        // notification; silent with popup posts it and shows the popup; popup alone shows the
        // popup. A failed or cancelled capture shows nothing.
        if (imageprocessed && !standardprefs.getBoolean("settings_silent", false) && !standardprefs.getBoolean("settings_float_popup", false)) {
            Log.i(TAG, "settings silent != true");
            Intent bearbeitenIntent = new Intent(getBaseContext(), Launcherbildschirm.class);
            bearbeitenIntent.addFlags((Intent.FLAG_ACTIVITY_CLEAR_TOP) | (Intent.FLAG_ACTIVITY_CLEAR_TASK) | (Intent.FLAG_ACTIVITY_NEW_TASK));
            bearbeitenIntent.putExtra("data", IMAGE_NAME_STRING);
            bearbeitenIntent.putExtra("directory", CUSTOM_DIRECTORY);
            bearbeitenIntent.putExtra("removetasks", true);
            getApplication().startActivity(bearbeitenIntent);
        } else if (imageprocessed && standardprefs.getBoolean("settings_silent", false) && !standardprefs.getBoolean("settings_float_popup", false)) {
            Log.i(TAG, "settings silent == true");
            File file = new File(CUSTOM_DIRECTORY, IMAGE_NAME_STRING);
            // Published in StaticListener; the intents built in SilentBenachrichtigung carry no
            // file extra.
            StaticListener.fullimagepath = file.getAbsolutePath();
            SilentBenachrichtigung(file);
        } else if (imageprocessed && standardprefs.getBoolean("settings_silent", false) && standardprefs.getBoolean("settings_float_popup", false)) {
            Log.i(TAG, "settings silent == true");
            File file = new File(CUSTOM_DIRECTORY, IMAGE_NAME_STRING);
            StaticListener.fullimagepath = file.getAbsolutePath();
            SilentBenachrichtigung(file);
            PopupDialog();
        } else if (imageprocessed && standardprefs.getBoolean("settings_float_popup", false)) {
            PopupDialog();
        }
    }

    void closeAfterScreenshot() {
        CaptureBeenden();
    }

    /**
     * Shuts the service down from inside: removes head and remove area at once, updates the
     * menu-screen flag and the notification, posts the state event and stops itself; onDestroy
     * then removes the remaining overlays.
     */
    void CaptureBeenden() {
        EndCleanStatusBar();
        FloatServiceActive = false;
        if (screenitheadView != null && screenitheadView.isAttachedToWindow()) {
            windowManager.removeViewImmediate(screenitheadView);
        }
        if (removeheadView != null && removeheadView.isAttachedToWindow()) {
            windowManager.removeViewImmediate(removeheadView);
        }
        // If the content-observer service runs and is not set to stay on, the menu keeps showing a
        // running service; otherwise the service counts as stopped and either the infinite
        // notification replaces the service notification or all of the app's notifications are
        // cleared.
        if (ContentModificationService.ComboServiceActive && !standardprefs.getBoolean("settings_combo_alwaysOn", true)) {
            Menubildschirm.DisplayedServiceActive = true;
        } else {
            Menubildschirm.DisplayedServiceActive = false;
            if (settings.getBoolean("infinite", true)) {
                InfiniteBenachrichtigung();
            } else {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            }
        }
        EventBus.getDefault().post(new MessageEvent("SCREEN_IT_SERVICE_UPDATE"));
        stopService(new Intent(this, CaptureScreen.class));
    }

    protected boolean hasScreenshotPermission() {
        return screenshotPermission != null;
    }

    /**
     * Reuses a stored permission result if there is one, else launches GetScreenActivity to ask
     * for it; runtime errors from either path are only logged.
     */
    protected void getScreenshotPermission() {
        try {
            if (hasScreenshotPermission()) {
                openScreenshotPermission();
            } else {
                openScreenshotPermissionRequester();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Fehler getScreenshotPermission()");
            Answers.getInstance().logCustom(new CustomEvent("getScreenshotPermission() Fehler").putCustomAttribute("Error Message", "" + e));
        }
    }

    /**
     * Replaces any running projection with one built from a clone of the stored result, then
     * captures at once.
     */
    protected void openScreenshotPermission() {
        if (sMediaProjection != null) {
            sMediaProjection.stop();
            sMediaProjection = null;
        }
        sMediaProjection = mProjectionManager.getMediaProjection(Activity.RESULT_OK, (Intent) screenshotPermission.clone());
        CaptureScreenshot();
    }

    /**
     * Started from a service, which needs FLAG_ACTIVITY_NEW_TASK; MULTIPLE_TASK lets a new task be
     * created even when one already exists.
     */
    protected void openScreenshotPermissionRequester() {
        Intent intent = new Intent(this, GetScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(intent);
    }

    /**
     * Screen location with y reduced by the status bar height; FabDarstellung stores it as the
     * head's start position.
     */
    protected int[] getRealLocationOnScreen(View vv) {
        int[] loc = new int[2];
        vv.getLocationOnScreen(loc);
        loc[1] = loc[1] - getStatusBarHeight();
        return loc;
    }

    /**
     * Tooltip anchor beside vv: screen location with y reduced by the status bar and moved down by
     * the tooltip text's top padding.
     */
    protected int[] DrawLocationOnScreen(View vv, TextView tv) {
        int[] loc = new int[2];
        vv.getLocationOnScreen(loc);
        loc[1] = loc[1] - getStatusBarHeight() + tv.getPaddingTop();
        return loc;
    }

    /**
     * Pins a tooltip's window width: the two tooltips whose text changes with clean-status-bar
     * mode get their stored widths, every other one its current measured width.
     */
    protected void CorrectLayoutViewWIDTH(LinearLayout view) {
        if (view == textViewnostanonav) {
            view.getLayoutParams().width = textViewnostanonavWIDTH;
        } else if (view == textViewcleanstatusbar) {
            if (!cleanstatusbarActive) {
                view.getLayoutParams().width = textViewcleanstatusbarWIDTH_DEAC;
            } else {
                view.getLayoutParams().width = textViewcleanstatusbarWIDTH;
            }
        } else {
            view.getLayoutParams().width = view.getWidth();
        }
    }

    /**
     * Same as CorrectLayoutViewWIDTH, and also returns the width applied, which MOVEIntro uses to
     * place right-side tooltips.
     */
    protected int GetCorrectLayoutViewWIDTH(LinearLayout view) {
        int width;
        if (view == textViewnostanonav) {
            view.getLayoutParams().width = textViewnostanonavWIDTH;
            width = textViewnostanonavWIDTH;
        } else if (view == textViewcleanstatusbar) {
            if (!cleanstatusbarActive) {
                view.getLayoutParams().width = textViewcleanstatusbarWIDTH_DEAC;
                width = textViewcleanstatusbarWIDTH_DEAC;
            } else {
                view.getLayoutParams().width = textViewcleanstatusbarWIDTH;
                width = textViewcleanstatusbarWIDTH;
            }
        } else {
            view.getLayoutParams().width = view.getWidth();
            width = view.getWidth();
        }
        return width;
    }

    /**
     * With settings_float_direct a tap captures the full screen directly; otherwise it opens or
     * closes the mode menu.
     */
    final void screenitheadButton_click() {
        Log.i(TAG, "Into screenitheadButton_click()");
        IntroAusblenden();
        if (standardprefs.getBoolean("settings_float_direct", false)) {
            IntroAusblenden();
            HeadAusblenden();
            StarteScreenshot(false, false);
        } else if (screenitheadButton.isOpened()) {
            FabDarstellung(true, true);
        } else {
            FabDarstellung(false, true);
        }
    }

    /**
     * Places the remove area centered horizontally, 10 dp above the bottom: with width 1080, a 200
     * by 150 pixel view, height 1794 and 10 dp = 26, x = 440 and y = 1618.
     */
    final void screenitheadButton_longclick() {
        Log.d(TAG, "Into screenitButton_longclick()");
        WindowManager.LayoutParams removeheadParam = (WindowManager.LayoutParams) removeheadView.getLayoutParams();
        int x = (szWindow.x - removeheadView.getWidth()) / 2;
        int y = szWindow.y - removeheadView.getHeight() - DPinPixels(10);
        removeheadParam.x = x;
        removeheadParam.y = y;
        if (removeheadView.isAttachedToWindow()) {
            windowManager.updateViewLayout(removeheadView, removeheadParam);
        }
    }

    /**
     * Animated closing toggles the menu and hides the buttons after 400 ms; instant closing hides
     * them and toggles without animation. Opening shows each button enabled in settings, opens the
     * menu with tooltips after 200 ms and saves the head position.
     */
    public void FabDarstellung(boolean close, boolean animated) {
        if (close) {
            if (animated) {
                screenitheadButton.toggle(true);
                new Handler().postDelayed(HideFabButtonsRunnable.factory(this), 400);
            } else {
                new Handler().post(CloseFabMenuInstantlyRunnable.factory(this));
            }
        } else {
            if (standardprefs.getBoolean("settings_float_screennormal", true)) fab_screennormal.setVisibility(View.VISIBLE);
            if (standardprefs.getBoolean("settings_float_freeselection", true)) fab_freeselection.setVisibility(View.VISIBLE);
            // No-status-bar capture is not offered while clean-status-bar mode runs.
            if (!cleanstatusbarActive && standardprefs.getBoolean("settings_float_screenNoSta", true)) fab_screenNoSta.setVisibility(View.VISIBLE);
            // The no-navigation-bar entry appears only if a navigation bar was detected.
            if (getNavigationBarHeight() != 0 && standardprefs.getBoolean("settings_float_screenNoStaNoNav", true)) fab_screenNoStaNoNav.setVisibility(View.VISIBLE);
            if (standardprefs.getBoolean("settings_float_cleanstatusbar", false)) fab_cleanstatusbar.setVisibility(View.VISIBLE);
            new Handler().postDelayed(OpenFabMenuWithIntrosRunnable.factory(this), 200);
            SharedPreferences.Editor ed = settings.edit();
            // The saved y excludes the status bar; handleStart reads both values back when
            // settings_float_rememberposition is on.
            int[] startpos = getRealLocationOnScreen(screenitheadView);
            ed.putInt("StartPositionX", startpos[0]);
            ed.putInt("StartPositionY", startpos[1]);
            ed.apply();
        }
    }

    void hideFabButtons() {
        fab_screennormal.setVisibility(View.GONE);
        fab_freeselection.setVisibility(View.GONE);
        fab_screenNoSta.setVisibility(View.GONE);
        fab_screenNoStaNoNav.setVisibility(View.GONE);
        fab_cleanstatusbar.setVisibility(View.GONE);
    }

    void closeFabMenuInstantly() {
        hideFabButtons();
        screenitheadButton.toggle(false);
    }

    /**
     * Opens the menu and puts a tooltip beside each button; the conditions are the same as in
     * FabDarstellung, so tooltips appear exactly for the visible buttons.
     */
    void openFabMenuWithIntros() {
        screenitheadButton.toggle(true);
        if (standardprefs.getBoolean("settings_float_screennormal", true)) {
            DisplayIntro(getString(R.string.capturescreenservice_intro_fabnormal), fab_screennormal, textViewnormal, tvintronormal);
        }
        if (standardprefs.getBoolean("settings_float_freeselection", true)) {
            DisplayIntro(getString(R.string.capturescreenservice_intro_fabfreeselection), fab_freeselection, textViewfreeselection, tvintrofreeselection);
        }
        if (!cleanstatusbarActive && standardprefs.getBoolean("settings_float_screenNoSta", true)) {
            DisplayIntro(getString(R.string.capturescreenservice_intro_fabnosta), fab_screenNoSta, textViewnosta, tvintronosta);
        }
        if (getNavigationBarHeight() != 0 && standardprefs.getBoolean("settings_float_screenNoStaNoNav", true)) {
            DisplayIntro(getString(R.string.capturescreenservice_intro_fabnostanonav), fab_screenNoStaNoNav, textViewnostanonav, tvintronostanonav);
            // In clean-status-bar mode this button keeps the status bar, so its tooltip gets the
            // matching text.
            if (cleanstatusbarActive) {
                tvintronostanonav.setText(getString(R.string.capturescreenservice_intro_fabnonavbutsta));
            }
        }
        if (standardprefs.getBoolean("settings_float_cleanstatusbar", false)) {
            DisplayIntro(getString(R.string.capturescreenservice_intro_fabcleanstatusbar), fab_cleanstatusbar, textViewcleanstatusbar, tvintrocleanstatusbar);
        }
    }

    /**
     * Builds the overlay: hidden remove area, head with menu and click wiring, start position,
     * tooltips and free-selection overlay. TYPE_PHONE windows draw above other apps, NOT_FOCUSABLE
     * leaves key input to the app below, and LAYOUT_NO_LIMITS lets the head move past the screen
     * edge during a bounce.
     */
    private void handleStart() {
        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        removeheadView = (RelativeLayout) li.inflate(R.layout.removehead, null);
        WindowManager.LayoutParams removeheadParam = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH), PixelFormat.TRANSLUCENT);
        removeheadParam.gravity = Gravity.TOP | Gravity.START;
        // Hidden until the head is dragged.
        removeheadView.setVisibility(View.GONE);
        removeheadImage = (ImageView) removeheadView.findViewById(R.id.img_removehead);
        windowManager.addView(removeheadView, removeheadParam);

        screenitheadView = (RelativeLayout) li.inflate(R.layout.screenithead, null);
        screenitheadButton = (FloatingActionMenu) screenitheadView.findViewById(R.id.fab_screenithead);
        fab_screennormal = (FloatingActionButton) screenitheadView.findViewById(R.id.fab_screennormal);
        fab_freeselection = (FloatingActionButton) screenitheadView.findViewById(R.id.fab_freeselection);
        fab_screenNoSta = (FloatingActionButton) screenitheadView.findViewById(R.id.fab_screenNoSta);
        fab_screenNoStaNoNav = (FloatingActionButton) screenitheadView.findViewById(R.id.fab_screenNoStaNoNav);
        fab_cleanstatusbar = (FloatingActionButton) screenitheadView.findViewById(R.id.fab_cleanstatusbar);
        fab_screennormal.setOnClickListener(this);
        fab_freeselection.setOnClickListener(this);
        fab_screenNoSta.setOnClickListener(this);
        fab_screenNoStaNoNav.setOnClickListener(this);
        fab_cleanstatusbar.setOnClickListener(this);

        windowManager.getDefaultDisplay().getSize(szWindow);
        final WindowManager.LayoutParams screenitheadParam = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH), PixelFormat.TRANSLUCENT);
        screenitheadParam.gravity = Gravity.TOP | Gravity.START;
        // A remembered position is restored as saved, and a saved x past the middle marks the
        // right side. Otherwise the head starts at the left edge, or at width minus 66 dp on the
        // right until its real width is known, 100 dp from the top.
        if (standardprefs.getBoolean("settings_float_rememberposition", false)) {
            screenitheadParam.x = settings.getInt("StartPositionX", 0);
            screenitheadParam.y = settings.getInt("StartPositionY", DPinPixels(100));
            if (screenitheadParam.x > szWindow.x / 2) isLeft = false;
        } else {
            if (standardprefs.getBoolean("settings_float_startrightside", false)) {
                screenitheadParam.x = szWindow.x - DPinPixels(66);
                isLeft = false;
            } else {
                screenitheadParam.x = 0;
            }
            screenitheadParam.y = DPinPixels(100);
        }

        windowManager.addView(screenitheadView, screenitheadParam);

        // One-shot, after the first layout when the head's width is known: a right-side start is
        // corrected to window width minus real head width.
        screenitheadView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                screenitheadView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Log.i(TAG, "Update Position!");
                if (!standardprefs.getBoolean("settings_float_rememberposition", false)) {
                    if (standardprefs.getBoolean("settings_float_startrightside", false)) {
                        screenitheadParam.x = szWindow.x - screenitheadView.getWidth();
                        Log.i(TAG, "screenitheadView Height: " + screenitheadView.getHeight());
                        Log.i(TAG, "fab_screennormal Height: " + fab_screennormal.getHeight());
                        isLeft = false;
                    }
                    if(screenitheadView.isAttachedToWindow()) windowManager.updateViewLayout(screenitheadView, screenitheadParam);
                }
            }
        });

        // Tap opens the menu, dragging moves the head, dropping it on the remove area ends the service
        screenitheadButton.getChildAt(5).setOnTouchListener(new ScreenitHeadTouchListener(this));
        // Both need windowManager, which is set at the top of this method.
        InitiateTextViews();
        InitiateDragRectView();
    }

    /**
     * Creates six tooltip windows, one for the head and one per menu mode; the five mode tooltips
     * are wired to onClick, so tapping one acts like its button.
     */
    protected void InitiateTextViews() {
        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        textViewcore = (LinearLayout) li.inflate(R.layout.textviewcore, null);
        tvintrocore = (TextView) textViewcore.findViewById(R.id.tvintrocore);
        textViewnormal = (LinearLayout) li.inflate(R.layout.textviewnormal, null);
        tvintronormal = (TextView) textViewnormal.findViewById(R.id.tvintronormal);
        textViewfreeselection = (LinearLayout) li.inflate(R.layout.textviewfreeselection,null);
        tvintrofreeselection = (TextView) textViewfreeselection.findViewById(R.id.tvintrofreeselection);
        textViewnosta = (LinearLayout) li.inflate(R.layout.textviewnosta, null);
        tvintronosta = (TextView) textViewnosta.findViewById(R.id.tvintronosta);
        textViewnostanonav = (LinearLayout) li.inflate(R.layout.textviewnostanonav, null);
        tvintronostanonav = (TextView) textViewnostanonav.findViewById(R.id.tvintronostanonav);
        textViewcleanstatusbar = (LinearLayout) li.inflate(R.layout.textviewcleanstatusbar, null);
        tvintrocleanstatusbar = (TextView) textViewcleanstatusbar.findViewById(R.id.tvintrocleanstatusbar);

        tvintronormal.setOnClickListener(this);
        tvintrofreeselection.setOnClickListener(this);
        tvintronosta.setOnClickListener(this);
        tvintronostanonav.setOnClickListener(this);
        tvintrocleanstatusbar.setOnClickListener(this);

        WindowManager.LayoutParams screenitheadParam = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH), PixelFormat.TRANSLUCENT);
        screenitheadParam.gravity = Gravity.TOP | Gravity.START;

        // All six are added with the same initial params at the top-left; DisplayIntro and
        // MOVEIntro place each one later.
        windowManager.addView(textViewcore, screenitheadParam);
        windowManager.addView(textViewnormal, screenitheadParam);
        windowManager.addView(textViewfreeselection,screenitheadParam);
        windowManager.addView(textViewnosta, screenitheadParam);
        windowManager.addView(textViewnostanonav, screenitheadParam);
        windowManager.addView(textViewcleanstatusbar, screenitheadParam);

        // First run only: the head's tooltip appears 200 ms after start, and the flag is cleared
        // so it is not shown again.
        if(settings.getBoolean("ersterviewcore", true)) {
            new Handler().postDelayed(DisplayHeadIntroRunnable.factory(this), 200);
            SharedPreferences.Editor ed = settings.edit();
            ed.putBoolean("ersterviewcore", false);
            ed.apply();
        }

        // One-shot after the first layout pass: records the widths pinned by
        // CorrectLayoutViewWIDTH and GetCorrectLayoutViewWIDTH, then hides every tooltip.
        textViewcleanstatusbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.i(TAG, "TextViewsReady textViewcleanstatusbar.width= " + textViewcleanstatusbar.getWidth());
                textViewcleanstatusbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                textViewnostanonavWIDTH = textViewnostanonav.getWidth();
                textViewcleanstatusbarWIDTH_DEAC = textViewcleanstatusbar.getWidth();
                tvintrocleanstatusbar.setText(getString(R.string.capturescreenservice_intro_fabcleanstatusbar));
                textViewcleanstatusbarWIDTH = textViewcleanstatusbar.getWidth();
                IntroAusblenden();
            }
        });
    }

    void displayHeadIntro() {
        DisplayIntro(getString(R.string.capturescreenservice_intro_headButton), screenitheadButton, textViewcore, tvintrocore);
    }

    /**
     * Null checks let this run before InitiateTextViews has created the tooltips.
     */
    protected void IntroAusblenden() {
        if (textViewcore != null) textViewcore.setVisibility(View.GONE);
        if (textViewnormal != null) textViewnormal.setVisibility(View.GONE);
        if (textViewfreeselection != null) textViewfreeselection.setVisibility(View.GONE);
        if (textViewnosta != null) textViewnosta.setVisibility(View.GONE);
        if (textViewnostanonav != null) textViewnostanonav.setVisibility(View.GONE);
        if (textViewcleanstatusbar != null) textViewcleanstatusbar.setVisibility(View.GONE);
    }

    /**
     * Shows a tooltip beside vv, on the side away from the head's resting edge. On the left, x =
     * button x + button width - 6 dp, slightly overlapping the button. On the right, x = button x
     * - tooltip width + 6 dp: a button at 860, a 300-pixel tooltip and 6 dp = 16 give 576.
     */
    protected void DisplayIntro(String text, View vv, final LinearLayout layout, TextView tv) {
        if (vv != null && layout != null && tv != null) {
            Log.i(TAG, "Displaying Intro!");
            tv.setText(text);
            layout.setVisibility(View.VISIBLE);
            WindowManager.LayoutParams paramview = (WindowManager.LayoutParams) layout.getLayoutParams();
            // The head's tooltip is capped at half the window width: with width 1080 a 700-pixel
            // tooltip is set to 540.
            if (layout == textViewcore) {
                int width = 0;
                if(layout.getWidth() >= szWindow.x/2) {
                    if(layout.isAttachedToWindow()) {
                        layout.getLayoutParams().width = szWindow.x / 2;
                        width = szWindow.x / 2;
                    }
                } else {
                    if(layout.isAttachedToWindow()) {
                        layout.getLayoutParams().width = layout.getWidth();
                        width = layout.getWidth();
                    }
                }
                if (isLeft) {
                    paramview.x = DrawLocationOnScreen(vv, tv)[0] + vv.getWidth() - DPinPixels(6);
                    paramview.y = DrawLocationOnScreen(vv, tv)[1];
                    if(layout.isAttachedToWindow()) layout.setGravity(Gravity.START);
                } else {
                    paramview.x = DrawLocationOnScreen(vv, tv)[0] - width + DPinPixels(6);
                    paramview.y = DrawLocationOnScreen(vv, tv)[1];
                    if(layout.isAttachedToWindow()) layout.setGravity(Gravity.END);
                }
            } else {
                if(layout.isAttachedToWindow()) layout.getLayoutParams().width = layout.getWidth();
                if (isLeft) {
                    paramview.x = DrawLocationOnScreen(vv, tv)[0] + vv.getWidth() - DPinPixels(6);
                    paramview.y = DrawLocationOnScreen(vv, tv)[1];
                    if(layout.isAttachedToWindow()) layout.setGravity(Gravity.START);
                } else {
                    paramview.x = DrawLocationOnScreen(vv, tv)[0] - layout.getWidth() + DPinPixels(6);
                    paramview.y = DrawLocationOnScreen(vv, tv)[1];
                    if(layout.isAttachedToWindow()) layout.setGravity(Gravity.END);
                }
            }

            if(layout.isAttachedToWindow()) {
                layout.setVisibility(View.VISIBLE);
                windowManager.updateViewLayout(layout, paramview);
            }
            tv.startAnimation(AnimationUtils.loadAnimation(this, R.anim.introfadein));
        } else {
            Log.e(TAG, "Displaying Intro Failed!");
        }
    }

    /**
     * Moves a shown tooltip to its button's new place, bouncing y from the old position to the new
     * one with bounceValue over 500 ms. Starting 300 px below the target, the offset is 300 at the
     * first tick, crosses zero near step 20, overshoots to about -35 near step 39 and fades out;
     * onFinish then sets the exact target.
     */
    protected void MOVEIntro(final View vv, final LinearLayout layout, final TextView tv) {
        if (vv != null && layout != null && tv != null) {
            Log.i(TAG, "MOVE Intro!");
            final WindowManager.LayoutParams param_txt = (WindowManager.LayoutParams) layout.getLayoutParams();
            final int[] txtstartpos = new int[2];
            layout.getLocationOnScreen(txtstartpos);
            txtstartpos[1] = txtstartpos[1] - getStatusBarHeight();
            CorrectLayoutViewWIDTH(layout);
            if (isLeft) {
                param_txt.x = DrawLocationOnScreen(vv, tv)[0] + vv.getWidth() - DPinPixels(6);
                param_txt.y = DrawLocationOnScreen(vv, tv)[1];
                if(layout.isAttachedToWindow()) layout.setGravity(Gravity.START);
            } else {
                param_txt.x = DrawLocationOnScreen(vv, tv)[0] - layout.getWidth() + DPinPixels(6);
                param_txt.y = DrawLocationOnScreen(vv, tv)[1];
                if(layout.isAttachedToWindow()) layout.setGravity(Gravity.END);
            }
            final int endparamY = param_txt.y;
            final int viewWidth = GetCorrectLayoutViewWIDTH(layout);

            new CountDownTimer(500, 5) {
                public void onTick(long t) {
                    long step = (500 - t) / 5;
                    param_txt.y = endparamY + (int) bounceValue(step, txtstartpos[1]-endparamY);
                    // On the right side, x is recomputed every tick from the button's current
                    // location and the width fixed before the timer started.
                    if (!isLeft) {
                        param_txt.x = DrawLocationOnScreen(vv, tv)[0] - viewWidth + DPinPixels(6);
                    }
                    CorrectLayoutViewWIDTH(layout);
                    if(layout.isAttachedToWindow()) windowManager.updateViewLayout(layout, param_txt);
                }
                public void onFinish() {
                    param_txt.y = endparamY;
                    if (layout.isAttachedToWindow()) {
                        CorrectLayoutViewWIDTH(layout);
                        if (!isLeft) {
                            param_txt.x = DrawLocationOnScreen(vv, tv)[0] - viewWidth + DPinPixels(6);
                        }
                        if(layout.isAttachedToWindow()) windowManager.updateViewLayout(layout, param_txt);
                    }
                }
            }.start();
        } else {
            Log.e(TAG, "MOVE Intro Failed!");
        }
    }

    /**
     * Switches the clean-status-bar entry off in settings and hides its button and tooltip;
     * FabDarstellung reads the same setting, so it stays hidden on later openings.
     */
    protected void DeactivateCleanStatusBarButton() {
        SharedPreferences.Editor ed = standardprefs.edit();
        ed.putBoolean("settings_float_cleanstatusbar", false);
        ed.apply();
        fab_cleanstatusbar.setVisibility(View.GONE);
        textViewcleanstatusbar.setVisibility(View.GONE);
    }

    /**
     * Leaves clean-status-bar mode: restores accent colours, fades the no-status-bar button back
     * in, restores the no-navigation-bar icon and tooltip, moves tooltips after 200 ms and
     * broadcasts enabled=false. Does nothing while the mode is off, so onDestroy and
     * CaptureBeenden can call it unconditionally.
     */
    protected void EndCleanStatusBar(){
        if (cleanstatusbarActive) {
            cleanstatusbarActive = false;
            fab_cleanstatusbar.setColorNormalResId(R.color.accent_screenit);
            fab_cleanstatusbar.setColorPressedResId(R.color.accent_dark_screenit);
            fab_cleanstatusbar.setColorRippleResId(R.color.accent_screenit_alpha);
            tvintrocleanstatusbar.setBackground(getDrawable(R.drawable.textheadview_background));
            // Padding is set again after setBackground, because a new background drawable can
            // replace the view's padding.
            tvintrocleanstatusbar.setPadding(DPinPixels(8), DPinPixels(8), DPinPixels(8), DPinPixels(8));
            if (standardprefs.getBoolean("settings_float_screenNoSta", true)) FadeAnimation(fab_screenNoSta, true);
            if (getNavigationBarHeight() != 0) {
                if (standardprefs.getBoolean("settings_float_screenNoStaNoNav", true)) {
                    fab_screenNoStaNoNav.setImageDrawable(getDrawable(R.mipmap.ic_view_nonav_white_24dp));
                    new Handler().postDelayed(MoveIntroNoStaNoNavRunnable.factory(this), 200);
                } else {
                    fab_screenNoStaNoNav.setVisibility(View.GONE);
                    tvintronostanonav.setText(getString(R.string.capturescreenservice_intro_fabnostanonav));
                    textViewnostanonav.setVisibility(View.GONE);
                }
            }
            new Handler().postDelayed(MoveIntroCleanStatusBarRunnable.factory(this), 200);
            // The no-status-bar tooltip returns only while tooltips are showing, judged by the
            // normal-capture tooltip.
            if (textViewnormal.getVisibility() == View.VISIBLE && standardprefs.getBoolean("settings_float_screenNoSta", true)) {
                new Handler().postDelayed(DisplayIntroNoStaRunnable.factory(this), 300);
            }
            // The external app is switched by broadcast; the enabled extra carries the new state.
            Bundle bundle = new Bundle();
            bundle.putBoolean("enabled", false);
            Intent intent = new Intent("com.emmaguy.cleanstatusbar.TOGGLE");
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }
    }

    void moveIntroNoStaNoNav() {
        tvintronostanonav.setText(getString(R.string.capturescreenservice_intro_fabnostanonav));
        MOVEIntro(fab_screenNoStaNoNav, textViewnostanonav, tvintronostanonav);
    }

    void moveIntroCleanStatusBar() {
        tvintrocleanstatusbar.setText(getString(R.string.capturescreenservice_intro_fabcleanstatusbar));
        MOVEIntro(fab_cleanstatusbar, textViewcleanstatusbar, tvintrocleanstatusbar);
    }

    void displayIntroNoSta() {
        DisplayIntro(getString(R.string.capturescreenservice_intro_fabnosta), fab_screenNoSta, textViewnosta, tvintronosta);
    }

    /**
     * Fade-in makes view visible as it starts; fade-out sets it GONE when it ends. setAnimation
     * only attaches the animation, which then starts on the view's next draw.
     */
    protected void FadeAnimation(final View view, final boolean fadein) {
        if (fadein) {
            Animation fadeinAnimation = AnimationUtils.loadAnimation(this, R.anim.introfadein);
            fadeinAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.VISIBLE);
                }
            });
            view.setAnimation(fadeinAnimation);
        } else {
            Animation fadeoutAnimation = AnimationUtils.loadAnimation(this, R.anim.introfadeout);
            fadeoutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }
            });
            view.setAnimation(fadeoutAnimation);
        }
    }

    /**
     * Slides view by its own height over 200 ms and keeps the end position: down with upToDown
     * false, up with true.
     */
    protected void MoveAnimation(final View view, boolean upToDown) {
        int i = 1;
        if(upToDown) i = -1;
        Animation MoveAnimation = new TranslateAnimation(0, 0, 0, view.getHeight()*i);
        MoveAnimation.setDuration(200);
        MoveAnimation.setFillAfter(true);
        MoveAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            } });
        view.setAnimation(MoveAnimation);
    }

    /**
     * Popup with editor, share and gallery buttons; TYPE_SYSTEM_ALERT lets the dialog show from a
     * service without an activity. Any failure, including a refused window type, is only logged to
     * Answers.
     */
    protected void PopupDialog() {
        try {
            LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.capturescreenservice_popup_dialog, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomTheme));
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setView(view);
            alertDialogBuilder
                    .setNegativeButton(R.string.capturescreenservice_popup_dialog_cancel, PopupDialogCancelListener.factory());

            popupdialog = alertDialogBuilder.create();
            popupdialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            Button bopeneditor = (Button) view.findViewById(R.id.bopeneditor);
            Button bsharedirekt = (Button) view.findViewById(R.id.bdirectshare);
            Button bopengallery = (Button) view.findViewById(R.id.bopengallery);

            bopeneditor.setOnClickListener(PopupDialogOpenEditorListener.factory(this));

            bsharedirekt.setOnClickListener(PopupDialogShareListener.factory(this));

            bopengallery.setOnClickListener(PopupDialogOpenGalleryListener.factory(this));

            popupdialog.show();
        } catch (Exception e) {
            Answers.getInstance().logCustom(new CustomEvent("setType Error in PopupDialog()").putCustomAttribute("Error Message", "" + e));
        }
    }

    static void popupDialogCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Same editor intent as the non-silent result path in stopProjectionAndShowResult, opened on
     * demand from the popup.
     */
    void popupDialogOpenEditor(View v) {
        Intent bearbeitenIntent = new Intent(getBaseContext(), Launcherbildschirm.class);
        bearbeitenIntent.addFlags((Intent.FLAG_ACTIVITY_CLEAR_TOP) | (Intent.FLAG_ACTIVITY_CLEAR_TASK) | (Intent.FLAG_ACTIVITY_NEW_TASK));
        bearbeitenIntent.putExtra("data", IMAGE_NAME_STRING);
        bearbeitenIntent.putExtra("directory", CUSTOM_DIRECTORY);
        bearbeitenIntent.putExtra("removetasks", true);
        getApplication().startActivity(bearbeitenIntent);
        popupdialog.dismiss();
    }

    void popupDialogShare(View v) {
        // Content URI through the app's FileProvider for IMAGE_FILE, the file written by the last
        // capture, so the receiving app can read it.
        Uri IMAGE_URI = FileProvider.getUriForFile(CaptureScreen.this, "de.zennedex.screenittrial.provider", IMAGE_FILE);
        Log.i(TAG, "Uri: " + IMAGE_URI);

        if (IMAGE_URI != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);

            intent.putExtra(Intent.EXTRA_STREAM, IMAGE_URI);
            intent.setType("image/*");

            Intent chooseappIntent = Intent.createChooser(intent, getResources().getText(R.string.weitergabebildschirm_share_text));
            chooseappIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(chooseappIntent);
            popupdialog.dismiss();
        } else {
            Log.e(TAG, "Fehler: Share");
            popupdialog.dismiss();
        }
    }

    void popupDialogOpenGallery(View v) {
        // Opens the media store's internal images collection; setDataAndType keeps that URI while
        // adding the image type.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/internal/images/media"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(intent.getData(), "image/*");
        startActivity(intent);
        popupdialog.dismiss();
    }

    /**
     * Shown when the external app is missing: cancel, hide the button for good, or open the app's
     * store page.
     */
    protected void CleanStatusBarDialog() {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomTheme));
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setTitle(R.string.capturescreenservice_cleanstatusbar_dialog_title);
            alertDialogBuilder.setMessage(R.string.capturescreenservice_cleanstatusbar_dialog_text);
            alertDialogBuilder
                    .setNegativeButton(R.string.capturescreenservice_cleanstatusbar_dialog_cancel, CleanStatusBarDialogCancelListener.factory())
                    .setNeutralButton(R.string.capturescreenservice_cleanstatusbar_dialog_deactivate, CleanStatusBarDialogDeactivateListener.factory(this))
                    .setPositiveButton(R.string.capturescreenservice_cleanstatusbar_dialog_download, CleanStatusBarDialogDownloadListener.factory(this));

            cleanstatusbardialog = alertDialogBuilder.create();
            cleanstatusbardialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            cleanstatusbardialog.show();
        } catch (Exception e) {
            Answers.getInstance().logCustom(new CustomEvent("setType Error in CleanStatusBarDialog()").putCustomAttribute("Error Message", "" + e));
        }
    }

    static void cleanStatusBarDialogCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    void cleanStatusBarDialogDeactivate(DialogInterface dialog, int which) {
        DeactivateCleanStatusBarButton();
        dialog.dismiss();
    }

    /**
     * Tries the store app's market URI first and falls back to the store web page when no activity
     * handles it.
     */
    void cleanStatusBarDialogDownload(DialogInterface dialog, int which) {
        try {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.emmaguy.cleanstatusbar")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.emmaguy.cleanstatusbar")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        dialog.dismiss();
    }

    /**
     * Posts the silent-mode notification with the saved picture, an open tap and share and delete
     * actions; each broadcast uses its own request code (80, 90, 100).
     */
    public void SilentBenachrichtigung(File file) {
        NotificationManager nmc = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent deleteintent = new Intent(this, DeleteImage.class);
        Intent openintent = new Intent(this, OpenImage.class);
        Intent shareintent = new Intent(this, ShareImage.class);

        PendingIntent deleteIntent = PendingIntent.getBroadcast(this, 100, deleteintent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent shareIntent = PendingIntent.getBroadcast(this, 90, shareintent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent openIntent = PendingIntent.getBroadcast(this, 80, openintent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // Decodes the saved file at full size for the large icon and the big picture.
        Bitmap browseimage = BitmapFactory.decodeFile(file.getAbsolutePath());
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setSummaryText(getString(R.string.silentnotification_text));
        bigPictureStyle.bigPicture(browseimage);
        bigPictureStyle.bigLargeIcon(bm);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                //Basis
                .setSmallIcon(R.mipmap.ic_image_white_48dp)
                .setLargeIcon(browseimage)
                .setContentTitle(getString(R.string.silentnotification_title))
                .setContentText(getString(R.string.silentnotification_text))
                .setStyle(bigPictureStyle)
                //Content Intent
                .setContentIntent(openIntent)
                //Priorität
                .setPriority(Notification.PRIORITY_MAX)
                //Einstellungen
                .setOngoing(false)
                //Aktionen
                .addAction(R.mipmap.ic_share_white_24dp, getString(R.string.silentnotification_shareimage), shareIntent)
                .addAction(R.mipmap.ic_delete_white_24dp, getString(R.string.silentnotification_deleteimage), deleteIntent);

        // Heads-up setting: with vibration allowed the default vibration is used, otherwise an
        // empty vibration pattern.
        if (standardprefs.getBoolean("settings_silent_headsUp", true)) {
            if (standardprefs.getBoolean("settings_vibrate", true) && standardprefs.getBoolean("settings_notifications_headsUp_vibration", true)) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            } else {
                try {
                    builder.setVibrate(new long[0]);
                } catch (Exception e) {
                    Log.e(TAG, "No HeadsUp without Vibration + e");
                }
            }
        }

        nmc.notify(SILENT_NOTIFICATION_ID, builder.build());
    }

    /**
     * Shown after the overlay closes: cancels the service notification; tapping fires
     * StartService, and its actions open the menu screen on its parent stack or fire
     * CloseInfinite.
     */
    public void InfiniteBenachrichtigung() {
        NotificationManager nmc = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nmc.cancel(SERVICE_NOTIFICATION_ID);

        Intent startIntent = new Intent(this, StartService.class);
        Intent backIntent = new Intent(this, Menubildschirm.class);
        Intent closeIntent = new Intent(this, CloseInfinite.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(Menubildschirm.class);
        stackBuilder.addNextIntent(backIntent);

        PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent infIntent = PendingIntent.getBroadcast(this, 50, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent closeIInfIntent = PendingIntent.getBroadcast(this, 60, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                //Basis
                .setSmallIcon(R.mipmap.ic_all_inclusive_white_48dp)
                .setLargeIcon(bm)
                .setContentTitle(getString(R.string.infinitenotification_title))
                .setContentText(getString(R.string.infinitenotification_text))
                //Content Intent
                .setContentIntent(infIntent)
                //Priorität
                .setPriority(Notification.PRIORITY_MIN)
                //Einstellungen
                .setAutoCancel(true)
                .setOngoing(true)
                //Aktionen
                .addAction(R.mipmap.ic_open_in_new_white_24dp, getString(R.string.infinitenotification_openscreenit), contentIntent)
                .addAction(R.mipmap.ic_close_white_24dp, getString(R.string.infinitenotification_closeinfinite), closeIInfIntent);

        nmc.notify(INFINITE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Shown while the overlay runs: cancels the infinite notification; tapping fires StopService,
     * and its actions open the menu or the settings screen on their back stacks. With
     * settings_notification_icon off it drops to minimum priority.
     */
    public void ServiceBenachrichtigung() {
        NotificationManager nmc = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nmc.cancel(INFINITE_NOTIFICATION_ID);

        Intent stopServiceIntent = new Intent(this, StopService.class);
        Intent backIntent = new Intent(this, Menubildschirm.class);
        Intent settingsIntent = new Intent (this, SettingsbildschirmApi21.class);

        TaskStackBuilder opencilStackBuilder = TaskStackBuilder.create(this);
        opencilStackBuilder.addParentStack(Menubildschirm.class);
        opencilStackBuilder.addNextIntent(backIntent);
        PendingIntent contentIntent = opencilStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        TaskStackBuilder opensettingsStackBuilder = TaskStackBuilder.create(this);
        opensettingsStackBuilder.addParentStack(Settingsbildschirm.class);
        opensettingsStackBuilder.addNextIntent(settingsIntent);
        PendingIntent settingsIntent1 = opensettingsStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent stopIntent = PendingIntent.getBroadcast(this, 70, stopServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                //Basis
                .setSmallIcon(R.mipmap.ic_notify)
                .setLargeIcon(bm)
                .setContentTitle(getString(R.string.servicenotification_title))
                .setContentText(getString(R.string.servicenotification_text))
                //Content Intent
                .setContentIntent(stopIntent)
                //Priorität
                .setPriority(Notification.PRIORITY_MAX)
                //Einstellungen
                .setAutoCancel(true)
                .setOngoing(true)
                //Aktionen
                .addAction(R.mipmap.ic_open_in_new_white_24dp, getString(R.string.servicenotification_openscreenit), contentIntent)
                .addAction(R.mipmap.ic_settings_white_24dp, getString(R.string.servicenotification_opensettings), settingsIntent1);

        if (!standardprefs.getBoolean("settings_notification_icon", true)) {
            Log.i(TAG, "No - Icon");
            builder.setPriority(Notification.PRIORITY_MIN);
        }

        nmc.notify(SERVICE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Snaps the head to the nearer edge unless it already rests at one, judged by its center: with
     * width 1080 and a 160-pixel head, x 400 gives 480 <= 540 and goes left, x 500 gives 580 and
     * goes right.
     */
    final void resetPosition(int x_cord_now) {
        int width = screenitheadView.getWidth();
        if (x_cord_now != 0 && x_cord_now != szWindow.x - width) {
            if (width / 2 + x_cord_now <= szWindow.x / 2) {
                isLeft = true;
                moveToLeft(x_cord_now);
            } else if (width / 2 + x_cord_now > szWindow.x / 2) {
                isLeft = false;
                moveToRight(x_cord_now);
            }
        }
    }

    /**
     * Bounces x from x_cord_now to 0 over 500 ms in 5 ms ticks; step runs from 0 to 100, overshoot
     * gives brief negative x values, and onFinish sets exactly 0.
     */
    private void moveToLeft(final int x_cord_now) {
        new CountDownTimer(500, 5) {
            WindowManager.LayoutParams screenitheadParam = (WindowManager.LayoutParams) screenitheadView.getLayoutParams();

            public void onTick(long t) {
                long step = (500 - t) / 5;
                screenitheadParam.x = (int) bounceValue(step, x_cord_now);
                if(screenitheadView.isAttachedToWindow()) windowManager.updateViewLayout(screenitheadView, screenitheadParam);
            }

            public void onFinish() {
                screenitheadParam.x = 0;
                if(screenitheadView.isAttachedToWindow()) windowManager.updateViewLayout(screenitheadView, screenitheadParam);
            }
        }.start();
    }

    /**
     * Bounces toward the right edge by running bounceValue in mirrored coordinates: the distance
     * to the right resting place decays to 0 and Punktspiegelung maps it back. With width 1080, a
     * 160-pixel head and x 700, the distance starts at 220 and the head ends at 920.
     */
    private void moveToRight(final int x_cord_now) {
        Log.i(TAG, "x_cord_now: " + x_cord_now);
        new CountDownTimer(500, 5) {
            WindowManager.LayoutParams screenitheadParam = (WindowManager.LayoutParams) screenitheadView.getLayoutParams();

            public void onTick(long t) {
                long step = (500 - t) / 5;
                screenitheadParam.x = Punktspiegelung((int) bounceValue(step, Punktspiegelung(x_cord_now, true)), false);
                Log.i(TAG, "mParams.x: " + screenitheadParam.x);
                if(screenitheadView.isAttachedToWindow()) windowManager.updateViewLayout(screenitheadView, screenitheadParam);
            }

            public void onFinish() {
                screenitheadParam.x = szWindow.x - screenitheadView.getWidth();
                if(screenitheadView.isAttachedToWindow()) windowManager.updateViewLayout(screenitheadView, screenitheadParam);
            }
        }.start();
    }

    /**
     * Enters clean-status-bar mode: primary colours, fades out the no-status-bar button and
     * tooltip, swaps the no-navigation-bar icon and text, retexts its own tooltip as deactivate,
     * and broadcasts enabled=true. No effect while already active.
     */
    protected void StartCleanStatusBar() {
        if (!cleanstatusbarActive) {
            cleanstatusbarActive = true;
            fab_cleanstatusbar.setColorNormalResId(R.color.primary_screenit);
            fab_cleanstatusbar.setColorPressedResId(R.color.primary_dark_screenit);
            fab_cleanstatusbar.setColorRippleResId(R.color.primary_screenit_alpha);
            tvintrocleanstatusbar.setBackground(getDrawable(R.drawable.textheadview_background_primary));
            tvintrocleanstatusbar.setPadding(DPinPixels(8), DPinPixels(8), DPinPixels(8), DPinPixels(8));
            FadeAnimation(tvintronosta, false);
            // The tooltip is set GONE 125 ms after its fade-out was attached.
            new Handler().postDelayed(HideIntroNoStaRunnable.factory(this), 125);
            FadeAnimation(fab_screenNoSta, false);

            if (getNavigationBarHeight() != 0) {
                fab_screenNoStaNoNav.setImageDrawable(getDrawable(R.mipmap.ic_view_nonavbutsta_white_24dp));
                new Handler().postDelayed(MoveIntroNoNavButStaRunnable.factory(this), 200);
            }
            new Handler().postDelayed(MoveIntroCleanStatusBarDeactivateRunnable.factory(this), 200);
            Bundle bundle = new Bundle();
            bundle.putBoolean("enabled", true);
            Intent intent = new Intent("com.emmaguy.cleanstatusbar.TOGGLE");
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }
    }

    void hideIntroNoSta() {
        textViewnosta.setVisibility(View.GONE);
    }

    void moveIntroNoNavButSta() {
        tvintronostanonav.setText(getString(R.string.capturescreenservice_intro_fabnonavbutsta));
        MOVEIntro(fab_screenNoStaNoNav, textViewnostanonav, tvintronostanonav);
    }

    void moveIntroCleanStatusBarDeactivate() {
        tvintrocleanstatusbar.setText(getString(R.string.capturescreenservice_intro_fabcleanstatusbar_deactivate));
        MOVEIntro(fab_cleanstatusbar, textViewcleanstatusbar, tvintrocleanstatusbar);
    }

    // Vollbildschirm aufnehmen
    public void StarteScreenshot(boolean nbarcrop, boolean sbarcrop) {
        // Ignored while a capture runs. Resets per-capture state, clears the stored permission so
        // getScreenshotPermission takes the requester branch, and arms the 20-second timeout.
        if (!imageinprocessing) {
            screenshotPermission = null;
            imageinprocessing = true;
            imageprocessed = false;
            NAV_BAR_CROP = nbarcrop;
            STA_BAR_CROP = sbarcrop;
            FREE_MODE = false;

            mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            IMAGE_NAME_STRING = null;
            // Name pattern with a literal Screenshot prefix and .png suffix around the date and
            // time down to seconds, so two captures in the same second get the same name.
            SCREENSHOT_FILE_FORMAT = new SimpleDateFormat("'Screenshot'_yyyy-MM-dd-HH-mm-ss.'png'");

            getScreenshotPermission();

            autocancelHandler = new Handler();
            // Posted on the calling thread's looper; every end of a capture cancels it, so it
            // fires only if no frame was handled within 20 seconds.
            autocancelHandler.postDelayed(AutoCancelCaptureRunnable.factory(this), 20000);
        }
    }

    /**
     * Timeout path: resets the flag, shows the head, queues the projection stop, clears the
     * permission and tells the user the capture failed.
     */
    void autoCancelCapture() {
        if (!imageprocessed) {
            imageinprocessing = false;
            HeadEinblenden();
            stopProjectionAndContinue();
            screenshotPermission = null;
            Toast.makeText(CaptureScreen.this, getString(R.string.capturescreenservice_screenshot_capture_error), Toast.LENGTH_LONG).show();
            Answers.getInstance().logCustom(new CustomEvent("Error 151, Time out"));
        }
    }

    // in Frei wahlbaren Bereich aufnehmen
    public void StarteScreenshot(int left, int top, int right, int bottom) {
        // Same as the full-screen overload, but with free mode on, both bar crops off and the
        // rectangle stored for cropping.
        if (!imageinprocessing) {
            screenshotPermission = null;
            imageinprocessing = true;
            imageprocessed = false;
            NAV_BAR_CROP = false;
            STA_BAR_CROP = false;
            FREE_MODE = true;
            free_left = left;
            free_top = top;
            free_right = right;
            free_bottom = bottom;

            mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            IMAGE_NAME_STRING = null;
            SCREENSHOT_FILE_FORMAT = new SimpleDateFormat("'Screenshot'_yyyy-MM-dd-HH-mm-ss.'png'");
            getScreenshotPermission();

            autocancelHandler = new Handler();
            autocancelHandler.postDelayed(AutoCancelFreeSelectionRunnable.factory(this), 20000);
        }
    }

    void autoCancelFreeSelection() {
        autoCancelCapture();
    }


    /**
     * Handles frames on mHandler; only the first frame of a capture is saved, and later ones are
     * acquired and closed again.
     */
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            FileOutputStream fos = null;
            Bitmap bitmap = null;
            Bitmap bitmap_cropped = null;

            try {
                // acquireLatestImage returns the newest queued frame and drops older ones, or null
                // when none is queued.
                image = mImageReader.acquireLatestImage();

                if (image != null && !imageprocessed) {
                    // Marked before processing, so later frames of this capture are skipped.
                    imageprocessed = true;
                    Date date = new Date();
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();

                    // create bitmap
                    bitmap = Bitmap.createBitmap(rowStride / pixelStride, mHeight, Bitmap.Config.ARGB_8888);
                    // Rows can be padded, so the bitmap is rowStride/pixelStride pixels wide to
                    // copy row by row, then cropped to mWidth: width 1080, pixelStride 4 and
                    // rowStride 4352 give a 1088-wide bitmap, from which 8 columns are cut.
                    bitmap.copyPixelsFromBuffer(buffer);
                    bitmap_cropped = Bitmap.createBitmap(bitmap, 0, 0, mWidth, mHeight);
                    // File name from the capture time, also published through StaticListener.
                    IMAGE_NAME_STRING = SCREENSHOT_FILE_FORMAT.format(date);
                    StaticListener.lastmediaprojectionimage = IMAGE_NAME_STRING;

                        // Removes statusBarHeight rows from the top and shrinks mHeight: 1920 rows
                        // with a 63-pixel bar leave 1857 starting at row 63.
                        if (STA_BAR_CROP) {
                            int statusBarHeight = getStatusBarHeight();
                            mHeight = mHeight - statusBarHeight;
                            bitmap_cropped = Bitmap.createBitmap(bitmap_cropped, 0, statusBarHeight, mWidth, mHeight);
                        }

                        // Trims the navigation bar from the right in landscape or the bottom in
                        // portrait, keeping the origin; with both crops in portrait, 1920 - 63 -
                        // 126 leaves 1731 rows.
                        if (NAV_BAR_CROP) {
                            int navigationBarHeight = getNavigationBarHeight();
                            if (orientationlandscape) mWidth = (mWidth - navigationBarHeight);
                            else {
                                mHeight = mHeight - navigationBarHeight;}
                            bitmap_cropped = Bitmap.createBitmap(bitmap_cropped, 0, 0, mWidth, mHeight);
                        }

                        // Cuts the rectangle from the already cropped image. An empty or inverted
                        // rectangle abandons the capture: flags reset, head shown, projection
                        // stopped, timeout cancelled, and finally still cleans up. A rectangle
                        // reaching past the image makes createBitmap throw, and the catch leaves
                        // the capture to the timeout.
                        if (FREE_MODE) {
                            mWidth = free_right - free_left;
                            mHeight = free_bottom - free_top;
                            if(mWidth <= 0 || mHeight <= 0){
                                imageprocessed = false;
                                imageinprocessing = false;
                                HeadEinblenden();
                                stopProjectionAndContinue();
                                autocancelHandler.removeCallbacksAndMessages(null);
                                return;
                            } else {
                                bitmap_cropped = Bitmap.createBitmap(bitmap_cropped, free_left, free_top, mWidth, mHeight);
                            }
                        }

                    // write bitmap to a file
                    String bildverzeichnis = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Screenit-Images").getPath();
                    // The default folder on external storage is created on every save, even when
                    // another directory is configured, and is the setting's default value.
                    File defaultdir = new File(bildverzeichnis);
                    defaultdir.mkdirs();
                    String bildverzeichnis_manual = settings.getString("ablageverzeichnis", bildverzeichnis);
                    File file = new File(bildverzeichnis_manual);
                    file.mkdirs();

                    // Kept for the editor intent, the popup and the silent notification.
                    CUSTOM_DIRECTORY = bildverzeichnis_manual;

                    IMAGE_FILE = new File(CUSTOM_DIRECTORY, IMAGE_NAME_STRING);

                        // Opening the stream truncates an existing file of the same name.
                        fos = new FileOutputStream(IMAGE_FILE);
                        // PNG is lossless, so the quality value 100 has no effect.
                        bitmap_cropped.compress(Bitmap.CompressFormat.PNG, 100, fos);

                    // Asks the media scanner to index the new file.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(IMAGE_FILE)));
                    // The counter reads as 1 when missing, so the first capture stores 2.
                    int i = status.getInt("screenshotcount", 1);
                    SharedPreferences.Editor ed = status.edit();
                    ed.putInt("screenshotcount", (i + 1));
                    ed.apply();
                    Log.i(TAG, "Captured Image: " + IMAGE_FILE.getAbsolutePath());
                    // Success ends the capture like the other paths: flag cleared, head shown,
                    // stop queued, timeout cancelled.
                    imageinprocessing = false;
                    HeadEinblenden();
                    stopProjectionAndContinue();
                    autocancelHandler.removeCallbacksAndMessages(null);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A failed save counts as no image, so the timeout still ends the capture.
                imageprocessed = false;
            } finally {
                // Runs on every path, the early return included; closing the image lets the reader
                // hand out further frames.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

                if (bitmap != null) {
                    bitmap.recycle();
                }

                if (image != null) {
                    image.close();
                }

                if (bitmap_cropped != null) {
                    bitmap_cropped.recycle();
                }
            }
        }
    }

    public void HeadAusblenden() {
        screenitheadView.setVisibility(View.GONE);
    }

    /**
     * Posted to the main looper because it is also called from mHandler and from EventBus
     * background threads.
     */
    public void HeadEinblenden() {
        capturehandler.post(ShowHeadViewRunnable.factory(this));
    }

    void showHeadView() {
        screenitheadView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs once permission is granted and needs both the permission result and the projection. It
     * makes sure the store directory exists (the path setting, else Pictures/Screenshots) and
     * returns if it cannot be created, leaving the timeout to end the capture; then it starts the
     * virtual display. Without permission it shows the head again and cancels the timeout.
     */
    public void CaptureScreenshot() {
        if (screenshotPermission != null && sMediaProjection != null) {
            Log.i(TAG, "screenshotPermission != null");

            String bildverzeichnis = settings.getString("path", null);
            if (bildverzeichnis != null) {
                STORE_DIRECTORY = settings.getString("path", null);

                File file = new File(bildverzeichnis);
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        Log.e(TAG, "Failed to create file storage directory.");
                        Answers.getInstance().logCustom(new CustomEvent("Failed to create directory").putCustomAttribute("Status", "Path vorhanden: " + settings.getString("path", null)));
                        return;
                    }
                }
            } else {
                File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                STORE_DIRECTORY = new File(file, "Screenshots").getAbsolutePath();
                file = new File(file, "Screenshots");
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        Log.e(TAG, "Failed to create file storage directory.");
                        Answers.getInstance().logCustom(new CustomEvent("Failed to create directory").putCustomAttribute("Status", "Path NICHT vorhanden: " + settings.getString("path", null)));
                        return;
                    }
                }
            }

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            mDensity = getResources().getDisplayMetrics().densityDpi;
            mDisplay = wm.getDefaultDisplay();

            createVirtualDisplay();
            if (sMediaProjection != null) {
                // createVirtualDisplay defers the real work by 200 ms on mHandler, so this
                // callback is registered before the display exists.
                sMediaProjection.registerCallback(new MediaProjectionStopCallback(), mHandler);
            }
        } else {
            Log.i(TAG, "screenshotPermission == null");
            HeadEinblenden();
            imageinprocessing = false;
            autocancelHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Runs on mHandler after sMediaProjection.stop() in stopProjectionAndContinue, or when the
     * system ends the projection. It releases the virtual display, detaches the frame listener so
     * no more images arrive, closes the reader, and clears the static projection so the next
     * capture builds a new one.
     */
    class MediaProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.e("ScreenCapture", "stopping projection.");
            // Registered with mHandler, so this already runs on the worker thread; posting again
            // queues the teardown behind work already queued there.
            mHandler.post(MediaProjectionStopRunnable.create(this));
        }

        void handleStop() {
            if (mVirtualDisplay != null) mVirtualDisplay.release();
            if (mImageReader != null) {
                // The listener is removed before close, so no frame callback reaches a closed
                // reader.
                mImageReader.setOnImageAvailableListener(null, null);
                mImageReader.close();
            }
            if (sMediaProjection != null) {
                sMediaProjection.unregisterCallback(MediaProjectionStopCallback.this);
                sMediaProjection = null;
            }
        }
    }

    /**
     * Creates the full-screen free-selection overlay; LAYOUT_IN_SCREEN and FULLSCREEN place it
     * from the top of the screen, the same origin as the frame the rectangle is cut from, and
     * TYPE_SYSTEM_ERROR layers it above the status bar.
     */
    protected void InitiateDragRectView() {
        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        dragRectLayout = (RelativeLayout) li.inflate(R.layout.dragrectlayout, null);
        final DragRectView dragRectView = (DragRectView) dragRectLayout.findViewById(R.id.dragrectview);
        WindowManager.LayoutParams dragRectViewParam = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN),
                PixelFormat.TRANSLUCENT);

        dragRectViewParam.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        windowManager.addView(dragRectLayout, dragRectViewParam);

        if (dragRectView != null) {
            dragRectView.setOnUpCallback(new DragRectView.OnUpCallback() {
                @Override
                public void onRectFinished(Rect rect) {
                    // The overlay is hidden right after the request; the frame is taken only
                    // later, after the permission step and the 200 ms delay in
                    // createVirtualDisplay.
                    StarteScreenshot(rect.left, rect.top, rect.right, rect.bottom);
                    dragRectLayout.setVisibility(View.GONE);
                }
            });
        }
    }
}
