package tw.com.lanvotix.android.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import tw.com.lanvotix.android.forum.R;

/**
 * Pull-to-refresh layout with the app's colour scheme. Its direct child may be a container holding
 * the list and an EmptyView; the pull then starts only when that inner list_view is at its top.
 */
public class RefreshLayout extends SwipeRefreshLayout {

	public RefreshLayout(Context context) {
		super(context);
		init();
	}

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setColorSchemeResources(
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light,
				android.R.color.holo_red_light,
				android.R.color.holo_blue_light
		);
	}

	@Override
	public boolean canChildScrollUp() {
		View child = getContentChild();
		if (child instanceof ViewGroup) {
			View list = child.findViewById(R.id.list_view);
			// A hidden list (the empty view is showing) cannot block the pull.
			if (list != null && list != child) {
				return list.getVisibility() == View.VISIBLE && ViewCompat.canScrollVertically(list, -1);
			}
		}
		return super.canChildScrollUp();
	}

	/**
	 * The first child that is not the refresh circle, which SwipeRefreshLayout adds itself as a
	 * plain ImageView.
	 */
	private View getContentChild() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof ViewGroup) {
				return child;
			}
		}
		return null;
	}
}
