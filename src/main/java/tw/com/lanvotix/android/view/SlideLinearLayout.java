/*
 * A LinearLayout that slides over 150 ms when shown or hidden, in the direction given by the
 * slideTo attribute: 0 top, 1 right, 2 bottom, 3 left. onSizeChanged builds both
 * TranslateAnimations from the current width or height. show(), hide() and toggle() set the
 * visibility first and then start the matching animation. The view registers itself as the
 * listener of both animations, with empty callbacks.
 */
package tw.com.lanvotix.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import tw.com.lanvotix.android.forum.R;

public class SlideLinearLayout extends LinearLayout implements Animation.AnimationListener {

	private TranslateAnimation slideIn;
	private TranslateAnimation slideOut;

	public final static int SLIDE_TO_TOP = 0;
	public final static int SLIDE_TO_RIGHT = 1;
	public final static int SLIDE_TO_BOTTOM = 2;
	public final static int SLIDE_TO_LEFT = 3;

	/**
	 * This value is only read from XML attributes; the one-argument constructor keeps top. Any
	 * value outside 0 to 3 falls to the top case in onSizeChanged.
	 */
	private int slideTo = SLIDE_TO_TOP;

	public SlideLinearLayout(Context context) {
		super(context);
	}

	public SlideLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		getAttr(attrs);
	}

	public SlideLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		getAttr(attrs);
	}

	/**
	 * Animations are rebuilt on every size change because their distances equal the full width or
	 * height. Before the first size change both are null, and show() and hide() change the
	 * visibility without a slide.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		switch (slideTo) {
		case SLIDE_TO_RIGHT:
			// With w = 480, slideIn runs 480→0 and slideOut 0→480 along x.
			slideIn = new TranslateAnimation(w, 0, 0, 0);
			slideOut = new TranslateAnimation(0, w, 0, 0);
			break;
			
		case SLIDE_TO_BOTTOM:
			slideIn = new TranslateAnimation(0, 0, h, 0);
			slideOut = new TranslateAnimation(0, 0, 0, h);
			break;

		case SLIDE_TO_LEFT:
			// Negative distances put the hidden position to the left: with w = 480, slideIn starts
			// at x = -480 and ends at 0.
			slideIn = new TranslateAnimation(w*-1, 0, 0, 0);
			slideOut = new TranslateAnimation(0, w*-1, 0, 0);
			break;

		case SLIDE_TO_TOP:
		default:
			// With h = 800, slideIn runs from y = -800 to 0 and slideOut from 0 to -800, so the
			// layout leaves upward.
			slideIn = new TranslateAnimation(0, 0, h*-1, 0);
			slideOut = new TranslateAnimation(0, 0, 0, h*-1);
			break;
		}

		slideIn.setDuration(150);
		slideIn.setAnimationListener(this);

		slideOut.setDuration(150);
		slideOut.setAnimationListener(this);
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	private void getAttr(AttributeSet attrs) {
		if (attrs != null) {
			Context context = getContext();
			// No default style attribute or resource is passed.
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlideLinearLayout, 0, 0);
			try {
				// If the attribute is absent, top is used.
				slideTo = typedArray.getInteger(R.styleable.SlideLinearLayout_slideTo, SLIDE_TO_TOP);
			} finally {
				typedArray.recycle();
			}
		}
	}

	public void toggle() {
		// INVISIBLE counts as hidden here, so toggle calls show() for it.
		if (getVisibility() == View.VISIBLE)
			hide();
		else
			show();
	}

	public void show() {
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
			if (slideIn != null)
				startAnimation(slideIn);
		}
	}

	public void hide() {
		// hide checks for GONE rather than VISIBLE, so an INVISIBLE layout is also set to GONE and
		// starts slideOut.
		if (getVisibility() != View.GONE) {
			setVisibility(View.GONE);
			if (slideOut != null)
				startAnimation(slideOut);
		}
	}
}
