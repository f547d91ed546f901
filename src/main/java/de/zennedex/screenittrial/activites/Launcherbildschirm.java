/*
 * Opens one image in the image-editor library and, after editing, forwards the result to the
 * sharing screen or returns to the menu. The launching Intent chooses the source: extras
 * "directory" plus "data" name a file that is edited in place, and an "imageUri" extra takes the
 * share path through EditorShareImage. When the "trial" preference "showAds" is set, an
 * interstitial may come first, and adstatus records which step onAdClosed must run once it is
 * dismissed. Editor results arrive in onActivityResult under request code 1. RESULT_OK stores
 * outimage and calls Weiterverteilen; RESULT_CANCELED calls BackToMenubildschirm.
 */
package de.zennedex.screenittrial.activites;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.adobe.creativesdk.aviary.internal.filters.ToolsFactory;
import com.adobe.creativesdk.aviary.internal.headless.utils.MegaPixels;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.StaticContent.StaticListener;
import de.zennedex.screenittrial.analytics.AnalyticsApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

// activity to edit and share images (new,old,external) after an image was created or picked

public class Launcherbildschirm extends BaseActivity {

    /**
     * Used as the log tag and as the analytics screen name.
     */
    public static final String TAG = Launcherbildschirm.class.getSimpleName();

   /**
    * File name from the "data" extra; Editor appends it to directory.
    */
   String path;
   String directory;
   /**
    * Taken from the "imageUri" extra; when it is non-null onCreate takes the share path instead of
    * Editor.
    */
   String uriString;
    /**
     * Set from the editor's result data; Weiterverteilen reads its path, so it must be set before
     * that call.
     */
    Uri outimage;
    /**
     * Storage directory created in onCreate; EditorShareImage writes editor output here and
     * GetTempFolderFile places copies here.
     */
    File ablagefile;
    SharedPreferences settings;
    /**
     * Holds "showAds"; mInterstitialAd is created only when it is true, so every ad call below is
     * guarded by the same flag.
     */
    SharedPreferences trial;
    Tracker mTracker;



    InterstitialAd mInterstitialAd;

    /**
     * Kept in a field so the ad-closed handler can pass it to EditorShareImage (adstatus 2).
     */
    Uri uridata =null;
    int adstatus=0; // to know which after ad action is necessary; 1=edittouch,2=pick image,3: weiterverteilen, 4: back2menu
    /**
     * Set when an ad was shown before the editor; onActivityResult then skips the second ad and
     * goes straight on.
     */
    boolean advoreditorshowed=false;
    /**
     * Overwritten in onCreate from the "removetasks" extra, which reads as false when the extra is
     * absent.
     */
    boolean removetasks=true;


    /**
     * The directory is created here, but the file itself is not. The name has one-second
     * resolution, so two calls within the same second return the same File.
     */
    private File GetScreenshotFolderFile() {
        SimpleDateFormat sdf = new SimpleDateFormat("'Screenshot'_yyyy-MM-dd-HH-mm-ss.'png'");
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        String absulutepath = mediaStorageDir.getAbsolutePath();
        mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        // A failed mkdirs is only logged; the returned File still points into the missing
        // directory.
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.e(TAG, "failed to create file storage directory.");
            }
        }
        String date = sdf.format(new Date());
        return new File(absulutepath , date);

    }

    /**
     * Same naming scheme with an "Image_" prefix, placed in ablagefile, so onCreate must have set
     * ablagefile first.
     */
    private File GetTempFolderFile() {
        SimpleDateFormat sdf = new SimpleDateFormat("'Image'_yyyy-MM-dd-HH-mm-ss.'png'");
        String date = sdf.format(new Date());
        return new File(ablagefile,date);

    }

    // loads the next interstitial; until one is loaded the callers go straight on
    private void requestNewInterstitial() {
        mInterstitialAd.loadAd(new AdRequest.Builder()
                .addTestDevice("AC3F96EA08D591012325F32448968FDB")
                .build());
    }




    /**
     * Decodes the file behind the Uri's path, copies it onto a new bitmap of the same size and
     * config, draws gray text near the bottom-left, and overwrites the same file as PNG.
     * TextTransparenz is the paint alpha (0–255) and TextGroesse the text size in pixels.
     */
    public void AddWatermarkToImageAndSave(Uri uriofImage, String Watermark,boolean dolocation,int TextTransparenz,int TextGroesse){
        File ImageFile=new File(uriofImage.getPath());
        Bitmap bitmapLogo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Bitmap bitmapSrc = BitmapFactory.decodeFile(ImageFile.getAbsolutePath());
        int width = bitmapSrc.getWidth();
        int height = bitmapSrc.getHeight();
       // Top-left corner of the logo box: 40 px from the left edge, with its top the logo height
       // plus 50 px above the bottom edge. For example, height 1920 with a 144 px icon gives y
       // 1726.
       Point buttomleftTextstart= new Point(40,height-50-bitmapLogo.getHeight());
        Bitmap result = Bitmap.createBitmap(width, height, bitmapSrc.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmapSrc,0,0,null);
        Paint paint = new Paint();
        paint.setColor(Color.GRAY);
        paint.setAlpha(TextTransparenz);
        paint.setTextSize(TextGroesse);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        int localx= buttomleftTextstart.x;
        // Centers the text baseline on the logo's middle; ascent is negative, so the subtraction
        // moves the baseline down by half the text height. With descent 8 and ascent -30: 1726 +
        // 72 + 11 = 1809.
        int localy= (int) (buttomleftTextstart.y+bitmapLogo.getHeight()/2-(paint.descent()+paint.ascent())/2);

       // With dolocation the launcher icon is drawn and the text starts 5 px to its right;
       // otherwise the text starts at x 40 on the same baseline.
       if (dolocation) {
           canvas.drawBitmap(bitmapLogo, localx, buttomleftTextstart.y, paint);
           canvas.drawText(Watermark, localx + bitmapLogo.getWidth()+5, localy, paint);
       }
        else canvas.drawText(Watermark, localx, localy, paint);
        // Write errors are only logged, and the caller gets no result.
        try {
            FileOutputStream stream = new FileOutputStream(ImageFile);
            result.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();

        }
        catch (Exception c) {
            Log.e(TAG,"Save Watermark Image Failed: "+c);
        }

    }




    /**
     * With removetasks it starts the menu with CLEAR_TOP, so activities above an existing menu
     * instance are dropped; this activity finishes either way.
     */
    public void BackToMenubildschirm (){
        if (removetasks) {
            Intent intent = new Intent(this, Menubildschirm.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();

    }


    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dp at density
     * 2.625 gives 26.25 + 0.5, which becomes 26.
     */
    @Override
    public int DPinPixels (int dp){
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);

    }

   /**
    * Input and output Uri are the same file, so a saved edit replaces directory/path. Request code
    * 1 is the one onActivityResult handles, and both extras must be non-null.
    */
   public void Editor(){
       Uri inputuri=Uri.fromFile(new File(directory+"/"+path));
       Uri outputuri=inputuri;
       StaticListener.lastFileinEditor=(new File(directory+"/"+path)).getName();


       // Same tool list as EditorShareImage; a change to one should be made in both.
       ToolsFactory.Tools[] tools = new ToolsFactory.Tools[]
               {
                       ToolsFactory.Tools.DRAW,
                       ToolsFactory.Tools.TEXT,
                       ToolsFactory.Tools.CROP,
                       ToolsFactory.Tools.ADJUST,
                       ToolsFactory.Tools.STICKERS,
                       ToolsFactory.Tools.BLUR,
                       ToolsFactory.Tools.MEME,
                       ToolsFactory.Tools.SPLASH,
                       ToolsFactory.Tools.FOCUS,
                       ToolsFactory.Tools.ENHANCE,
                       ToolsFactory.Tools.EFFECTS,
                       ToolsFactory.Tools.ORIENTATION,
                       ToolsFactory.Tools.WHITEN,
                       ToolsFactory.Tools.BLEMISH,
                       ToolsFactory.Tools.COLOR,
                       ToolsFactory.Tools.VIGNETTE,
                       ToolsFactory.Tools.SHARPNESS,
                       ToolsFactory.Tools.FRAMES,
                       ToolsFactory.Tools.REDEYE,
                       ToolsFactory.Tools.OVERLAYS,
                       ToolsFactory.Tools.LIGHTING
               };
       // Output is capped at 8 megapixels with quality 95. Vibration follows the "vibrate"
       // setting, which defaults to true.
       Intent imageEditorIntent = new AdobeImageIntent.Builder(this)
               .setData(inputuri)
               .withToolList(tools)
               .withOutput(outputuri)
               .withOutputSize(MegaPixels.Mp8)
               .withOutputQuality(95)
               .withVibrationEnabled(settings.getBoolean("vibrate",true))
               .build();
       startActivityForResult(imageEditorIntent, 1);
   }




    /**
     * Resolves the Uri to a filesystem path through MediaStore, falling back to the Uri's own
     * path, then chooses one of three cases.
     */
    public void EditorShareImage(Uri uri){
        String pathinputuri=getRealPathFromURI(this,uri);
        File testFile;
        Uri outputuri;
        // Files in a folder ending in "ScreenAssistScreenshots" are copied to
        // Pictures/Screenshots. Paths that are not an existing file are copied to ablagefile as
        // Image_…png. Otherwise the original is read in place. In every case the output lands in
        // ablagefile under the name of the file the editor reads; in the second case that
        // overwrites the copy.
        if (pathinputuri==null) {testFile=new File(uri.getPath()); }
        else {testFile= new File(pathinputuri);}
        // images that are not plain files are copied first so the editor gets a file
        if (testFile.getParent().endsWith("ScreenAssistScreenshots"))
        {uri=SaveImageToPath(uri,GetScreenshotFolderFile());File savedFile=new File(getRealPathFromURI(this,uri));outputuri=Uri.fromFile(new File(ablagefile,savedFile.getName()));}
        else if (!testFile.exists()&&!testFile.isFile()) {uri=SaveImageToPath(uri,GetTempFolderFile());File savedFile=new File(getRealPathFromURI(this,uri));outputuri=Uri.fromFile(new File(ablagefile,savedFile.getName()));}
        else outputuri=Uri.fromFile(new File(ablagefile,testFile.getName()));
        // Records the original's name, not the copy's, in the copy cases.
        StaticListener.lastFileinEditor=testFile.getName();

        ToolsFactory.Tools[] tools = new ToolsFactory.Tools[]
                {
                        ToolsFactory.Tools.DRAW,
                        ToolsFactory.Tools.TEXT,
                        ToolsFactory.Tools.CROP,
                        ToolsFactory.Tools.ADJUST,
                        ToolsFactory.Tools.STICKERS,
                        ToolsFactory.Tools.BLUR,
                        ToolsFactory.Tools.MEME,
                        ToolsFactory.Tools.SPLASH,
                        ToolsFactory.Tools.FOCUS,
                        ToolsFactory.Tools.ENHANCE,
                        ToolsFactory.Tools.EFFECTS,
                        ToolsFactory.Tools.ORIENTATION,
                        ToolsFactory.Tools.WHITEN,
                        ToolsFactory.Tools.BLEMISH,
                        ToolsFactory.Tools.COLOR,
                        ToolsFactory.Tools.VIGNETTE,
                        ToolsFactory.Tools.SHARPNESS,
                        ToolsFactory.Tools.FRAMES,
                        ToolsFactory.Tools.REDEYE,
                        ToolsFactory.Tools.OVERLAYS,
                        ToolsFactory.Tools.LIGHTING
                };
        // Output here is capped at 10 megapixels, unlike the 8 used in Editor.
        Intent imageEditorIntent = new AdobeImageIntent.Builder(this)
                .setData(uri)
                .withToolList(tools)
                .withOutput(outputuri)
                .withOutputSize(MegaPixels.Mp10)
                .withOutputQuality(95)
                .withVibrationEnabled(settings.getBoolean("vibrate",true))
                .build();
        startActivityForResult(imageEditorIntent, 1);
    }


    /**
     * Streams through the content resolver in 1024-byte chunks and stops at the first read of 0 or
     * -1. Any exception is only logged, which can leave a partial destination file.
     */
    protected  void SaveFile(Uri inputUri, File destinationFile) {
        byte[] buffer = new byte[1024];
        try (InputStream in = getContentResolver().openInputStream(inputUri);
             OutputStream out = new FileOutputStream(destinationFile)) {

            while (true) {
                int read = in.read(buffer);
                if (read <= 0) {
                    break;
                }
                // Writes only the bytes filled in this pass, so a short final chunk is not padded.
                out.write(Arrays.copyOfRange(buffer, 0, Math.max(0, read)));
            }

            in.close();
            out.close();




        } catch (Exception e) {
            Log.e(TAG," SaveFile failed!: "+e);
        }

    }

    protected  Uri SaveImageToPath(Uri uri2save,File destinationFile) {

        SaveFile(uri2save,destinationFile);
        Uri savedUri = Uri.fromFile(destinationFile);

        Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);


        mediaScanIntent.setData(savedUri);
        sendBroadcast(mediaScanIntent);
        StaticListener.lastShareandSaveimage=destinationFile.getName();


        return savedUri;}

    /**
     * Passes outimage's path to Weitergabebildschirm as "outpath", clears activities above it, and
     * finishes this one.
     */
    public void Weiterverteilen (){

        Intent intent=new Intent(this,Weitergabebildschirm.class);

        // Set the Flags
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("outpath", outimage.getPath());

        startActivity(intent);
        finish();

    }



    /**
     * Reads the MediaStore DATA column for the Uri. A null cursor, a missing column or an empty
     * result throws inside the try, and the Uri's own path is returned instead; the cursor is
     * closed in finally.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null,null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);}

        catch (Exception e) {
            Log.e(TAG, "getRealPathFromUri:Catch= "+e);
            return contentUri.getPath();}
        finally {if (cursor != null)cursor.close();}

    }

    /**
     * Both switches handle request code 1: the first handles RESULT_OK and the second
     * RESULT_CANCELED. Any other result code does nothing and leaves the activity open. An ad is
     * shown only if one is loaded and none came before the editor; adstatus 3 or 4 then defers the
     * next step to onAdClosed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        switch(requestCode) {
            case 1:
                if(resultCode == RESULT_OK){
                    outimage=imageReturnedIntent.getData();  //errechnet outimage
                    if (trial.getBoolean("showAds",false)) {
                        if (mInterstitialAd.isLoaded()&&!advoreditorshowed) {
                            mInterstitialAd.show();
                            adstatus=3;
                        }
                        else Weiterverteilen();
                    }
                    else Weiterverteilen();
                }
                break;
        }

        switch(requestCode) {
            case 1:
                if(resultCode==RESULT_CANCELED){
                    if (trial.getBoolean("showAds",false)) {
                        if (mInterstitialAd.isLoaded()&&!advoreditorshowed) {
                            mInterstitialAd.show();
                            adstatus=4;
                        }
                        else BackToMenubildschirm();
                    }
                    else BackToMenubildschirm();
                }
                break;
        }


    }



    /**
     * Returns true without inflating anything, so the options menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Preferences are read first because ad setup and the editor options depend on them. The
     * storage directory is created before the branch at the end, because EditorShareImage writes
     * into it. The launching Intent must carry extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launcherbildschirm);
        settings=getSharedPreferences("settings",MODE_PRIVATE);
        trial = getSharedPreferences("trial",0);

        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


        // The listener is attached before the first load, so a dismissed ad resumes the step
        // stored in adstatus.
        if (trial.getBoolean("showAds",false)) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.launcherbildschirm_interstitial_unit_id));
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {


                    // adstatus 0 means no ad was shown by this activity, and closing does nothing.
                    switch (adstatus){
                        case 1: Editor();

                            break;
                        case 2: EditorShareImage(uridata);
                            break;
                        case 3: Weiterverteilen();
                            break;
                        case 4: BackToMenubildschirm();
                            break;


                    }
                }
            });
            // Loading runs asynchronously, so the isLoaded checks later in onCreate succeed only
            // if loading has already finished; otherwise the editor opens directly.
            requestNewInterstitial();
        }

        // The default "Screenit-Images" folder is created even when the "ablageverzeichnis"
        // setting names another directory, which then takes over.
        String ablageverzeichnis= new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                +File.separator+"Screenit-Images").getPath();
        File ablageverzeichnis2= new File(ablageverzeichnis);
        ablageverzeichnis2.mkdirs();
        String ablage=settings.getString("ablageverzeichnis",ablageverzeichnis);
        ablagefile= new File(ablage);
        ablagefile.mkdirs();




        Bundle extras = getIntent().getExtras();

        path=extras.getString("data");
        directory=extras.getString("directory");
        uriString=extras.getString("imageUri");
        // A missing extra reads as false, replacing the field's initial true.
        removetasks=extras.getBoolean("removetasks");


        // An "imageUri" extra selects the share path; without it Editor edits directory/path.
        if (uriString!=null) {
            Log.i(TAG,"ShareImage");
            uridata=Uri.parse(uriString);
            if (trial.getBoolean("showAds",false)) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();

                    adstatus=2;
                    // Marks the pre-editor ad so that onActivityResult does not show another one.
                    advoreditorshowed=true;
                }
                else EditorShareImage(uridata);
            }
            else EditorShareImage(uridata);
        }

        else if (trial.getBoolean("showAds",false)) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                adstatus=1;
                advoreditorshowed=true;
            }
            else Editor();
        }
        else Editor();






    }

   /**
    * Sends a screen view on each resume; onCreate has already sent one.
    */
   @Override
   protected void onResume(){
    super.onResume();
    mTracker.setScreenName(TAG);
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());

   }


    /**
     * Besides the default back handling, it returns to the menu the same way BackToMenubildschirm
     * does.
     */
    @Override
    public void onBackPressed () {
        super.onBackPressed ();
        if (removetasks) {
            Intent intent = new Intent(this, Menubildschirm.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();


    }

    /**
     * When the UI is hidden, the Uri, path and directory fields are cleared, so later calls that
     * read them (Editor, GetTempFolderFile, onAdClosed case 2) get null.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if(level ==android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN){uridata=null;ablagefile=null;path=null;directory=null;uriString=null;}





    }



}
