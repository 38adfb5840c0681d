/*
 * Sets the spinner colours once in the constructor, and the spinner cycles through the four holo
 * colours. The constructor takes attributes, so inflating from a layout gets them too.
 */
package tw.com.lanvotix.android.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh layout with the app's colour scheme.
 */
public class RefreshLayout extends SwipeRefreshLayout {

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setColorSchemeResources(
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light,
				android.R.color.holo_red_light,
				android.R.color.holo_blue_light
		);
	}
}
