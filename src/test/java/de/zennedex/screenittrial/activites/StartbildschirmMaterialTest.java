/*
 * Tests the intro slides. start() sets up the activity and drains the main looper, and forward()
 * calls nextSlide the given number of times before one idle. tearDown clears the static IabHelper
 * test-store hooks and StaticListener.insetup so later tests see no prices, no purchases and no
 * setup in progress. One test walks slide three's device test, two check the last slide's billing
 * buttons and texts against store prices and trial flags, and one checks how the screenshot folder
 * is chosen.
 */
package de.zennedex.screenittrial.activites;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.adobe.creativesdk.aviary.internal.cds.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.StaticContent.StaticListener;
import de.zennedex.screenittrial.contentobserver.ContentModificationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartbildschirmMaterialTest {

    @After
    public void tearDown() {
        // A null price map means no store prices. The map and the owned set are static, so each is
        // reset here.
        IabHelper.testStorePrices = null;
        IabHelper.testStoreOwned.clear();
        StaticListener.insetup = false;
    }

    /** Starts the intro as the menu does on a first start. */
    private static StartbildschirmMaterial start() {
        StartbildschirmMaterial intro = Robolectric.buildActivity(StartbildschirmMaterial.class).setup().get();
        idle();
        return intro;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void forward(StartbildschirmMaterial intro, int slides) {
        for (int i = 0; i < slides; i++) {
            intro.nextSlide();
        }
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void introTestsTheDeviceOnSlideThreeAndEndsWithTryOnTheLastSlide() {
        StartbildschirmMaterial intro = start();
        // Two steps reach slide three. Its device test marks setup in progress, stores
        // Pictures/Screenshots as the path and starts ContentModificationService.
        forward(intro, 2);
        assertTrue(StaticListener.insetup);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots").getPath(),
                intro.getSharedPreferences("settings", 0).getString("path", null));
        assertEquals(ContentModificationService.class.getName(), shadowOf(intro).getNextStartedService().getComponent().getClassName());

        // Tapping the device image expands it. The first "not worked" tap swaps in the alternative
        // explanation, and the second opens a dialog.
        intro.findViewById(R.id.ivdevice).performClick();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.ivdevice_expanded).getVisibility());
        intro.findViewById(R.id.bnotworked).performClick();
        assertEquals(intro.getString(R.string.startbildschirm_page3_erklaerung_alternativ_text), text(intro, R.id.terklearung));
        intro.findViewById(R.id.bnotworked).performClick();
        SettingsbildschirmTest.press(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button opens a web search whose query ends in the device brand and model,
        // with spaces encoded as "+".
        assertTrue(shadowOf(intro).getNextStartedActivity().getDataString().endsWith("How+to+take+screenshots+on+" + android.os.Build.BRAND + "+" + android.os.Build.MODEL));

        // Leaving slide three clears the setup flag.
        forward(intro, 1);
        assertFalse(StaticListener.insetup);

        // 2 + 1 + 6 steps make nine, which lands on the last slide, the same as forward(intro, 9)
        // in the other tests.
        forward(intro, 6);
        // With no store prices set, the buy button shows the built-in standard price.
        assertEquals(String.format(intro.getString(R.string.inappbillingbildschirm_buypro), intro.getString(R.string.menubildschirm_inapp_standardprice)),
                text(intro, R.id.bbuypro));
        intro.findViewById(R.id.bbuypro).performClick();
        intro.findViewById(R.id.bsupportme).performClick();
        idle();
        // Neither the buy click nor the support click marks the full version as bought here.
        assertFalse(intro.getSharedPreferences("trial", 0).getBoolean("fullversionpurchase", false));
        intro.findViewById(R.id.brateit).performClick();
        assertEquals("market://details?id=de.zennedex.screenittrial", shadowOf(intro).getNextStartedActivity().getDataString());

        SettingsbildschirmTest.installMailApp();
        intro.findViewById(R.id.bwriteme).performClick();
        Intent write = shadowOf(intro).getNextStartedActivity();
        assertEquals("mailto:", write.getDataString());
        assertEquals("feedback@mail.example", write.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // "Try it" ends the intro with RESULT_OK for the activity that started it.
        intro.findViewById(R.id.btryit).performClick();
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
    }

    @Test
    public void restoreWithoutPurchasesEndsInTheBatchRestoreAndItsNoPurchaseToast() {
        // Once store prices are set, the buy button shows the store's formatted price, "3,99 €",
        // instead of the standard one.
        IabHelper.testStorePrices = new HashMap<>();
        IabHelper.testStorePrices.put("screenit.full.version", "3,99 €");
        IabHelper.testStorePrices.put("screenit.full.donate", "5,99 €");
        StartbildschirmMaterial intro = start();
        forward(intro, 9);
        assertEquals(String.format(intro.getString(R.string.inappbillingbildschirm_buypro), "3,99 €"), text(intro, R.id.bbuypro));

        // The owned set is empty, so restoring finds nothing, shows the no-purchase toast and
        // leaves the purchase flag false.
        intro.findViewById(R.id.brestorepro).performClick();
        idle();
        assertEquals(intro.getString(R.string.inappbillingbildschirm_toest_nopurchase), ShadowToast.getTextOfLatestToast());
        assertFalse(intro.getSharedPreferences("trial", 0).getBoolean("fullversionpurchase", false));
    }

    @Test
    public void lastSlideTextsFollowTheTrialFlags() {
        SharedPreferences trial = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("trial", 0);
        trial.edit().putBoolean("testeralpha", true).commit();
        StartbildschirmMaterial alpha = start();
        forward(alpha, 9);
        assertEquals(alpha.getString(R.string.inappbillingbildschirm_talpha), text(alpha, R.id.terklaerung_pro));
        assertEquals(View.VISIBLE, alpha.findViewById(R.id.bsupportme).getVisibility());

        // The flags are rewritten before the second start() so that activity reads them fresh. A
        // purchase swaps the explanation and turns "try it" into "use it".
        trial.edit().putBoolean("testeralpha", false).putBoolean("fullversionpurchase", true).commit();
        StartbildschirmMaterial bought = start();
        forward(bought, 9);
        assertEquals(bought.getString(R.string.inappbillingbildschirm_tpurchased), text(bought, R.id.terklaerung_pro));
        assertEquals(bought.getString(R.string.inappbillingbildschirm_tuseit), text(bought, R.id.btryit));
    }

    @Test
    public void screenshotFolderIsTheOneWithMostFilesUnlessTheBrandFixesIt() throws Exception {
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots");
        // Each && stops at the first failure, so the assertion also fails if any directory or file
        // already exists.
        assertTrue(pictures.mkdirs() && dcim.mkdirs());
        assertTrue(new File(pictures, "a.png").createNewFile() && new File(pictures, "b.png").createNewFile());
        assertTrue(new File(dcim, "c.png").createNewFile());
        StartbildschirmMaterial intro = start();
        SharedPreferences settings = intro.getSharedPreferences("settings", 0);

        // Pictures/Screenshots holds two files and DCIM/Screenshots holds one, so the folder with
        // more files is stored.
        intro.SetScreenshotFolder();
        idle();
        assertEquals(pictures.getAbsolutePath(), settings.getString("path", null));

        // With the brand set to samsung, DCIM/Screenshots is stored even though it holds fewer
        // files.
        ShadowBuild.setBrand("samsung");
        intro.SetScreenshotFolder();
        assertEquals(dcim.getAbsolutePath(), settings.getString("path", null));
    }
}
