package tw.com.lanvotix.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs over a ViewPager, one per page, with a coloured bar under the selected one that
 * follows the pager as it is swiped. Child 0 is the LinearLayout strip that holds the tabs; a tap
 * on a tab shows its page. The tabs are built when setViewPager is called, from the custom tab
 * layout if one is set, or else as plain text views.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private static final int TITLE_OFFSET_DIPS = 24;
	private static final int TAB_PADDING_DIPS = 16;
	private static final int TAB_TEXT_SIZE_SP = 12;

	private final TabStrip tabStrip;
	private final int titleOffset;

	private int tabViewLayoutId;
	private int tabViewTextViewId;

	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private final InternalPageChangeListener internalListener = new InternalPageChangeListener();

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setHorizontalScrollBarEnabled(false);
		// Few tabs are stretched to the full width; many tabs scroll.
		setFillViewport(true);

		float density = getResources().getDisplayMetrics().density;
		titleOffset = (int) (TITLE_OFFSET_DIPS * density);

		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Colours of the selected-tab bar, used in turn by position.
	 */
	public void setSelectedIndicatorColors(int... colors) {
		tabStrip.setIndicatorColors(colors);
	}

	/**
	 * Receives every page change of the pager given to setViewPager.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	/**
	 * Layout to inflate for each tab and the id of the TextView in it that shows the page title.
	 */
	public void setCustomTabView(int layoutResId, int textViewId) {
		tabViewLayoutId = layoutResId;
		tabViewTextViewId = textViewId;
	}

	public void setViewPager(ViewPager viewPager) {
		if (this.viewPager != null) {
			this.viewPager.removeOnPageChangeListener(internalListener);
		}
		tabStrip.removeAllViews();

		this.viewPager = viewPager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(internalListener);
			populateTabStrip();
		}
	}

	private void populateTabStrip() {
		PagerAdapter adapter = viewPager.getAdapter();
		if (adapter == null) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());

		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = null;
			TextView titleView = null;

			if (tabViewLayoutId != 0) {
				tabView = inflater.inflate(tabViewLayoutId, tabStrip, false);
				View found = tabView.findViewById(tabViewTextViewId);
				if (found instanceof TextView) {
					titleView = (TextView) found;
				}
			}
			if (tabView == null) {
				tabView = createDefaultTabView();
			}
			if (titleView == null && tabView instanceof TextView) {
				titleView = (TextView) tabView;
			}
			if (titleView != null) {
				titleView.setText(adapter.getPageTitle(i));
			}

			final int position = i;
			tabView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});

			// Natural width, with any room left over shared out evenly.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			tabStrip.addView(tabView, params);
		}

		int current = viewPager.getCurrentItem();
		tabStrip.onPageChanged(current, 0);
		setSelectedTab(current);
	}

	private TextView createDefaultTabView() {
		Context context = getContext();
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setSingleLine(true);

		TypedValue outValue = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
				&& outValue.resourceId != 0) {
			textView.setBackgroundResource(outValue.resourceId);
		}

		int padding = (int) (TAB_PADDING_DIPS * getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);
		return textView;
	}

	private void setSelectedTab(int position) {
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			tabStrip.getChildAt(i).setSelected(i == position);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Brings the pager's page into view once the tabs have their positions.
		if (changed && viewPager != null) {
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	/**
	 * Scrolls so the tab (plus the part of its width the pager has moved on) sits a little from the
	 * left edge, keeping the previous tab partly visible.
	 */
	private void scrollToTab(int position, int positionOffset) {
		if (position < 0 || position >= tabStrip.getChildCount()) {
			return;
		}
		View tab = tabStrip.getChildAt(position);
		int targetScrollX = tab.getLeft() + positionOffset;
		if (position > 0 || positionOffset > 0) {
			targetScrollX -= titleOffset;
		}
		scrollTo(targetScrollX, 0);
	}

	private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
		private int scrollState = ViewPager.SCROLL_STATE_IDLE;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (position >= 0 && position < tabStrip.getChildCount()) {
				tabStrip.onPageChanged(position, positionOffset);
				View tab = tabStrip.getChildAt(position);
				scrollToTab(position, (int) (positionOffset * tab.getWidth()));
			}
			if (pageChangeListener != null) {
				pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// While idle (setCurrentItem without a swipe) nothing has moved the bar yet.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.onPageChanged(position, 0);
				scrollToTab(position, 0);
			}
			setSelectedTab(position);
			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStateChanged(state);
			}
		}
	}

	/**
	 * The tab row. Draws a thin line along its bottom and the selected-tab bar over it.
	 */
	private static class TabStrip extends LinearLayout {
		private static final int BOTTOM_BORDER_DIPS = 1;
		private static final int INDICATOR_DIPS = 3;
		private static final int BOTTOM_BORDER_COLOR = 0x26000000;
		private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

		private final int bottomBorderThickness;
		private final int indicatorThickness;
		private final Paint bottomBorderPaint;
		private final Paint indicatorPaint;

		private int[] indicatorColors = { DEFAULT_INDICATOR_COLOR };
		private int selectedPosition;
		private float selectionOffset;

		TabStrip(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			setWillNotDraw(false);

			float density = getResources().getDisplayMetrics().density;
			bottomBorderThickness = (int) (BOTTOM_BORDER_DIPS * density);
			indicatorThickness = (int) (INDICATOR_DIPS * density);

			bottomBorderPaint = new Paint();
			bottomBorderPaint.setColor(BOTTOM_BORDER_COLOR);
			indicatorPaint = new Paint();
		}

		void setIndicatorColors(int... colors) {
			indicatorColors = (colors == null || colors.length == 0)
					? new int[] { DEFAULT_INDICATOR_COLOR } : colors;
			invalidate();
		}

		void onPageChanged(int position, float positionOffset) {
			selectedPosition = position;
			selectionOffset = positionOffset;
			invalidate();
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);

			int height = getHeight();
			canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

			int count = getChildCount();
			if (count == 0 || selectedPosition >= count) {
				return;
			}
			View selected = getChildAt(selectedPosition);
			float left = selected.getLeft();
			float right = selected.getRight();
			int color = colorAt(selectedPosition);

			// Part way to the next tab: the bar slides and its colour blends toward the next one.
			if (selectionOffset > 0f && selectedPosition < count - 1) {
				View next = getChildAt(selectedPosition + 1);
				left += selectionOffset * (next.getLeft() - left);
				right += selectionOffset * (next.getRight() - right);
				color = blend(colorAt(selectedPosition + 1), color, selectionOffset);
			}

			indicatorPaint.setColor(color);
			canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
		}

		private int colorAt(int position) {
			return indicatorColors[position % indicatorColors.length];
		}

		/**
		 * ratio 1 gives color1, 0 gives color2.
		 */
		private static int blend(int color1, int color2, float ratio) {
			float inverse = 1f - ratio;
			int r = (int) (Color.red(color1) * ratio + Color.red(color2) * inverse);
			int g = (int) (Color.green(color1) * ratio + Color.green(color2) * inverse);
			int b = (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse);
			return Color.rgb(r, g, b);
		}
	}
}
