/*
 * Shows the files of the storage folder as a grid, newest first. onCreate may set the folder name
 * as title, then attaches an adapter over mGridData and fills that list through
 * GetImagesFromFolder. Tapping a cell opens Launcherbildschirm with the file name and its
 * directory. A long press asks for confirmation, then deletes the file on a background thread and
 * removes the cell at once. A first-run tooltip is anchored to the first visible cell.
 */
package de.zennedex.screenittrial.activites;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.gridview.GridItem;
import de.zennedex.screenittrial.gridview.GridViewAdapter;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class Gallerybildschirm extends BaseActivity {

    private static final String TAG = Gallerybildschirm.class.getSimpleName();

    /**
     * Private "settings" preferences, holding the chosen storage folder and the one-time tooltip
     * flag.
     */
    private SharedPreferences settings;

    private CoordinatorLayout clgridmenu;
    private GridView mGridView;
    /**
     * Passed to the adapter at creation, then changed in place by GetImagesFromFolder and the
     * delete dialog.
     */
    private ArrayList<GridItem> mGridData;
    private GridViewAdapter mGridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallerybildschirm);

        settings = getSharedPreferences("settings", MODE_PRIVATE);

        String ablageverzeichnis = settings.getString("ablageverzeichnis", null); //Wenn kein Ordner ausgewählt wurde, wird der Defaultordner verwendet
        // The title changes only when a folder is stored, its name is not the default
        // Screenit-Images, and it exists; otherwise the action bar keeps its default title.
        if(ablageverzeichnis != null) {
            File aktuellesverzeichnis = new File(ablageverzeichnis);
            if (!aktuellesverzeichnis.getName().equals("Screenit-Images")) {
                if (getSupportActionBar() != null) {
                    if (aktuellesverzeichnis.exists()) {
                        getSupportActionBar().setTitle(aktuellesverzeichnis.getName());
                    }
                }
            }
        }

        mGridView = (GridView) findViewById(R.id.gvimages);
        clgridmenu = (CoordinatorLayout) findViewById(R.id.clgridmenu);

        //Initialize with empty data
        mGridData = new ArrayList<>();
        mGridAdapter = new GridViewAdapter(this, R.layout.grid_item_layout, mGridData);
        mGridView.setAdapter(mGridAdapter);

        //Bilder aus dem Ablageverzeichnis laden
        GetImagesFromFolder();

        //Grid View Item Onclick - Bild in der Detailansicht öffnen
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked GridItem carries the file name and parent directory that the next
                // screen needs.
                GridItem item = (GridItem) parent.getItemAtPosition(position);
                Intent intent = new Intent(Gallerybildschirm.this, Launcherbildschirm.class);
                //Bildnamen mitgeben
                intent.putExtra("data", item.getTitle());
                // Das Verzeichnis mitübergeben.
                intent.putExtra("directory", item.getDirectory());
                intent.putExtra("removetasks", false);
                startActivity(intent);
            }
        });

        //LongClick um das Bild zu löschen.
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                GridItem item = (GridItem) parent.getItemAtPosition(position);
                DeleteDialog(item);
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });

        // The tip runs 500 ms later so the grid has time to create its child views. The flag is
        // cleared only when a first cell exists, so with an empty grid the tip is tried again on
        // the next start. It closes after 10000 ms at the latest.
        if(settings.getBoolean("ersterstart_update_88_gallery", true) == true) {
            new Handler().postDelayed(() -> {
                if(mGridView.getChildCount() > 0) {
                    ShowTips(getString(R.string.gallerybildschirm_tooltips_openordelete), mGridView.getChildAt(0), Tooltip.Gravity.BOTTOM, 10000);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("ersterstart_update_88_gallery", false);
                    editor.apply();
                }
            }, 500);
        }
    }

    /**
     * Does nothing without write permission, leaving the grid empty. The default Screenit-Images
     * folder is created first and is used unless another folder is stored. Any exception is
     * logged, and items added before it stay in the list.
     */
    private void GetImagesFromFolder(){
        if(hasStorageWritePermission()) {
            try{
            //Standard Speicherort
            File path1 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Screenit-Images");
            String pfad = path1.getPath();

            //Den Pfad zum Ordner erstellen, wenn dieser noch nicht existiert
            // Create the storage directory if it does not exist
            path1.mkdirs();

            //Gewähltes Verzeichnis, sonst der Standard Speicherort
            String ablageverzeichnis = settings.getString("ablageverzeichnis", pfad);

            if (ablageverzeichnis != null) {
                File ablage = new File(ablageverzeichnis);

                if (ablage.isDirectory()) {
                    File list[] = ablage.listFiles();
                    if(list != null && list.length > 0) {
                        // Sorts oldest first, and the loop then reads from the end. For times 10,
                        // 20 and 30, i = 1 takes index 2 (time 30) and i = 3 takes index 0 (time
                        // 10).
                        Arrays.sort(list, (f, s) -> ((Long)f.lastModified()).compareTo(s.lastModified()));
                        //Neueste Dateien zuerst
                        for (int i = 1; i <= list.length; i++) {
                            ImageView imageView = new ImageView(this);
                            imageView.setAdjustViewBounds(true);
                            String fileName = list[list.length - i].getName();
                            String directory = list[list.length - i].getParent();
                            File image = list[list.length - i];
                            GridItem item = new GridItem();
                            item.setTitle(fileName);
                            item.setImage(image);
                            item.setDirectory(directory);
                            mGridData.add(item);
                        }
                    }
                }
            }
            }catch(Exception e){
                Log.e(TAG, "Fehler: Load Images in Gallery Grid -- Pfad Falsch oder Berechtigung nicht Vorhanden -- " + e);
            }

        }
    }

    /**
     * The dialog cannot be cancelled, so one of the two buttons must be chosen. On yes, the grid
     * cell is removed at once without waiting for the background delete to finish.
     */
    private void DeleteDialog(final GridItem item){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.gallerybildschirm_delete_dialog_title);
        alert.setMessage(R.string.gallerybildschirm_delete_dialog_text);
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.gallerybildschirm_delete_dialog_yes, (dialog, which) -> {
            DeleteScreenshot(item.getImage());
            mGridData.remove(item);
            mGridAdapter.notifyDataSetChanged();
            mGridView.invalidateViews();
            dialog.dismiss();
        });
        alert.setNegativeButton(R.string.gallerybildschirm_delete_dialog_cancel, (dialog, id) -> dialog.dismiss());
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Acts only on an existing regular file. The snackbar appears only when delete returns true,
     * but the media scan broadcast is sent whenever the file existed, so the media index is
     * refreshed either way.
     */
    private void DeleteScreenshot(final File file) {

        Thread t = new Thread(new Runnable() {
            public void run() {
                if (file.exists() && file.isFile()) {
                    if (file.delete()){
                        Snackbar.make(clgridmenu, getString(R.string.gallerybildschirm_snb_deleted), Snackbar.LENGTH_SHORT).show();
                    }
                    //Trigger a media scan to update the Gallery List.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                }
            }
        });
        t.start();
    }

    /**
     * Only checks the current grant and never requests it, so without permission the gallery shows
     * nothing.
     */
    protected boolean hasStorageWritePermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a tooltip with id 101 that closes on any touch, which it consumes, or after
     * closeafter milliseconds.
     */
    private void ShowTips(String text, View view, Tooltip.Gravity gravity, long closeafter){
        Tooltip.make(this,
                new Tooltip.Builder(101)
                        .anchor(view, gravity)
                        .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, closeafter)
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
}
