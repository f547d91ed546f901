/*
 * Builder gathers the settings through chained calls, make pairs them with a context, and show
 * posts attach on the main looper after the show delay. attach builds a full-window FrameLayout
 * that holds the bubble and adds it to the anchor's root view. It then records the shown time and
 * schedules hide when a close time is set. hide cancels every pending callback and detaches the
 * overlay, so it may run before or after attach.
 */
package it.sephiroth.android.library.tooltip;

// Stand-in for the tooltip library (not served by the registry): shows the text in a plain bubble
// beside the anchor after the show delay, and closes it on a touch anywhere (the touch is consumed)
// or when the close time runs out. Arrow, overlay and floating animation are accepted and not drawn.

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class Tooltip {

    public enum Gravity { TOP, BOTTOM }

    public enum ClosePolicy { TOUCH_ANYWHERE_CONSUME }

    public static final class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder();
    }

    public static final class Builder {
        View anchor;
        Gravity gravity = Gravity.BOTTOM;
        long closeAfter, activateDelay, showDelay, fadeDuration;
        CharSequence text;
        int maxWidth;

        public Builder(int id) {
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long closeAfter) {
            this.closeAfter = closeAfter;
            return this;
        }

        public Builder activateDelay(long ms) {
            this.activateDelay = ms;
            return this;
        }

        public Builder showDelay(long ms) {
            this.showDelay = ms;
            return this;
        }

        public Builder fadeDuration(long ms) {
            this.fadeDuration = ms;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int px) {
            this.maxWidth = px;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    private final Context context;
    private final Builder builder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout overlay;
    private long shownAt;

    private Tooltip(Context context, Builder builder) {
        this.context = context;
        this.builder = builder;
    }

    public static Tooltip make(Context context, Builder builder) {
        return new Tooltip(context, builder);
    }

    public void show() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                attach();
            }
        }, builder.showDelay);
    }

    public void hide() {
        handler.removeCallbacksAndMessages(null);
        if (overlay != null && overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
    }

    private void attach() {
        final View anchor = builder.anchor;
        if (!(anchor.getRootView() instanceof ViewGroup)) {
            return;
        }
        final float density = context.getResources().getDisplayMetrics().density;
        final TextView bubble = new TextView(context);
        bubble.setText(builder.text);
        bubble.setTextColor(Color.WHITE);
        if (builder.maxWidth > 0) {
            bubble.setMaxWidth(builder.maxWidth);
        }
        int pad = (int) (12 * density);
        bubble.setPadding(pad, pad, pad, pad);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF37474F);
        shape.setCornerRadius(8 * density);
        bubble.setBackground(shape);

        overlay = new FrameLayout(context);
        overlay.addView(bubble, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // places the bubble centred above or below the anchor, kept inside the window
        bubble.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                int[] a = new int[2];
                int[] o = new int[2];
                anchor.getLocationInWindow(a);
                overlay.getLocationInWindow(o);
                int x = a[0] - o[0] + (anchor.getWidth() - bubble.getWidth()) / 2;
                bubble.setTranslationX(Math.max(0, Math.min(x, overlay.getWidth() - bubble.getWidth())));
                bubble.setTranslationY(builder.gravity == Gravity.TOP
                        ? a[1] - o[1] - bubble.getHeight() : a[1] - o[1] + anchor.getHeight());
            }
        });
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        && SystemClock.uptimeMillis() - shownAt >= builder.activateDelay) {
                    hide();
                }
                return true;
            }
        });
        overlay.setAlpha(0f);
        ((ViewGroup) anchor.getRootView()).addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.animate().alpha(1f).setDuration(builder.fadeDuration);
        shownAt = SystemClock.uptimeMillis();
        if (builder.closeAfter > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            }, builder.closeAfter);
        }
    }
}
