/*
 * Common base for the app's activities: it tells the backup system that data changed and converts
 * dp to pixels.
 */
package de.zennedex.screenittrial.activites;

import android.app.backup.BackupManager;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    // Meldet dem BackupManager geaenderte Daten
    protected void Backup() {
        BackupManager bm = new BackupManager(this);
        bm.dataChanged();
    }

    public int DPinPixels(int dp) {
        float d = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 5.
        return (int) (dp * d + 0.5f);
    }
}
