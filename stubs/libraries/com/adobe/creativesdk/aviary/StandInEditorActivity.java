/*
 * Reads the source from a file path for file Uris, else through the content resolver, and writes
 * the output the same way; the builder's tool list never reaches this screen.
 */
package com.adobe.creativesdk.aviary;

// Stand-in for the image editor SDK's editor screen (not served by the registry): no editing tools.
// It shows the image; "Done" writes it to the output Uri (at most the given megapixels, in the given
// quality, PNG for a .png name, else JPEG) and returns RESULT_OK with the output Uri as data.
// Back returns RESULT_CANCELED.

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StandInEditorActivity extends Activity {

    private static final String TAG = "StandInEditorActivity";

    private Bitmap image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try (InputStream in = "file".equals(getIntent().getData().getScheme())
                ? new FileInputStream(getIntent().getData().getPath())
                : getContentResolver().openInputStream(getIntent().getData())) {
            image = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + getIntent().getData() + ": " + e);
        }

        ImageView view = new ImageView(this);
        view.setImageBitmap(image);
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void done() {
        Uri output = getIntent().getParcelableExtra(AdobeImageIntent.EXTRA_OUTPUT);
        if (image == null || output == null) {
            finish();
            return;
        }
        Bitmap out = image;
        // A missing size extra gives 0, which means no cap; otherwise both sides shrink by the
        // root of the pixel ratio, so 4000x3000 capped at 8 MP scales by 0.816 to 3265x2449.
        double maxPixels = getIntent().getIntExtra(AdobeImageIntent.EXTRA_OUTPUT_MEGAPIXELS, 0) * 1000000.0;
        double pixels = (double) image.getWidth() * image.getHeight();
        if (maxPixels > 0 && pixels > maxPixels) {
            double scale = Math.sqrt(maxPixels / pixels);
            out = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale),
                    (int) (image.getHeight() * scale), true);
        }
        Bitmap.CompressFormat format = output.getPath() != null && output.getPath().toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream os = "file".equals(output.getScheme())
                ? new FileOutputStream(new File(output.getPath()))
                : getContentResolver().openOutputStream(output)) {
            out.compress(format, getIntent().getIntExtra(AdobeImageIntent.EXTRA_OUTPUT_QUALITY, 90), os);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + output + ": " + e);
            finish();
            return;
        }
        if (getIntent().getBooleanExtra(AdobeImageIntent.EXTRA_VIBRATION, false)) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(30);
        }
        setResult(RESULT_OK, new Intent().setData(output));
        finish();
    }
}
