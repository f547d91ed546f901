/*
 * Shows no UI of its own. On creation it asks the system for screen capture consent. When the
 * answer comes back, it stores the consent Intent and a MediaProjection in CaptureScreen's static
 * fields, posts a capture-start event on the default EventBus and closes its task, so the capture
 * side reads the grant from those statics.
 */
package de.zennedex.screenittrial.mediaprojection;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import de.zennedex.screenittrial.eventbus.MessageEvent;

import org.greenrobot.eventbus.EventBus;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GetScreenActivity extends Activity{

    public static final String TAG = GetScreenActivity.class.getSimpleName();

    /**
     * Links the consent request to its result; a result with any other code skips the handling but
     * still closes the activity.
     */
    private static final int REQUEST_CODE = 100;

    private MediaProjectionManager mProjectionManager;

    protected static void setScreenshotPermission(Intent screenshotPermissionTemp){
        CaptureScreen.screenshotPermission = screenshotPermissionTemp;
    }

    final void startProjection() {
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "resultCode: " + resultCode);
        Log.i(TAG, "Activity.RESULT_CANCELED: " + Activity.RESULT_CANCELED);

        if (requestCode == REQUEST_CODE) {
            if (Activity.RESULT_OK == resultCode) {
                Log.i(TAG, "Access!");
                // Separate clones go to the stored permission and to getMediaProjection, so the
                // two hold different Intent objects.
                setScreenshotPermission((Intent) data.clone());
                CaptureScreen.sMediaProjection = mProjectionManager.getMediaProjection(resultCode, (Intent) data.clone());
                EventBus.getDefault().post(new MessageEvent("SCREEN_IT_CAPTURE_START"));

            } else {
                // A refusal clears any earlier grant but posts the same event, so the null
                // permission is what marks the refusal.
                setScreenshotPermission(null);
                EventBus.getDefault().post(new MessageEvent("SCREEN_IT_CAPTURE_START"));
                Log.i(TAG, "No access!");
            }
        }
        finishAndRemoveTask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Posting defers the consent request until onCreate has returned.
        new Handler().post(this::startProjection);
    }

}
