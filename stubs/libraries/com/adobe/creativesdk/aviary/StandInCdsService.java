package com.adobe.creativesdk.aviary;

// Stand-in for the image editor SDK's content service (not served by the registry): there is no
// content to fetch, so it stops itself at once.

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class StandInCdsService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("StandInCdsService", "nothing to load, stopping");
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
