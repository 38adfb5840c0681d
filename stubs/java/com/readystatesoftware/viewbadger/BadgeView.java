/*
 * Stand-in for the ViewBadger library's BadgeView, which no registry serves: a small count badge
 * drawn over the top-right corner of a target view. Only the members the app calls are here,
 * written from the app's calls.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The constructor puts the target inside a new FrameLayout that takes the target's place (same
 * parent, index and layout params) and lays this badge over it at the top-right corner. The badge
 * starts hidden, with empty text; show() makes it visible, hide() makes it GONE.
 */
public class BadgeView extends TextView {

    private static final int DEFAULT_MARGIN_DIP = 2;
    private static final int DEFAULT_PADDING_DIP = 5;
    private static final int DEFAULT_CORNER_RADIUS_DIP = 8;
    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#E53935");
    private static final long FADE_DURATION_MS = 200;

    private FrameLayout.LayoutParams badgeParams;

    public BadgeView(Context context, View target) {
        super(context);

        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        int padding = dip(DEFAULT_PADDING_DIP);
        setPadding(padding, 0, padding, 0);

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dip(DEFAULT_CORNER_RADIUS_DIP));
        background.setColor(DEFAULT_BADGE_COLOR);
        setBackgroundDrawable(background);

        setVisibility(View.GONE);

        badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        int margin = dip(DEFAULT_MARGIN_DIP);
        badgeParams.topMargin = margin;
        badgeParams.rightMargin = margin;

        if (target != null) {
            wrapTarget(context, target);
        }
    }

    /**
     * Distance in pixels from the target's top and right edges.
     */
    public void setBadgeMargin(int margin) {
        badgeParams.topMargin = margin;
        badgeParams.rightMargin = margin;
        setLayoutParams(badgeParams);
    }

    public void show(boolean animate) {
        setVisibility(View.VISIBLE);
        if (animate) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(FADE_DURATION_MS);
            startAnimation(fadeIn);
        }
    }

    public void hide(boolean animate) {
        clearAnimation();
        setVisibility(View.GONE);
    }

    public void hide() {
        hide(false);
    }

    private void wrapTarget(Context context, View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent == null) {
            return;
        }
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();

        FrameLayout container = new FrameLayout(context);
        parent.removeViewAt(index);
        if (targetParams != null) {
            parent.addView(container, index, targetParams);
        } else {
            parent.addView(container, index);
        }

        // The target keeps its own size: a wrapping target stays wrapped, any other fills the
        // container, which has the target's old size.
        int width = targetParams != null && targetParams.width == ViewGroup.LayoutParams.WRAP_CONTENT
                ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = targetParams != null && targetParams.height == ViewGroup.LayoutParams.WRAP_CONTENT
                ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        container.addView(target, new FrameLayout.LayoutParams(width, height));
        container.addView(this, badgeParams);
    }

    private int dip(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
