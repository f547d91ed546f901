/*
 * Drives CaptureScreen's floating head button from touch events. A press records the start point
 * and time and arms a 250 ms long-press timer, and each move drags the head's window. A release
 * either ends capture, counts as a tap, or clamps the position and hands it back. After a long
 * press the remove target shows at the bottom, and dragging near it snaps the head onto an
 * enlarged target. The listener reads and writes many CaptureScreen fields, including the shared
 * drag origin, so CaptureScreen's views and window size must be set before touches arrive.
 */
package de.zennedex.screenittrial.mediaprojection;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

class ScreenitHeadTouchListener implements View.OnTouchListener {

    final CaptureScreen captureScreen;

    /**
     * Press time of the current gesture, compared at release against the same 250 ms used as the
     * long-press delay.
     */
    private long time_start = 0, time_end = 0;
    /**
     * isLongclick turns on the snap zone during moves; inBounded records whether the last move
     * ended inside it, which decides at release whether capture ends.
     */
    private boolean isLongclick = false, inBounded = false;
    /**
     * Normal size of the target image, read at each press so the 1.3x enlargement can be undone
     * exactly.
     */
    private int removehead_img_width = 0, removehead_img_height = 0;

    private Handler handler_longClick = new Handler();
    private Runnable runnable_longClick;

    ScreenitHeadTouchListener(CaptureScreen captureScreen) {
        this.captureScreen = captureScreen;
        // This runs only if the finger stays down for 250 ms, because ACTION_UP or ACTION_CANCEL
        // removes it. A quick tap therefore never shows the remove view.
        runnable_longClick = LongClickRunnable.factory(this);
    }

    /**
     * Marks the gesture as a long press so that later moves test the snap zone, and fades in the
     * remove target.
     */
    void handleLongClick() {
        Log.i(CaptureScreen.TAG, "Into runnable_longClick");

        isLongclick = true;

        //Set removeView visible
        captureScreen.removeheadView.setVisibility(View.VISIBLE);
        captureScreen.FadeAnimation(captureScreen.removeheadImage, true);

        captureScreen.screenitheadButton_longclick();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Window params of the head, edited in place and pushed back through updateViewLayout.
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) captureScreen.screenitheadView.getLayoutParams();

        int x_cord = (int) event.getRawX();
        int y_cord = (int) event.getRawY();
        int x_cord_Destination, y_cord_Destination;
        int b_width=0, b_height=0, h_width=0, h_height=0;


        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Cleared at each press; a move that collapses an open button menu sets it, so
                // that release is not also taken as a tap.
                captureScreen.ismoveclosed = false;
                time_start = System.currentTimeMillis();
                handler_longClick.postDelayed(runnable_longClick, 250);

                removehead_img_width = captureScreen.removeheadImage.getLayoutParams().width;
                removehead_img_height = captureScreen.removeheadImage.getLayoutParams().height;

                // Drag origin: the finger and window positions at press time; each move adds the
                // finger's offset to the saved window position.
                captureScreen.x_init_cord = x_cord;
                captureScreen.y_init_cord = y_cord;
                captureScreen.x_init_margin = layoutParams.x;
                captureScreen.y_init_margin = layoutParams.y;

                captureScreen.IntroAusblenden();

                break;
            case MotionEvent.ACTION_MOVE:
                if(captureScreen.fab_screennormal.getVisibility() == View.VISIBLE || captureScreen.fab_screenNoSta.getVisibility() == View.VISIBLE ||
                        captureScreen.fab_screenNoStaNoNav.getVisibility() == View.VISIBLE || captureScreen.fab_cleanstatusbar.getVisibility() == View.VISIBLE ||
                        captureScreen.fab_freeselection.getVisibility() == View.VISIBLE) {

                    captureScreen.ismoveclosed = true;
                    Log.i(CaptureScreen.TAG, "ismoveclosed = true");

                    captureScreen.FabDarstellung(true, false);
                }

                // Example: a press at raw x 500 with window x 300, and the finger now at 560,
                // gives a destination x of 360.
                int x_diff_move = x_cord - captureScreen.x_init_cord;
                int y_diff_move = y_cord - captureScreen.y_init_cord;

                x_cord_Destination = captureScreen.x_init_margin + x_diff_move;
                y_cord_Destination = captureScreen.y_init_margin + y_diff_move;

                if (isLongclick) {
                    int xmin, xmax, ymin, sta_height, head_img_height;
                    int screenit_headImage_width = captureScreen.screenitheadView.getWidth();

                    b_width = captureScreen.szWindow.x; //Boundary Width
                    b_height = captureScreen.szWindow.y;
                    h_width = captureScreen.removeheadView.getWidth();//Remove View Width & Height
                    h_height = captureScreen.removeheadView.getHeight();
                    int bottommargin = captureScreen.DPinPixels(15);

                    // The snap zone is widened by 40 dp on each side of the target, and on the
                    // left also by the head width, because the head's x is its left edge. Example
                    // with a 1080x1920 window, a 200x200 target, a 150x150 head, 40 dp as 120 px
                    // and 15 dp as 45 px: xmin is 440-120-150 = 170, xmax is 640+120 = 760, and
                    // ymin is 1920-200-45-150 = 1525.
                    xmin = (b_width-h_width)/2 - captureScreen.DPinPixels(40) - screenit_headImage_width;
                    xmax = (b_width+h_width)/2 + captureScreen.DPinPixels(40);
                    ymin = b_height - h_height - bottommargin - captureScreen.screenitheadView.getHeight();


                    if (x_cord_Destination >= xmin && x_cord_Destination <= xmax && y_cord_Destination >= ymin) {

                        inBounded = true;

                        // Here is Destination position of screenit-head
                        head_img_height = (int) (removehead_img_height * 1.3);
                        int bottommargin_Screenithead = captureScreen.getStatusBarHeight() + captureScreen.DPinPixels(10);

                        // Inside the zone the head no longer follows the finger. It is centred
                        // horizontally above the enlarged target, lifted by half the height
                        // difference between target and head.
                        int y_moved_screenit = head_img_height - captureScreen.screenitheadView.getHeight();
                        int origin_moved_det = bottommargin_Screenithead + y_moved_screenit/2 + captureScreen.screenitheadView.getHeight();
                        x_cord_Destination = (captureScreen.szWindow.x - captureScreen.screenitheadView.getWidth()) / 2;
                        y_cord_Destination = captureScreen.szWindow.y - (origin_moved_det);


                        // Here is resized Image of Removehead
                        int current_img_height = captureScreen.removeheadImage.getLayoutParams().height;

                        // True only on the first move into the zone, because the height is then
                        // enlarged; leaving the zone restores it, so enlargement, fade and
                        // vibration happen once per entry.
                        if (current_img_height == removehead_img_height) {

                            head_img_height = (int) (removehead_img_height * 1.3);
                            int head_img_width = (int) (removehead_img_width * 1.3);
                            int y_margin = captureScreen.getStatusBarHeight() + captureScreen.DPinPixels(10);
                            captureScreen.removeheadImage.getLayoutParams().height = head_img_height;
                            captureScreen.removeheadImage.getLayoutParams().width = head_img_width;


                            WindowManager.LayoutParams params_remove_head = (WindowManager.LayoutParams) captureScreen.removeheadView.getLayoutParams();
                            // Re-centres the target for its new size, with an extra 14 dp
                            // subtracted before halving.
                            int x_cord_remove = (captureScreen.szWindow.x - head_img_width - captureScreen.DPinPixels(14))/2;
                            int y_cord_remove = captureScreen.szWindow.y - (head_img_height + y_margin);
                            params_remove_head.x = x_cord_remove;
                            params_remove_head.y = y_cord_remove;

                            // Skipped while the view is not attached, since the window manager
                            // accepts layout updates only for views it holds.
                            if(captureScreen.removeheadView.isAttachedToWindow())
                                captureScreen.windowManager.updateViewLayout(captureScreen.removeheadView, params_remove_head);


                            captureScreen.FadeAnimation(captureScreen.removeheadImage, true);

                            // Vibrates only when both the vibrate setting and the floating
                            // vibration preference are on; each defaults to true.
                            if(captureScreen.settings.getBoolean("vibrate", true) && captureScreen.standardprefs.getBoolean("settings_float_vibration", true)) {
                                Vibrator vibrator = (Vibrator) captureScreen.getSystemService(Context.VIBRATOR_SERVICE);
                                vibrator.vibrate(50);
                            }
                        }
                    } else {
                        sta_height = captureScreen.getStatusBarHeight();
                        inBounded = false;

                        // Set normal to end of Movement System
                        captureScreen.removeheadImage.getLayoutParams().height = removehead_img_height;
                        captureScreen.removeheadImage.getLayoutParams().width = removehead_img_width;

                        WindowManager.LayoutParams params_remove_head = (WindowManager.LayoutParams) captureScreen.removeheadView.getLayoutParams();
                        // Outside the zone the target returns to normal size, centred and raised
                        // above the bottom by the status bar height.
                        int x_cord_remove = (captureScreen.szWindow.x - captureScreen.removeheadView.getWidth()) / 2;
                        int y_cord_remove = captureScreen.szWindow.y - (captureScreen.removeheadView.getHeight() + sta_height);

                        params_remove_head.x = x_cord_remove;
                        params_remove_head.y = y_cord_remove;

                        if(captureScreen.removeheadView.isAttachedToWindow())
                            captureScreen.windowManager.updateViewLayout(captureScreen.removeheadView, params_remove_head);

                    }
                }

                // Applied on every move, so in the zone the head sits at the snapped spot rather
                // than under the finger.
                layoutParams.x = x_cord_Destination;
                layoutParams.y = y_cord_Destination;

                // Update the layout with new X & Y coordinate
                if(captureScreen.screenitheadView.isAttachedToWindow())
                    captureScreen.windowManager.updateViewLayout(captureScreen.screenitheadView, layoutParams);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends the long click and its remove view, with no tap or drop.
                isLongclick = false;
                inBounded = false;
                captureScreen.removeheadView.setVisibility(View.GONE);
                handler_longClick.removeCallbacks(runnable_longClick);
                break;
            case MotionEvent.ACTION_UP:
                // Release always hides the target, restores its size and cancels a pending
                // long-press timer.
                isLongclick = false;
                captureScreen.removeheadView.setVisibility(View.GONE);

                // Set normal to end of Movement System for bottom image
                captureScreen.removeheadImage.getLayoutParams().height = removehead_img_height;
                captureScreen.removeheadImage.getLayoutParams().width = removehead_img_width;

                handler_longClick.removeCallbacks(runnable_longClick);

                //If screenit-head dropped and inside the remove view, stop the service
                if (inBounded) {
                    captureScreen.FadeAnimation(captureScreen.removeheadImage, false);
                    captureScreen.FadeAnimation(captureScreen.screenitheadButton, false);
                    // Dropping inside the zone ends capture and skips tap detection and
                    // repositioning.
                    captureScreen.CaptureBeenden();
                    inBounded = false;
                    break;
                }

                int x_diff = x_cord - captureScreen.x_init_cord;
                int y_diff = y_cord - captureScreen.y_init_cord;

                // A tap needs less than 2 dp of travel on both axes, less than 250 ms of press
                // time, and no menu collapsed during the gesture.
                if ((Math.abs(x_diff) < captureScreen.DPinPixels(2)) && (Math.abs(y_diff) < captureScreen.DPinPixels(2))) {
                    time_end = System.currentTimeMillis();
                    if ((time_end - time_start) < 250) {
                        if (!captureScreen.ismoveclosed) {
                            captureScreen.screenitheadButton_click();
                        }
                    }
                }

                x_cord_Destination = captureScreen.x_init_margin + x_diff;
                y_cord_Destination = captureScreen.y_init_margin + y_diff;
                int sta_height = captureScreen.getStatusBarHeight();
                // Keeps the head on screen vertically. Example: a window height of 1920, a status
                // bar of 72 and a head of 150 cap y at 1920-222 = 1698; a negative y becomes 0.
                if (y_cord_Destination < 0) {
                    y_cord_Destination = 0;
                } else if ((y_cord_Destination + (sta_height + captureScreen.screenitheadView.getHeight())) > captureScreen.szWindow.y) {
                    y_cord_Destination = captureScreen.szWindow.y - (sta_height + captureScreen.screenitheadView.getHeight());
                }

                layoutParams.y = y_cord_Destination;
                inBounded = false;
                // Only y is clamped here; the unclamped x goes to resetPosition.
                captureScreen.resetPosition(x_cord_Destination);
                break;
            default:
                Log.d(CaptureScreen.TAG, "screenitheadView.setOnTouchListener  -> event.getAction() : default");
                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this listener.
        return true;
    }
}
