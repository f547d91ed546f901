/*
 * Runs a ten-slide intro for the screenshot app that also serves as its in-app purchase screen.
 * onCreate builds the slides, opens the preference files and starts billing setup. A page-change
 * listener then triggers work at three positions: on the third slide it picks and stores a
 * screenshot folder and starts the content observer service, on the fourth it clears the setup
 * flag in StaticListener, and on the last it wires the purchase buttons. Purchase state flows
 * through the "trial" preferences, which are written by Google Play billing callbacks, Batch
 * restore and Batch offer redemption, and read back when the last slide is shown. Each write of
 * purchase flags is followed by a backup request.
 */
package de.zennedex.screenittrial.activites;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.creativesdk.aviary.internal.cds.util.IabHelper;
import com.adobe.creativesdk.aviary.internal.cds.util.IabResult;
import com.adobe.creativesdk.aviary.internal.cds.util.Inventory;
import com.adobe.creativesdk.aviary.internal.cds.util.Purchase;
import com.batch.android.Batch;
import com.batch.android.BatchRestoreListener;
import com.batch.android.BatchUnlockListener;
import com.batch.android.FailReason;
import com.batch.android.Feature;
import com.batch.android.Offer;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.slide.FragmentSlide;
import com.squareup.picasso.Picasso;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.StaticContent.StaticListener;
import de.zennedex.screenittrial.analytics.AnalyticsApplication;
import de.zennedex.screenittrial.contentobserver.ContentModificationService;
import de.zennedex.screenittrial.inappconstants.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the purchase-slide buttons and as the Batch unlock listener
 * registered in onStart. Click handling only works after the last slide has been shown, because
 * that is where the button fields are filled.
 */
public class StartbildschirmMaterial extends IntroActivity implements View.OnClickListener, BatchUnlockListener {

    public static final String TAG = StartbildschirmMaterial.class.getSimpleName();

    Tracker mTracker;
    private int mShortAnimationDuration;
    private Animator mCurrentAnimator;
    /**
     * status holds the "notworkedfirst" toggle and the screenshot counter, and settings holds the
     * chosen folder under "path". trial holds the purchase flags (fullversionpurchase, donate,
     * batch_unlock, showAds, testeralpha), the Batch reward text and the cached price.
     */
    SharedPreferences status, settings, trial, standardprefs;
    public static int OVERLAY_PERMISSION_REQ_CODE = 5342;
    /**
     * These stay null until RunPage10 looks them up on the purchase slide; onClick compares the
     * clicked view against them by reference.
     */
    Button brateit, bbuypro, btryit, bsupportme, bwriteme, brestorepro;
    TextView terklaerung_pro, tunlock_pro;

    // BILLING V3
    IabHelper mHelper;
    /**
     * Starts true, so buy, donate and restore actions do nothing until asynchronous billing setup
     * reports success in InAppBilling.
     */
    private boolean inappfailed = true;
    /**
     * Product ids purchased through IabHelper; CheckPurchase asks for both in one inventory query.
     */
    private String SKU_SCREENITFULL = "screenit.full.version";
    private String SKU_SCREENIDONATE = "screenit.full.donate";
    /**
     * Empty until getScreenitFullPrice or setScreenitFullPrice runs; the copy stored in the trial
     * prefs is the one read back for display.
     */
    private String PRICE_SCREENITFULL = "";
    /**
     * Shared by both purchase flows. Each flow sets it just before launching, and the finished
     * listener compares the returned developer payload with it, so the value of the most recently
     * started flow is the one checked.
     */
    private String PAYLOAD_USER = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Retrieve and cache the system's default "short" animation time.
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        setButtonBackFunction(1);
        // Slides are added in order, so the ViewPager positions run from 0 to 9: position 2 holds
        // the page3 layout, position 3 holds page5, and position 9 holds the billing layout. The
        // switch below depends on this order, so inserting or removing a slide shifts which page
        // runs which setup.
        addSlide(new FragmentSlide.Builder()
                .background(R.color.background_material)
                .backgroundDark(R.color.background_dark_material)
                .fragment(R.layout.startbildschirmfragment_page1, R.style.CustomTheme)
                .build());

        addSlide(new FragmentSlide.Builder()
                .background(R.color.background_material)
                .backgroundDark(R.color.background_dark_material)
                .fragment(R.layout.startbildschirmfragment_page2, R.style.CustomTheme)
                .build());

        addSlide(new FragmentSlide.Builder()
                .background(R.color.background_material)
                .backgroundDark(R.color.background_dark_material)
                .fragment(R.layout.startbildschirmfragment_page3, R.style.CustomTheme)
                .build());

        addSlide(new FragmentSlide.Builder()
                .background(R.color.background_material)
                .backgroundDark(R.color.background_dark_material)
                .fragment(R.layout.startbildschirmfragment_page5, R.style.CustomTheme)
                .build());


        addSlide(new FragmentSlide.Builder()
                .background(R.color.background_material)
                .backgroundDark(R.color.background_dark_material)
                .fragment(R.layout.startbildschirmfragment_page6, R.style.CustomTheme)
                .build());


        addSlide(new FragmentSlide.Builder()
                .background(R.color.background_material)
                .backgroundDark(R.color.background_dark_material)
                .fragment(R.layout.startbildschirmfragment_page7, R.style.CustomTheme)
                .build());

        addSlide(new FragmentSlide.Builder()
                .background(R.color.background_material)
                .backgroundDark(R.color.background_dark_material)
                .fragment(R.layout.startbildschirmfragment_page8, R.style.CustomTheme)
                .build());

        addSlide(new FragmentSlide.Builder()
                .background(R.color.background_material)
                .backgroundDark(R.color.background_dark_material)
                .fragment(R.layout.startbildschirmfragment_page9, R.style.CustomTheme)
                .build());

        addSlide(new FragmentSlide.Builder()
                .background(R.color.background_material)
                .backgroundDark(R.color.background_dark_material)
                .fragment(R.layout.startbildschirmfragment_page10, R.style.CustomTheme)
                .build());

        // in-app billing page
        addSlide(new FragmentSlide.Builder().
                background(R.color.background_material)
                .backgroundDark(R.color.background_dark_material)
                .fragment(R.layout.activity_inappbillingbildschirm, R.style.CustomTheme)
                .build());


        ///// GOOGLE ANALYTICS TRACKER
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // Google Analytics
        mTracker.enableAdvertisingIdCollection(true);
        // The screen name is the class's simple name, so each creation of the activity logs one
        // screen view under it.
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        status = getSharedPreferences("status", MODE_PRIVATE);
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        // Mode 0 is the same value as MODE_PRIVATE, so all three files are private to the app.
        trial = getSharedPreferences("trial", 0);

        standardprefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Billing setup starts before the listener is attached. Its completion arrives later and
        // runs a silent CheckPurchase, which refreshes the cached price before the user reaches
        // the last slide.
        InAppBilling();

        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // This work runs on every selection of these positions, not just the first, so
                // swiping back and forth repeats folder detection, the service start and the
                // button wiring. Example: selecting position 9 runs RunPage10, which rereads the
                // price from the trial prefs.
                switch (position) {
                    case 3:
                        RunPage4();
                        break;
                    case 9:
                        RunPage10();
                        break;
                    case 2:
                        RunPage3();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

    }


    /**
     * Marks setup as in progress for StaticListener readers, guesses the screenshot folder, starts
     * ContentModificationService, and wires the device image and the "did not work" button on the
     * third slide.
     */
    protected void RunPage3 () {

        StaticListener.insetup = true;

        // The folder may be stored right here or later by a posted counting task, depending on
        // which candidate directories exist.
        SetScreenshotFolder();
        startService(new Intent(getApplicationContext(), ContentModificationService.class));

        final ImageView ivdevice = (ImageView) findViewById(R.id.ivdevice);
        final ImageView ivdevice_expanded = (ImageView) findViewById(R.id.ivdevice_expanded);

        // Tapping the small device image shows the expanded copy. The expanded copy's listener
        // hides it again and is reattached on each tap.
        ivdevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ivdevice_expanded.setVisibility(View.VISIBLE);

                ivdevice_expanded.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ivdevice_expanded.setVisibility(View.GONE);
                    }
                });

            }
        });

        final Button bnotworked = (Button) findViewById(R.id.bnotworked);

        // Reset to true each time the slide is selected. The first press after arriving therefore
        // always swaps in the alternative text and image, and only a later press opens the help
        // dialog.
        SharedPreferences.Editor edit = status.edit();
        edit.putBoolean("notworkedfirst", true);
        edit.apply();

        bnotworked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status.getBoolean("notworkedfirst", true)) {

                    String text = getString(R.string.startbildschirm_page3_erklaerung_alternativ_text);
                    TextView tvdescribe = (TextView) findViewById(R.id.terklearung);
                    tvdescribe.setText(text);


                    tvdescribe.setVisibility(View.INVISIBLE);
                    ivdevice.setVisibility(View.INVISIBLE);

                    tvdescribe.setVisibility(View.VISIBLE);
                    ivdevice.setVisibility(View.VISIBLE);

                    // 10dp in pixels
                    int newdp10 = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);

                    // The cast requires both images to sit in a LinearLayout. The end margin is
                    // set to 0 while the other three sides get 10 dp.
                    android.widget.LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) ivdevice.getLayoutParams();
                    param1.setMargins(newdp10, newdp10, 0, newdp10);
                    ivdevice.setLayoutParams(param1);

                    android.widget.LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) ivdevice_expanded.getLayoutParams();
                    param2.setMargins(newdp10, newdp10, 0, newdp10);
                    ivdevice_expanded.setLayoutParams(param2);

                    // Picasso loads the same alternative drawable into both the small and the
                    // expanded image so the two stay matched.
                    Picasso.with(StartbildschirmMaterial.this).load(R.drawable.deviceuse_cs_alternativ).into(ivdevice);

                    Picasso.with(StartbildschirmMaterial.this).load(R.drawable.deviceuse_cs_alternativ).into(ivdevice_expanded);

                    // Clearing the flag makes the next press take the other branch and open
                    // HilfeDialog.
                    SharedPreferences.Editor edit = status.edit();
                    edit.putBoolean("notworkedfirst", false);
                    edit.apply();

                } else if (!status.getBoolean("notworkedfirst", true)) {
                    // Reached on any press after the alternative view has already been shown on
                    // this visit to the slide.
                    HilfeDialog();
                }
            }
        });
    }

    /**
     * Clears the in-setup flag set on the third slide once the user reaches the fourth position.
     */
    protected void RunPage4 () {

        StaticListener.insetup = false;

    }

    /**
     * Looks up the purchase-slide views, routes their clicks to onClick, and adjusts the texts to
     * the stored purchase state. Methods that touch these fields before this runs would find them
     * null.
     */
    protected void RunPage10 () {

        btryit = (Button) findViewById(R.id.btryit);
        bbuypro = (Button) findViewById(R.id.bbuypro);
        brestorepro = (Button) findViewById(R.id.brestorepro);
        bsupportme = (Button) findViewById(R.id.bsupportme);
        brateit = (Button) findViewById(R.id.brateit);
        bwriteme = (Button) findViewById(R.id.bwriteme);

        terklaerung_pro = (TextView) findViewById(R.id.terklaerung_pro);
        tunlock_pro = (TextView) findViewById(R.id.tunlock_pro);

        bbuypro.setOnClickListener(this);
        brestorepro.setOnClickListener(this);
        bsupportme.setOnClickListener(this);
        brateit.setOnClickListener(this);
        bwriteme.setOnClickListener(this);
        btryit.setOnClickListener(this);

        //// CHANGE PRO BUTTON
        String text = String.format(getResources().getString(R.string.inappbillingbildschirm_buypro), getScreenitFullPrice());
        // The price comes from the trial prefs, so the label shows the last price fetched by
        // CheckPurchase, or the default resource string when none was stored.
        if (bbuypro != null) {
            bbuypro.setText(text);
        }

        // Alpha tester text is applied first and may then be overwritten by the Batch unlock or
        // purchase branches below. Example: a tester with batch_unlock true ends up with the Batch
        // reward text but keeps the restore button hidden, since BatchUnlock does not make it
        // visible again.
        if (trial.getBoolean("testeralpha", false)) {
            if (trial.getBoolean("donate", false)) {
                AlphaTester(true);
            } else {
                AlphaTester(false);
            }
        }

        // batch_unlock is checked before fullversionpurchase because the Batch paths also set
        // fullversionpurchase; checking the purchase flag first would hide the custom reward text.
        if (trial.getBoolean("batch_unlock", false)) {
            BatchUnlock();
        } else if (trial.getBoolean("fullversionpurchase", false)) {
            UserPurchased();
        }

    }


    protected String getScreenitFullPrice() {

        // Falls back to a default string resource when nothing is cached, and mirrors the result
        // into the field.
        PRICE_SCREENITFULL = trial.getString("fullprice", getString(R.string.menubildschirm_inapp_standardprice));
        return PRICE_SCREENITFULL;
    }

    /**
     * Persists the price so later RunPage10 calls can show it without a new store query.
     */
    protected void setScreenitFullPrice(String price) {

        SharedPreferences.Editor edit = trial.edit();
        edit.putString("fullprice", price);
        edit.apply();
        PRICE_SCREENITFULL = price;
        Log.i(TAG, "Price is set to: " + price);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 carries a picked folder, and its URI path is saved as the screenshot
        // folder.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            PfadSpeichern(data.getData().getPath());
        }

        // Every result is then offered to IabHelper, which consumes purchase-flow results (request
        // codes 24321 and 34212); results it does not handle go to the superclass. When mHelper is
        // null, as after onDestroy, the superclass is not called at all.
        if (mHelper != null) {
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Each branch compares the clicked view by identity with a field set in RunPage10. Since
        // the buttons are distinct views, at most one branch matches.
        if (v == bbuypro) {
            BuyFullVersion();
        }
        if (v == brestorepro) {
            // restore
            CheckPurchase(true);
        }

        if (v == brateit) {

            String packageName = getPackageName();
            Intent intent;
            // Opens the store app through a market URI. If no activity handles it, the
            // ActivityNotFoundException triggers the fallback to the web store page for the same
            // package.
            try {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName));
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                startActivity(intent);
            }

        }
        if (v == bsupportme) {
            BuyDonateVersion();
        }
        if (v == bwriteme) {

            Intent intent;
            // ACTION_SENDTO with a bare mailto URI limits handlers to mail apps. The body starts
            // with the device diagnostics from CollectDeviceFeedbackData, followed by a prompt for
            // the user's own text.
            intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"}); // recipients
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
            String feedbacktext = CollectDeviceFeedbackData();

            intent.putExtra(Intent.EXTRA_TEXT, feedbacktext + "\n\n" + "Your personal feedback:\n");

            // Guards startActivity, so nothing happens when no mail app is installed instead of an
            // exception being thrown.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }

        }
        if (v == btryit) {
            nextSlide();
        }
    }

    /**
     * Builds a plain-text diagnostic block with the tag, a fixed version number, model, brand, API
     * level, saved folder path, screenshot counter and the number of entries in that folder.
     * Example: with no saved path, P shows NO-PATH and CIF stays 0. An unreadable folder also
     * yields a CIF of 0, because listFiles then returns null.
     */
    private String CollectDeviceFeedbackData() {
        String model = Build.MODEL;
        String brand = Build.BRAND;
        int api = Build.VERSION.SDK_INT;
        String path = settings.getString("path", "NO-PATH");
        int counter = status.getInt("screenshotcount", 0);

        int folder_content_count = 0;
        if (settings.getString("path", null) != null) {
            File f = new File(settings.getString("path", null));
            File[] list = f.listFiles();
            if (list != null) {
                folder_content_count = list.length;
            }
        }

        // The Version value is a literal in this string, not read from the package info.
        return "TAG: " + TAG + "\nVersion: 104 -- " + model + " -- " + brand + " -- " + api + "\nP: " + path + "\nC: " + counter + "\nCIF: " + folder_content_count + "\n";

    }

    /**
     * Tells Android's backup service that app data changed so it can schedule a backup. Errors are
     * logged and swallowed so purchase handling continues.
     */
    protected void Backup() {
        Log.i(TAG, "Backup");
        try {
            BackupManager bm = new BackupManager(this);
            bm.dataChanged();
        } catch (Exception e) {
            Log.e(TAG, "Backup Error: " + e);
        }
    }


    /**
     * Creates the billing helper with the public key from Constants and starts asynchronous setup.
     * Success clears inappfailed and runs a silent CheckPurchase. Failure leaves the flag set, so
     * buy, donate and restore clicks then do nothing.
     */
    protected void InAppBilling() {

        String base64EncodedPublicKey = Constants.screenit;

        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    inappfailed = true;

                } else {
                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    inappfailed = false;
                    Log.d(TAG, "In-app Billing setting up successful: " + result);

                    CheckPurchase(false);
                }
            }
        });

    }

    /**
     * Starts the full-version purchase flow when billing is ready. The result comes back through
     * onActivityResult into the listener built here.
     */
    protected void BuyFullVersion() {

        if (!inappfailed) {

            IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                    // A result is accepted only if it succeeded, its developer payload matches
                    // PAYLOAD_USER and its SKU is the full version. In every other case the
                    // listener logs or returns without writing any prefs.
                    if (result.isFailure()) {
                        Log.d(TAG, "Error purchasing: " + result);
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Purchase Failed").setAction("Purchase Failed:" + StartbildschirmMaterial.TAG).build());
                        return;
                    } else if (!purchase.getDeveloperPayload().equals(PAYLOAD_USER)) {
                        Log.d(TAG, "Error purchasing. Authenticity verification failed.");
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Purchase Failed").setAction("Purchase Failed DeveloperPayload:" + StartbildschirmMaterial.TAG).build());
                        return;
                    } else if (purchase.getSku().equals(SKU_SCREENITFULL)) {
                        Log.i(TAG, "Purchase Successful!");
                        // Marks the app as bought and turns ads off, then requests a backup so the
                        // flags travel with the app data.
                        SharedPreferences.Editor edit = trial.edit();
                        edit.putBoolean("fullversionpurchase", true);
                        edit.putBoolean("showAds", false);
                        edit.apply();
                        Backup();

                        FullDialog();

                        //User has purchased
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Purchase").setAction("User bought Full Version in: " + StartbildschirmMaterial.TAG).build());
                    }

                }
            };

            // Must be set before launching, because the listener compares against the field's
            // value at callback time.
            PAYLOAD_USER = "screenit_full_purchase_payloaduser";
            try {
                // Any exception while launching is logged locally and reported as a custom Answers
                // event, and no prefs change.
                mHelper.launchPurchaseFlow(this, SKU_SCREENITFULL, 24321, mPurchaseFinishedListener, PAYLOAD_USER);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e);
                Answers.getInstance().logCustom(new CustomEvent("IN APP Exception")
                        .putCustomAttribute("Error Message", e + ""));
            }

        }
    }

    /**
     * Same flow as BuyFullVersion, but for the donate SKU with its own payload and request code.
     * Success also sets donate and fullversionpurchase, and switches the slide to the supporter
     * view.
     */
    protected void BuyDonateVersion() {

        if (!inappfailed) {

            IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                    if (result.isFailure()) {
                        Log.d(TAG, "Error purchasing: " + result);
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Purchase Failed").setAction("Purchase Failed Donate:" + StartbildschirmMaterial.TAG).build());
                        return;
                    } else if (!purchase.getDeveloperPayload().equals(PAYLOAD_USER)) {
                        Log.d(TAG, "Error purchasing. Authenticity verification failed.");
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Purchase Failed").setAction("Purchase Failed Donate DeveloperPayload:" + StartbildschirmMaterial.TAG).build());
                        return;
                    } else if (purchase.getSku().equals(SKU_SCREENIDONATE)) {
                        Log.i(TAG, "Purchase Donte Successful!");

                        // Donation also grants the full version, so later checks of
                        // fullversionpurchase treat donors as buyers.
                        SharedPreferences.Editor edit = trial.edit();
                        edit.putBoolean("donate", true);
                        edit.putBoolean("fullversionpurchase", true);
                        edit.putBoolean("showAds", false);
                        edit.apply();
                        Backup();

                        //// AB TESTER
                        AlphaTester(true);

                        //User has purchased
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Purchase").setAction("User bought Donate Version in: " + StartbildschirmMaterial.TAG).build());

                    }

                }
            };

            PAYLOAD_USER = "screenit_donate_purchase_payloaduser";
            try {
                mHelper.launchPurchaseFlow(this, SKU_SCREENIDONATE, 34212, mPurchaseFinishedListener, PAYLOAD_USER);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e);
                Answers.getInstance().logCustom(new CustomEvent("IN APP Exception")
                        .putCustomAttribute("Error Message", e + ""));
            }
        }

    }

    /**
     * Queries the inventory for both SKUs with details. inform_user is true only for the restore
     * button: a found full version then gives a toast, and a missing one falls through to Batch
     * restore. The silent check from setup only refreshes the price and the flags.
     */
    protected void CheckPurchase(final boolean inform_user) {

        if (!inappfailed) {

            IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                    if (result.isFailure()) {
                        Log.e(TAG, "Fehler: CheckPurchase error: " + result.toString());

                        // On failure the cached price is reset to the default resource string, so
                        // the buy label still shows a price.
                        setScreenitFullPrice(getString(R.string.menubildschirm_inapp_standardprice));

                    } else { // KEIN PURCHASE ERROR

                        // Stores the store-formatted price of the full-version SKU, which
                        // RunPage10 later shows on the buy button.
                        setScreenitFullPrice(inventory.getSkuDetails(SKU_SCREENITFULL).getPrice());

                        boolean hasPremium = inventory.hasPurchase(SKU_SCREENITFULL);

                        if (hasPremium) {

                            Log.i(TAG, "hasPurchase!");
                            SharedPreferences.Editor edit = trial.edit();
                            edit.putBoolean("fullversionpurchase", true);
                            edit.putBoolean("showAds", true);
                            edit.apply();
                            Backup();

                            if (inform_user) {
                                PurchaseToast(true);
                            }
                        } else { // hasPremium == false
                            if (inform_user) {
                                // Without a store purchase, a restore press tries Batch instead,
                                // which shows its own success or not-found toast.
                                onRestoreButtonPressed();
                            }
                        }

                        // The donation is checked independently of the full version, so owning
                        // either SKU sets fullversionpurchase.
                        boolean hasDonate = inventory.hasPurchase(SKU_SCREENIDONATE);

                        if (hasDonate) {
                            Log.i(TAG, "hasPuchase Donate!");
                            SharedPreferences.Editor edit = trial.edit();
                            edit.putBoolean("donate", true);
                            edit.putBoolean("fullversionpurchase", true);
                            edit.putBoolean("showAds", true);
                            edit.apply();
                            Backup();

                        }


                    }

                }
            };

            // Both SKUs are listed so the query returns their details; the details are needed for
            // the price lookup above.
            List<String> listOfProduktDetails = new ArrayList<String>();
            listOfProduktDetails.add(SKU_SCREENITFULL);
            listOfProduktDetails.add(SKU_SCREENIDONATE);

            try {
                // The first argument asks for product details as well as owned purchases.
                mHelper.queryInventoryAsync(true, listOfProduktDetails, null, mGotInventoryListener);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e);
                Answers.getInstance().logCustom(new CustomEvent("IN APP Exception")
                        .putCustomAttribute("Error Message", e + ""));
            }

        }
    }

    /**
     * Shows one of two fixed messages: purchase found, or nothing found.
     */
    protected void PurchaseToast(boolean hasit) {
        if (hasit) {
            Toast.makeText(this, getString(R.string.inappbillingbildschirm_toest_haspurchase), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.inappbillingbildschirm_toest_nopurchase), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches the purchase slide to the unlocked state: new texts, the buy button hidden and the
     * feedback button shown.
     */
    private void UserPurchased() {

        tunlock_pro.setText(getString(R.string.inappbillingbildschirm_tunlocked));
        terklaerung_pro.setText(getString(R.string.inappbillingbildschirm_tpurchased));
        btryit.setText(getString(R.string.inappbillingbildschirm_tuseit));
        bbuypro.setVisibility(View.GONE);
        bwriteme.setVisibility(View.VISIBLE);

    }

    /**
     * Like UserPurchased, but shows in larger text the reward message saved from a Batch offer. It
     * falls back to the standard purchased text when none was stored.
     */
    private void BatchUnlock() {

        tunlock_pro.setText(getString(R.string.inappbillingbildschirm_tunlocked));

        String customreward = trial.getString("batch_reward_message", getString(R.string.inappbillingbildschirm_tpurchased));

        terklaerung_pro.setText(customreward);
        terklaerung_pro.setTextSize(20);
        btryit.setText(getString(R.string.inappbillingbildschirm_tuseit));
        bbuypro.setVisibility(View.GONE);
        bwriteme.setVisibility(View.VISIBLE);

    }

    /**
     * Supporters (donate flag set) get the donation text. Other testers get the alpha text plus a
     * visible support button so they can still donate. Both variants hide the buy and restore
     * buttons.
     */
    private void AlphaTester(boolean issupporter) {
        if (issupporter) {
            tunlock_pro.setText(getString(R.string.inappbillingbildschirm_tunlocked));
            terklaerung_pro.setText(getString(R.string.inappbillingbildschirm_tdonate));
            btryit.setText(getString(R.string.inappbillingbildschirm_tuseit));
            bbuypro.setVisibility(View.GONE);
            brestorepro.setVisibility(View.GONE);
            bwriteme.setVisibility(View.VISIBLE);
        } else {
            tunlock_pro.setText(getString(R.string.inappbillingbildschirm_tunlocked));
            terklaerung_pro.setText(getString(R.string.inappbillingbildschirm_talpha));
            btryit.setText(getString(R.string.inappbillingbildschirm_tuseit));
            bbuypro.setVisibility(View.GONE);
            brestorepro.setVisibility(View.GONE);
            bsupportme.setVisibility(View.VISIBLE);
            bwriteme.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Non-cancelable confirmation shown after a successful full purchase; only its OK button
     * closes it.
     */
    private void FullDialog() {

        Context context = new ContextThemeWrapper(this, R.style.CustomTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.menubildschirm_full_title);
        builder.setMessage(R.string.menubildschirm_full_text);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.menubildschirm_full_ok, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Help dialog reached after the alternative instructions. It offers three choices: mail
     * feedback with device diagnostics, cancel, or open a web search for screenshot instructions
     * for this device.
     */
    private void HilfeDialog() {

        Context context = new ContextThemeWrapper(this, R.style.CustomTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.startbildschirm_page3_dialog_title);
        builder.setMessage(R.string.startbildschirm_page3_dialog_text);

        // Not cancelable, so the user has to pick one of the three buttons.
        builder.setCancelable(false);

        // ACTION BUTTON: Write me
        builder.setPositiveButton(R.string.startbildschirm_page3_dialog_email, (dialog, id) -> {

            Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"}); // recipients
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback / Device not working");
            String feedbacktext = CollectDeviceFeedbackData();

            intent.putExtra(Intent.EXTRA_TEXT, feedbacktext + "\n\n" + "Your personal feedback:\n");

            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }

        });

        // ACTION BUTTON: Cancel
        builder.setNegativeButton(R.string.startbildschirm_page3_dialog_cancel, (dialog, id) -> {
            dialog.dismiss();
        });

        // ACTION BUTTON: Instruction
        builder.setNeutralButton(R.string.startbildschirm_page3_dialog_instructions, (dialog, id) -> {

            // Brand and model are appended raw to the query part of the search URL, joined by plus
            // signs.
            String model = Build.MODEL;
            String brand = Build.BRAND;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/?gws_rd=cr,ssl&ei=1YVzV_D2JYqv0AT7iJ6QDQ#q=How+to+take+screenshots+on+" + brand + "+" + model));
            startActivity(i);

        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Stores the folder under "path" in the settings prefs, clears StaticListener.detectfehler,
     * and sends an analytics event with brand, model and folder. A null path only logs an error
     * and leaves the stored value unchanged.
     */
    public void PfadSpeichern(String parentpath) {

        if (parentpath != null) {

            SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
            SharedPreferences.Editor edit = settings.edit();
            edit.putString("path", parentpath);
            edit.apply();

            Log.i(TAG, "Saved Path: " + parentpath + " to SharedPrefernces settings");

            StaticListener.detectfehler = false;

            mTracker.send(new HitBuilders.EventBuilder().setCategory("Screenshot Folder: " + StartbildschirmMaterial.TAG).setAction("Model: " + Build.BRAND + " - " + Build.MODEL + " Folder: " + parentpath).build());
        } else {
            Log.e(TAG, "Fehler: parentpath == null");
        }

    }


    /**
     * Picks a screenshot folder from three candidates, each named Screenshots: one under the
     * external storage root, one under DCIM and one under Pictures. The choice depends on which of
     * them exist as directories and on the device brand. Fixed brand rules settle some cases
     * directly; otherwise MostScreenshotsInFolder picks the candidate with the most entries. When
     * none exists, the Pictures candidate is stored anyway.
     */
    public void SetScreenshotFolder() {

        File sdcard = Environment.getExternalStorageDirectory();

        final File screenshot_path = new File(sdcard, "Screenshots");

        final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        final File dcim_path = new File(dcim, "Screenshots");

        // Get the directory for the user's public pictures directory.
        final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final File pictures_path = new File(pictures, "Screenshots");


        /////////////////////////////////// ALLE 3 ordner sind vorhanden
        if (pictures_path.exists() && pictures_path.isDirectory()) {
            if (dcim_path.exists() && dcim_path.isDirectory()) {
                if (screenshot_path.exists() && screenshot_path.isDirectory()) {

                    // One brand always gets the DCIM folder and another the root Screenshots
                    // folder. Every other brand is decided by counting the folders' entries.
                    if (Build.BRAND.equals("samsung")) {
                        PfadSpeichern(dcim_path.getAbsolutePath());
                    } else if (Build.BRAND.equals("asus")) {
                        PfadSpeichern(screenshot_path.getAbsolutePath());
                    } else {

                        // The Handler binds to the calling thread's looper, so the counting and
                        // PfadSpeichern run after the page-change callback returns rather than
                        // inline. The path is therefore not yet saved when RunPage3 starts the
                        // service.
                        Handler handler = new Handler();
                        handler.post(() -> {
                            File[] mypathdirs = {pictures_path, dcim_path, screenshot_path};
                            File counted_path2 = MostScreenshotsInFolder(mypathdirs);
                            PfadSpeichern(counted_path2.getAbsolutePath());
                        });

                    }

                } else {
                    // pictures and dcim only
                    if (Build.BRAND.equals("samsung")) {
                        PfadSpeichern(dcim_path.getAbsolutePath());
                    } else {

                        Handler handler = new Handler();


                        // Example: if the Pictures folder has 12 entries and the DCIM one 30, the
                        // DCIM folder is stored.
                        handler.post(() -> {
                            File[] mypathdirs = {pictures_path, dcim_path};
                            File counted_path2 = MostScreenshotsInFolder(mypathdirs);
                            PfadSpeichern(counted_path2.getAbsolutePath());
                        });

                    }
                }
            } else if (screenshot_path.exists() && screenshot_path.isDirectory()) {
                // pictures and screenshot only
                if (Build.BRAND.equals("asus")) {
                    PfadSpeichern(screenshot_path.getAbsolutePath());
                } else {

                    Handler handler = new Handler();
                    handler.post(() -> {
                        File[] mypathdirs = {pictures_path, screenshot_path};
                        File counted_path2 = MostScreenshotsInFolder(mypathdirs);
                        PfadSpeichern(counted_path2.getAbsolutePath());
                    });

                }

            } else {
                // pictures only
                PfadSpeichern(pictures_path.getAbsolutePath());
            }
        }
        ////////////////////////////////////////////////////////////////////
        else if (dcim_path.exists() && dcim_path.isDirectory()) {
            if (screenshot_path.exists() && screenshot_path.isDirectory()) {
                if (Build.BRAND.equals("samsung")) {
                    PfadSpeichern(dcim_path.getAbsolutePath());
                } else if (Build.BRAND.equals("asus")) {
                    PfadSpeichern(screenshot_path.getAbsolutePath());
                } else {

                    Handler handler = new Handler();
                    handler.post(() -> {
                        File[] mypathdirs = {dcim_path, screenshot_path};
                        File counted_path2 = MostScreenshotsInFolder(mypathdirs);
                        PfadSpeichern(counted_path2.getAbsolutePath());
                    });

                }
            } else {
                // dcim only
                PfadSpeichern(dcim_path.getAbsolutePath());
            }
            //////////////////////////////////////////
        } else if (screenshot_path.exists() && screenshot_path.isDirectory()) {
            if (Build.BRAND.equals("asus")) {
                PfadSpeichern(screenshot_path.getAbsolutePath());
            } else if (Build.BRAND.equals("samsung") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PfadSpeichern(dcim_path.getAbsolutePath());
            } else {
                PfadSpeichern(pictures_path.getAbsolutePath());
            }
            // screenshot_path only
        } else {
            //force to use pictures folder
            PfadSpeichern(pictures_path.getAbsolutePath());
        }

    }

    /**
     * Orders the array in place by entry count, highest first, with a bubble sort over adjacent
     * pairs, then returns the first element. Example: counts {3, 7, 5} become {7, 3, 5} and then
     * {7, 5, 3} in pass one; pass two makes no swap, and the 7-entry folder is returned. Ties keep
     * the earlier folder, so Pictures wins over DCIM when they are equal.
     */
    private File MostScreenshotsInFolder(File[] parentpaths) {

        // Let my parentpath[0] be the one with the most screenshots

        for (int i = 1; i < parentpaths.length; i++) {
            for (int j = 0; j < parentpaths.length - i; j++) {

                // Pairs with a null or missing entry are skipped. The counts come from list(), so
                // files and subfolders count alike.
                if (parentpaths[j] != null && parentpaths[j].exists() && parentpaths[j + 1] != null && parentpaths[j + 1].exists()) {
                    if (parentpaths[j].list().length < parentpaths[j + 1].list().length) {
                        File tmp = parentpaths[j];
                        parentpaths[j] = parentpaths[j + 1];
                        parentpaths[j + 1] = tmp;
                    }
                }

            }

        }

        return parentpaths[0];
    }

    @Override
    protected void onDestroy() {
        // Batch is notified first. The billing helper is then disposed and set to null, so
        // onActivityResult no longer forwards to it.
        Batch.onDestroy(this);
        super.onDestroy();

        if (mHelper != null) {
            try {
                // Failures here are reported rather than thrown, so onDestroy still finishes.
                mHelper.dispose();
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e);
                Answers.getInstance().logCustom(new CustomEvent("In App Exception")
                        .putCustomAttribute("Error Message", e + ""));
            }
        }
        mHelper = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registers this activity as the unlock listener before starting Batch, so
        // onRedeemAutomaticOffer can receive offers during this session.
        Batch.Unlock.setUnlockListener(this);
        Batch.onStart(this);
    }

    @Override
    protected void onStop() {
        Batch.onStop(this);
        super.onStop();
    }

////////////////////////////////////
// RESTORE BUTTON
////////////////////////////////////

    protected void onRestoreButtonPressed() {
        // Shows a progress dialog while Batch restores unlocked features; both callbacks dismiss
        // it first.
        final ProgressDialog progressDialog = new ProgressDialog(new ContextThemeWrapper(StartbildschirmMaterial.this, R.style.CustomTheme));
        progressDialog.setMessage(getString(R.string.baseactivity_batchunlock_restore));
        progressDialog.show();
        Batch.Unlock.restore(new BatchRestoreListener() {
            @Override
            public void onRestoreFailed(FailReason failReason) {
                progressDialog.dismiss();
                // The toast shows the fail reason's text as is.
                Toast.makeText(getBaseContext(), failReason.toString(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRestoreSucceed(List<Feature> features) {
                progressDialog.dismiss();


                // An empty list means there is nothing to restore and gives the not-found toast. A
                // non-empty list without FULL_VERSION gives no toast at all.
                if (!features.isEmpty()) {

                    for (Feature feature : features) {

                        if (feature.getReference().equals("FULL_VERSION")) {

                            Log.i(TAG, "Batch Unlock Successful!");

                            // batch_unlock is set only when no earlier purchase was recorded, so a
                            // store buyer keeps the standard purchased text rather than the Batch
                            // reward view.
                            boolean userpurchasedbefore = trial.getBoolean("fullversionpurchase", false);

                            SharedPreferences.Editor edit = trial.edit();
                            edit.putBoolean("fullversionpurchase", true);
                            if (!userpurchasedbefore) {
                                edit.putBoolean("batch_unlock", true);
                            }
                            edit.putBoolean("showAds", false);
                            edit.apply();
                            Backup();

                            // change TextView
                            UserPurchased();
                            // UserPurchased updates the views found by RunPage10; restore is only
                            // reachable from the purchase slide, where those views exist.
                            PurchaseToast(true);


                        }
                    }
                } else {
                    PurchaseToast(false);
                }

            }
        });
    }


    ////////////////////////////////////
// CALLBACK - BACKGROUNDCHECK
////////////////////////////////////

    @Override
    public void onRedeemAutomaticOffer(Offer offer) {

        // Called by Batch for offers redeemed without user action. The reward text comes from the
        // offer's extra parameters under "reward_message" and is null when that key is absent.
        String customreward = (String) offer.getOfferAdditionalParameters().get("reward_message");

        for (Feature feature : offer.getFeatures()) {

            if (feature.getReference().equals("FULL_VERSION")) {

                Log.i(TAG, "Batch Unlock Successful!");

                boolean userpurchasedbefore = trial.getBoolean("fullversionpurchase", false);

                SharedPreferences.Editor edit = trial.edit();
                edit.putBoolean("fullversionpurchase", true);

                // if user purchased before, do not overwrite the batch_reward_message
                if (!userpurchasedbefore) {
                    edit.putBoolean("batch_unlock", true);
                    // The reward text saved here is what BatchUnlock later shows; a null value
                    // there leads to the default purchased text.
                    edit.putString("batch_reward_message", customreward);
                }
                edit.putBoolean("showAds", false);
                edit.apply();
                // Only the prefs change here; the slide shows the unlock the next time RunPage10
                // runs.
                Backup();

            }
        }

    }

}
