package tw.com.lanvotix.android.forum.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * ScrollView that reports the vertical direction of the user's gestures. A drag reports even when
 * nothing can scroll (content shorter than the view), so a short first floor can still load more;
 * a fling keeps reporting while the content scrolls on by itself.
 */
public class CScrollView extends ScrollView {

	public interface OnVerticalScrollListener {
		/** The finger moves down: the content moves toward its top. */
		void onScrollTopDown();

		/** The finger moves up: the content moves toward its bottom. */
		void onScrollBottomUp();
	}

	private OnVerticalScrollListener listener;
	private int touchSlop;
	// y of the last report during a drag
	private float anchorY;
	private boolean touching;
	// set by a fling, cleared when it stops or by the next touch
	private boolean flinging;
	// scroll distance since the last report during a fling
	private int scrollDelta;

	public CScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public void setOnScrollListener(OnVerticalScrollListener listener) {
		this.listener = listener;
	}

	/**
	 * Sees every touch, also those a child (a floor's web view) consumes. Each move of a touch slop
	 * or more reports its direction once.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touching = true;
			flinging = false;
			anchorY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - anchorY;
			if (Math.abs(dy) >= touchSlop) {
				anchorY = ev.getY();
				report(dy > 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touching = false;
			scrollDelta = 0;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void fling(int velocityY) {
		flinging = true;
		super.fling(velocityY);
	}

	/**
	 * A fling has stopped when a frame leaves the scroll position as it was.
	 */
	@Override
	public void computeScroll() {
		int before = getScrollY();
		super.computeScroll();
		if (flinging && !touching && getScrollY() == before)
			flinging = false;
	}

	/**
	 * Reports the scrolling that goes on after the finger has left (a fling), once per touch slop.
	 * Scrolls made by layout changes or code do not report.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (touching || !flinging)
			return;
		// A change of direction starts the count again.
		if ((t - oldt > 0) != (scrollDelta > 0))
			scrollDelta = 0;
		scrollDelta += t - oldt;
		if (Math.abs(scrollDelta) >= touchSlop) {
			// Content moving toward its bottom means the finger went up.
			boolean fingerDown = scrollDelta < 0;
			scrollDelta = 0;
			report(fingerDown);
		}
	}

	private void report(boolean fingerDown) {
		if (listener == null)
			return;
		if (fingerDown)
			listener.onScrollTopDown();
		else
			listener.onScrollBottomUp();
	}
}
