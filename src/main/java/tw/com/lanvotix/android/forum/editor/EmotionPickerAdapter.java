/*
 * Grid adapter for the emotion icons. Each position maps to a drawable id found by offsetting from
 * R.drawable.e01. Cells are plain ImageViews created in code rather than inflated, and recycled
 * views only get their image swapped.
 */
package tw.com.lanvotix.android.forum.editor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Static;

public class EmotionPickerAdapter extends BaseAdapter {
	
	/**
	 * Must equal the number of consecutive drawables starting at e01. For example, position 42
	 * resolves to e01 + 42, the last icon.
	 */
	private static final int EMO_COUNT = 43;

	@Override
	public int getCount() {
		return EMO_COUNT;
	}
	
	@Override
	public Object getItem(int position) {
		// first emotion drawable resource id; the emotions are consecutive
		return R.drawable.e01 + position;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the stable id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv;
		int size, padding;
		int resId;
		Context context;
		ViewGroup.LayoutParams params;
		
		// Size and padding are converted from dp to pixels only when a new cell is made; a
		// recycled cell keeps its 48dp square and 10dp padding.
		if(convertView == null) {
			context = parent.getContext();
			size = Static.dp2px(context, 48);
			padding = Static.dp2px(context, 10);
			params = new AbsListView.LayoutParams(size, size);
			iv = new ImageView(context);
			iv.setLayoutParams(params);
			iv.setPadding(padding, padding, padding, padding);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			iv = (ImageView)convertView;
		}
		
		resId = R.drawable.e01 + position;
		iv.setImageResource(resId);
		
		return iv;
	}
}
