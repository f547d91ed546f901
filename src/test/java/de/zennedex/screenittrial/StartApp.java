/*
 * Launches the app the way the home screen would and keeps following each screen it starts until
 * one starts nothing more. It then lays out the top screen at 1080 by 1920 pixels and draws it
 * into a bitmap. The bitmap is saved as a PNG, and the texts on that screen are printed depth
 * first in view order.
 */
package de.zennedex.screenittrial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the app as the launcher does, from the manifest's MAIN/LAUNCHER activity,
 * follows the screens it opens, saves target/start-screen.png of the screen on top and prints its texts.
 * Not part of the test run: {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is the manifest's MAIN/LAUNCHER intent for this package, the same one the home
        // screen uses.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity top = null;
        // The loop ends when the last screen started nothing (null), or when it started an intent
        // without an explicit component, which cannot be built here.
        while (intent != null && intent.getComponent() != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            top = Robolectric.buildActivity(screen, intent).setup().get();
            // Idling the main looper runs posted work, so starts made in handlers or runnables are
            // recorded before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            // Returns the oldest start this screen recorded, which becomes the next screen to
            // build.
            intent = shadowOf(top).getNextStartedActivity();
        }
        View root = top.getWindow().getDecorView();
        // Exact specs force the 1080 by 1920 size used by the bitmap and by the visible rectangle
        // in printTexts.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "start-screen.png");
        // Creating target first means the output stream does not fail on a clean checkout.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + top.getClass().getName() + " -> " + png.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Views that are hidden or lie wholly off screen are skipped along with all their
        // children. For example, a view at y 2000 with height 100 spans 2000 to 2100, misses 0 to
        // 1920, and is skipped.
        if (!view.isShown() || !Rect.intersects(new Rect(0, 0, 1080, 1920),
                new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()))) {
            return;
        }
        // Empty texts are left out, so labels with nothing to show print no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
