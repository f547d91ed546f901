/*
 * Touch handling and drawing share four coordinates and one flag. ACTION_DOWN sets both points,
 * MOVE and UP move only the end point, and each invalidate makes onDraw redraw from getRect until
 * the drag ends.
 */
package de.zennedex.screenittrial.mediaprojection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Freie Auswahl: der Nutzer zieht ein Rechteck auf, das waehrend des Ziehens gezeichnet wird.
 * Beim Loslassen bekommt der OnUpCallback das Rechteck (left < right, top < bottom) in
 * Fensterkoordinaten, begrenzt auf die View.
 */
public class DragRectView extends View {

    private final Paint mRectPaint = new Paint();

    /**
     * The start point is fixed at ACTION_DOWN, and the end point follows the finger; all four are
     * view-local pixels after clamping.
     */
    private int mStartX, mStartY, mEndX, mEndY;
    /**
     * True only from DOWN until UP or CANCEL; outside that span onDraw draws nothing, so the frame
     * disappears on release.
     */
    private boolean mDrawRect = false;

    private OnUpCallback mCallback = null;

    public interface OnUpCallback {
        void onRectFinished(Rect rect);
    }

    public DragRectView(Context context) {
        super(context);
        init();
    }

    public DragRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragRectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors; the stroke scales with density, for example 9 px at
     * density 3.
     */
    private void init() {
        mRectPaint.setColor(Color.parseColor("#2196F3"));
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mRectPaint.setAntiAlias(true);
    }

    public void setOnUpCallback(OnUpCallback callback) {
        mCallback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Innerhalb der View gehalten, damit der Ausschnitt im Bild liegt
        int x = Math.max(0, Math.min(getWidth(), (int) event.getX()));
        int y = Math.max(0, Math.min(getHeight(), (int) event.getY()));

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDrawRect = true;
                mStartX = mEndX = x;
                mStartY = mEndY = y;
                invalidate();
                // Returning true on DOWN claims the gesture, so this view goes on to receive the
                // MOVE and UP events.
                return true;

            case MotionEvent.ACTION_MOVE:
                mEndX = x;
                mEndY = y;
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                mEndX = x;
                mEndY = y;
                mDrawRect = false;
                invalidate();
                if (mCallback != null) {
                    int[] location = new int[2];
                    getLocationInWindow(location);
                    Rect rect = getRect();
                    // getRect is view-local; adding the view's window position turns it into
                    // window coordinates, so a view at (0,48) with a rect top of 100 gives a
                    // window top of 148.
                    rect.offset(location[0], location[1]);
                    mCallback.onRectFinished(rect);
                }
                return true;

            // A cancelled gesture hides the rectangle and never reaches the callback.
            case MotionEvent.ACTION_CANCEL:
                mDrawRect = false;
                invalidate();
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    private Rect getRect() {
        // Min and max normalize any drag direction: a drag from (300,400) to (100,150) yields left
        // 100, top 150, right 300, bottom 400.
        return new Rect(Math.min(mStartX, mEndX), Math.min(mStartY, mEndY),
                Math.max(mStartX, mEndX), Math.max(mStartY, mEndY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawRect) {
            canvas.drawRect(getRect(), mRectPaint);
        }
    }
}
