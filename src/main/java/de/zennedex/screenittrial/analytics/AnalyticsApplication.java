package de.zennedex.screenittrial.analytics;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import de.zennedex.screenittrial.R;

public class AnalyticsApplication extends Application {

    private Tracker mTracker;

    /**
     * Der Tracker wird beim ersten Aufruf erstellt und danach von allen Bildschirmen geteilt.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.ga_trackingId));
        }
        return mTracker;
    }
}
