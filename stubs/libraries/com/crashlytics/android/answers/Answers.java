package com.crashlytics.android.answers;

// Stand-in for the Crashlytics Answers event log (not served by the registry): there is no server,
// so each event is written to the log.

import android.util.Log;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
