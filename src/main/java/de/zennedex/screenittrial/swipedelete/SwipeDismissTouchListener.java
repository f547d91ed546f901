/*
 * Touch state machine for one view. DOWN records the raw start point. MOVE decides once per
 * gesture whether a swipe begins, then drags and fades the view. UP or CANCEL either animates the
 * view out and reports the dismissal, or animates it back.
 */
package de.zennedex.screenittrial.swipedelete;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;

/**
 * Wischen zum Entfernen einer einzelnen View. Ein Wisch ueber die halbe Breite (oder Hoehe) schiebt
 * die View hinaus und ruft onDismiss, ein kurzer Wisch federt zurueck. Solange nicht gewischt wird,
 * gehen die Beruehrungen an die View weiter, ein Tippen erreicht also ihren OnClickListener.
 * Gewischt wird in der Richtung, in die zuerst ueber die Touch-Schwelle bewegt wurde: in einer
 * horizontalen Liste nimmt der Scroll-Container waagrechte Bewegungen selbst, dort entfernt ein
 * senkrechter Wisch.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    private static final int ANIMATION_TIME = 200;

    private final View mView;
    private final Object mToken;
    private final DismissCallbacks mCallbacks;
    /**
     * Distance in pixels a finger must move before the gesture counts as a swipe, taken from the
     * system's scaled touch slop.
     */
    private final int mSlop;

    private float mDownX, mDownY;
    /**
     * mHorizontal is fixed when a swipe starts and selects the axis for dragging, fading and
     * animation until the gesture ends.
     */
    private boolean mSwiping, mHorizontal;

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        mView = view;
        mToken = token;
        mCallbacks = callbacks;
        mSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw screen coordinates are used because translating the view would shift its own local
        // coordinates during the drag.
        float deltaX = event.getRawX() - mDownX;
        float deltaY = event.getRawY() - mDownY;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mSwiping = false;
                return false; // Druckzustand und Klick bleiben bei der View

            case MotionEvent.ACTION_MOVE:
                // A swipe starts at most once per gesture, only if canDismiss allows it and the
                // move exceeds the slop on either axis; with a slop of 24, a move of (10,30)
                // starts a vertical swipe.
                if (!mSwiping && mCallbacks.canDismiss(mToken)
                        && Math.max(Math.abs(deltaX), Math.abs(deltaY)) > mSlop) {
                    mSwiping = true;
                    mHorizontal = Math.abs(deltaX) > Math.abs(deltaY);
                    ViewParent parent = mView.getParent();
                    if (parent != null) {
                        // Keeps the parent, such as a scrolling list, from intercepting the rest
                        // of this gesture.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    // Die View bricht Druckzustand und Klick ab
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    float delta = mHorizontal ? deltaX : deltaY;
                    float size = mHorizontal ? mView.getWidth() : mView.getHeight();
                    Verschieben(delta);
                    // Opacity falls linearly with distance: 150 px in a 600 px wide view gives
                    // alpha 0.75, and the max with 1 avoids division by zero when the size is 0.
                    mView.setAlpha(Math.max(0f, 1f - Math.abs(delta) / Math.max(size, 1f)));
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
                if (mSwiping) {
                    mSwiping = false;
                    float delta = mHorizontal ? deltaX : deltaY;
                    float size = mHorizontal ? mView.getWidth() : mView.getHeight();
                    // Only more than half the size dismisses: in a 600 px view, 301 px flies out
                    // to +600 and fades fully, while 300 px springs back.
                    if (Math.abs(delta) > size / 2) {
                        float ziel = delta > 0 ? size : -size;
                        Animieren(ziel, 0f).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // onDismiss runs only after the animation ends, so the view has
                                // already left the screen when the dismissal is reported.
                                mCallbacks.onDismiss(mView, mToken);
                            }
                        });
                    } else {
                        Animieren(0f, 1f).setListener(null);
                    }
                    return true;
                }
                return false;

            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    Animieren(0f, 1f).setListener(null);
                }
                // Returns false so the cancel event also reaches the view itself.
                return false;

            default:
                // Other actions, such as extra pointers, are consumed only while a swipe is in
                // progress.
                return mSwiping;
        }
    }

    private void Verschieben(float delta) {
        if (mHorizontal) {
            mView.setTranslationX(delta);
        } else {
            mView.setTranslationY(delta);
        }
    }

    /**
     * Shared by dismissal and spring-back; it animates along the same axis that dragging used.
     */
    private ViewPropertyAnimator Animieren(float ziel, float alpha) {
        ViewPropertyAnimator animator = mView.animate().alpha(alpha).setDuration(ANIMATION_TIME);
        if (mHorizontal) {
            animator.translationX(ziel);
        } else {
            animator.translationY(ziel);
        }
        return animator;
    }
}
