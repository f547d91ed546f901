/*
 * Share screen for one saved screenshot whose path arrives in the "outpath" extra. onCreate loads
 * the image into a thumbnail and a hidden expanded view and routes all buttons to the activity's
 * single onClick, which picks the action by comparing the clicked view. Tapping the thumbnail
 * shows the expanded view and slides the floating share button in; tapping the expanded view
 * reverses both. The imgur button opens a confirmation dialog whose upload choice builds an Upload
 * from the file and hands it to UploadService with a UiCallback; on success ImgurLinksDarstellen
 * fills the link and delete-link fields, which their buttons then open, copy or share. Screen
 * views go to an analytics Tracker in onCreate and onResume.
 */
package de.zennedex.screenittrial.activites;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.analytics.AnalyticsApplication;
import de.zennedex.screenittrial.imgurupload.helpers.DocumentHelper;
import de.zennedex.screenittrial.imgurupload.imgurmodel.ImageResponse;
import de.zennedex.screenittrial.imgurupload.imgurmodel.Upload;
import de.zennedex.screenittrial.imgurupload.services.UploadService;

import it.sephiroth.android.library.picasso.MemoryPolicy;
import it.sephiroth.android.library.picasso.Picasso;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as the click listener for all buttons; only the two image views use their own anonymous
 * listeners.
 */
public class Weitergabebildschirm extends BaseActivity implements View.OnClickListener {
    public static final String TAG = Weitergabebildschirm.class.getSimpleName();
    SharedPreferences settings, standardprefs;
    ImageView ivoutput, ivoutput_expanded;
    Button bimgur, bshare, bgallery;
    /**
     * Built from the outpath extra; the previews, share, gallery and upload actions all read this
     * file.
     */
    File imagefile;
    LinearLayout llimgur;
    FloatingActionButton fab_outputshare;
    TextView timagelink, tdeletelink, weitergabebildschirm_tzoom, tfilepath;
    EditText etimagelink, etdeletelink;
    ImageButton bimagelink, bimagelinkcopy, bimagelinkshare;
    ImageButton bdeletelink, bdeletelinkcopy, bdeletelinkshare;
    /**
     * System short animation time in milliseconds, used as the delay before the share button
     * slides in.
     */
    int mShortAnimationDuration;
    Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weitergabebildschirm);

        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // Advertising ID collection is switched on for this tracker before the first screen view
        // is sent.
        mTracker.enableAdvertisingIdCollection(true);

        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


        // The intent must carry extras containing outpath: getExtras() returning null, or
        // getString returning null for new File, throws a NullPointerException here.
        String fileUriString = getIntent().getExtras().getString("outpath");
        imagefile = new File(fileUriString);

        settings = getSharedPreferences("settings", MODE_PRIVATE);
        standardprefs = PreferenceManager.getDefaultSharedPreferences(this);


        bimgur = (Button) findViewById(R.id.bimgur);
        bshare = (Button) findViewById(R.id.bshare);
        bgallery = (Button) findViewById(R.id.bgallery);

        bimgur.setOnClickListener(this);
        bshare.setOnClickListener(this);
        bgallery.setOnClickListener(this);

        ivoutput = (ImageView) findViewById(R.id.ivoutput);
        ivoutput_expanded = (ImageView) findViewById(R.id.ivoutput_expanded);
        fab_outputshare = (FloatingActionButton) findViewById(R.id.fab_outputshare);
        fab_outputshare.setOnClickListener(this);


        // The share button starts 80 dp below its resting place; the thumbnail tap animates it
        // back to 0.
        fab_outputshare.setTranslationY(DPinPixels(80));


        llimgur = (LinearLayout) findViewById(R.id.llimgur);

        weitergabebildschirm_tzoom =(TextView)findViewById(R.id.weitergabebildschirm_tzoom);

        timagelink = (TextView) findViewById(R.id.timagelink);
        tdeletelink = (TextView) findViewById(R.id.tdeletelink);
        bimagelink = (ImageButton) findViewById(R.id.bimagelink);
        bimagelinkcopy = (ImageButton) findViewById(R.id.bimagelinkcopy);
        bimagelinkshare = (ImageButton) findViewById(R.id.bimagelinkshare);

        bdeletelink = (ImageButton) findViewById(R.id.bdeletelink);
        bdeletelinkcopy = (ImageButton) findViewById(R.id.bdeletelinkcopy);
        bdeletelinkshare = (ImageButton) findViewById(R.id.bdeletelinkshare);


        etimagelink = (EditText) findViewById(R.id.etimagelink);
        etdeletelink = (EditText) findViewById(R.id.etdeletelink);

        bimagelink.setOnClickListener(this);
        bimagelinkcopy.setOnClickListener(this);
        bimagelinkshare.setOnClickListener(this);

        bdeletelink.setOnClickListener(this);
        bdeletelinkcopy.setOnClickListener(this);
        bdeletelinkshare.setOnClickListener(this);

        tfilepath = (TextView) findViewById(R.id.tfilepath);
        String Path = imagefile.getPath();
        String textZwischenablageFilepath = String.format(getResources().getString(R.string.weitergabebildschirm_tfilepath), Path);
        tfilepath.setText(textZwischenablageFilepath);

        // With settings_imgur on, the upload button is hidden; the default of false keeps it
        // visible.
        if (standardprefs.getBoolean("settings_imgur", false)) {
            bimgur.setVisibility(View.GONE);
        }

        // NO_CACHE and NO_STORE make Picasso bypass its memory cache, so each load reads the file
        // as it is now.
        Picasso
                .with(getBaseContext())
                .load(imagefile)
                .fade(300)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(ivoutput);


        Picasso
                .with(getBaseContext())
                .load(imagefile)
                .fade(300)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(ivoutput_expanded);


        // Tapping the thumbnail opens the expanded image and then brings in the share button.
        ivoutput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivoutput_expanded.setVisibility(View.VISIBLE);

                final Handler handler = new Handler();
                // Waits the short animation time before sliding the button up to its place with a
                // decelerating curve.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fab_outputshare.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
                    }
                }, mShortAnimationDuration);

                // Set again on each thumbnail tap, replacing the previous listener; it hides the
                // expanded view and slides the button back down by 80 dp with an accelerating
                // curve.
                ivoutput_expanded.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ivoutput_expanded.setVisibility(View.GONE);
                        fab_outputshare.animate().translationY(DPinPixels(80)).setInterpolator(new AccelerateInterpolator(2)).start();
                    }
                });
            }
        });

    }

    /**
     * Replaces the upload field with a new Upload for the given file; uploadImagetoImgur calls
     * this just before passing that field to UploadService.
     */
    private void createUpload(File image) {
        upload = new Upload();
        upload.image = image;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so no menu entries appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /**
     * Rounds dp times density to the nearest pixel: at density 2.75, 80 dp gives 80 * 2.75 + 0.5 =
     * 220.5, which the cast truncates to 220.
     */
    @Override
    public int DPinPixels(int dp) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (dp * d + 0.5f);
    }

    /**
     * super finishes this screen first; then Menubildschirm is started with NEW_TASK and
     * CLEAR_TOP, so an instance already in the task is brought forward and the activities above it
     * are cleared.
     */
    @Override
    public void onBackPressed() {

        //Back-Button soll zum Menubildschirm führen, nicht springen
        super.onBackPressed();
        Intent intent = new Intent(this, Menubildschirm.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Reloads both views on each resume so changes to the file appear on return; right after
     * onCreate this means a second load. It also sends another screen view.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Picasso
                .with(getBaseContext())
                .load(imagefile)
                .fade(300)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(ivoutput);

        Picasso
                .with(getBaseContext())
                .load(imagefile)
                .fade(300)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(ivoutput_expanded);

        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onClick(View v) {

        // Separate ifs rather than else-if, but v equals at most one of these views, so at most
        // one branch runs.
        if (v == bimgur) {

            SicherheitsDialogImgur();

        }

        if (v == bshare) {

            // A content URI from the app's FileProvider lets the receiving app read the file; the
            // chooser lets the user pick that app.
            Uri uri = FileProvider.getUriForFile(this, "de.zennedex.screenittrial.provider", imagefile);
            Log.i(TAG, "Uri: " + uri);

            if (uri != null) {

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/*");
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.weitergabebildschirm_share_text)));

            } else {
                Log.e(TAG, "Fehler: share");
            }
        }

        if (v == bgallery) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".provider", imagefile), "image/*");
            } else {
                intent.setDataAndType(Uri.fromFile(imagefile), "image/*");
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);

        }

        if (v == bimagelink) {

            // Opens whatever text is in the image-link field; ImgurLinksDarstellen fills it after
            // a successful upload.
            String geturl = etimagelink.getText().toString();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(geturl));
            startActivity(intent);

        }

        if (v == bimagelinkcopy) {

            String urltocopy = etimagelink.getText().toString();

            // Puts the field's text on the clipboard, then confirms with a toast.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(R.string.weitergabebildschirm_copylabel), urltocopy);
            clipboard.setPrimaryClip(clip);

            Toast.makeText(Weitergabebildschirm.this, R.string.weitergabebildschirm_copysuccess, Toast.LENGTH_SHORT).show();

        }

        if (v == bimagelinkshare) {

            String shareText = etimagelink.getText().toString();

            // An empty field, as before any upload, shares nothing.
            if (shareText.length() > 0) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.weitergabebildschirm_copylabel));
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(share, getResources().getText(R.string.weitergabebildschirm_share_text)));
            }
        }

        if (v == bdeletelink) {

            // The delete-link field holds the formatted delete URL, not the bare hash.
            String geturl = etdeletelink.getText().toString();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(geturl));
            startActivity(intent);

        }

        if (v == bdeletelinkcopy) {

            String urltocopy = etdeletelink.getText().toString();

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(R.string.weitergabebildschirm_deletecopylabel), urltocopy);
            clipboard.setPrimaryClip(clip);

            Toast.makeText(Weitergabebildschirm.this, R.string.weitergabebildschirm_copysuccess, Toast.LENGTH_SHORT).show();

        }

        if (v == bdeletelinkshare) {

            String shareText = etdeletelink.getText().toString();

            if (shareText.length() > 0) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.weitergabebildschirm_deletecopylabel));
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(share, getResources().getText(R.string.weitergabebildschirm_share_text)));
            }
        }

        // Same share flow as bshare, reached from the floating button over the expanded image.
        if (v == fab_outputshare) {

            Uri uri = FileProvider.getUriForFile(this, "de.zennedex.screenittrial.provider", imagefile);
            Log.i(TAG, "Uri: " + uri);

            if (uri != null) {

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/*");
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.weitergabebildschirm_share_text)));

            } else {
                Log.e(TAG, "Fehler: share");
            }

        }
    }


    /**
     * Set by createUpload and read by UploadService; each upload replaces it.
     */
    private Upload upload;

    /**
     * Resolves the URI to a file path through DocumentHelper; a null or empty path ends the method
     * with no upload and no message. SicherheitsDialogImgur passes a file URI built from
     * imagefile.
     */
    public void uploadImagetoImgur(Uri imageUri) {
        final String path = DocumentHelper.getPath(this, imageUri);
        if (null == path || path.isEmpty()) {
            return;
        }
        final File image = new File(path);
        Log.i(TAG, "Image File: " + image.getPath());
        if (null != image) {
            createUpload(image);
            // The request runs through UploadService; its outcome reaches the user only through
            // UiCallback.
            new UploadService(this).Execute(upload, new UiCallback());
        }
    }

    /**
     * Hides the upload button, shows the link panel, and inserts the delete hash into the
     * delete-link string resource before filling both fields.
     */
    public void ImgurLinksDarstellen(ImageResponse imageresponse) {
        bimgur.setVisibility(View.GONE);
        llimgur.setVisibility(View.VISIBLE);
        ivoutput.setVisibility(View.VISIBLE);
        String deletelinktext = String.format(getResources().getString(R.string.weitergabebildschirm_etdeletelink_outtext), imageresponse.data.deletehash);

        etimagelink.setText(imageresponse.data.link);
        etdeletelink.setText(deletelinktext);
    }

    /**
     * Retrofit callback for the upload. Failure logs the error and shows the no-internet toast,
     * whatever the cause; success passes the response to ImgurLinksDarstellen.
     */
    private class UiCallback implements Callback<ImageResponse> {

        @Override
        public void failure(final RetrofitError error) {
            Log.e(TAG, "Fail: " + error);
            Toast.makeText(getApplicationContext(), R.string.weitergabebildschirm_nointernet_text, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void success(final ImageResponse imageResponse, final Response response) {
            ImgurLinksDarstellen(imageResponse);

            // Also prints both values to standard output.
            String deletehash = imageResponse.data.deletehash;
            String image_link = imageResponse.data.link;
            System.out.println("LINK: " + image_link);
            System.out.println("LINK DELETE: " + deletehash);

        }

    }

    /**
     * The upload starts only from the positive button. The negative button dismisses the dialog,
     * and the neutral button opens the about-imgur link in a browser. The dialog is cancelable, so
     * back or a tap outside closes it without uploading.
     */
    private void SicherheitsDialogImgur() {
        AlertDialog.Builder SicherheitsDialogbuilder = new AlertDialog.Builder(this);
        SicherheitsDialogbuilder.setTitle(R.string.weitergabebildschirm_sicherheitsdialog_title);
        SicherheitsDialogbuilder.setMessage(R.string.weitergabebildschirm_sicherheitsdialog_text);
        SicherheitsDialogbuilder.setCancelable(true);
        // The upload begins from the file URI of this screen's image.
        SicherheitsDialogbuilder.setPositiveButton(R.string.weitergabebildschirm_sicherheitsdialog_upload, (dialog, id) -> {

            uploadImagetoImgur(Uri.fromFile(imagefile));
            Log.i(TAG, "Upload beginnt");

        });

        SicherheitsDialogbuilder.setNegativeButton(R.string.weitergabebildschirm_sicherheitsdialog_cancel, (dialog, id) -> {
            dialog.dismiss();

        });

        SicherheitsDialogbuilder.setNeutralButton(R.string.weitergabebildschirm_sicherheitsdialog_aboutimgur, (dialog, id) -> {


            //Browser Intent IMGUR

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(getString(R.string.weitergabebildschirm_sicherheitsdialog_aboutimgur_link)));
            startActivity(browserIntent);


        });
        // create alert dialog
        AlertDialog alertDialog = SicherheitsDialogbuilder.create();
        // show it
        alertDialog.show();
    }
}
