/*
 * Adapter that shows one color swatch per entry of the color_table string array. Each row is
 * inflated once and its Holder is kept in the view tag, so recycled rows skip findViewById. The
 * hex string is parsed into RGB components for the button background.
 */
package tw.com.lanvotix.android.forum.editor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import tw.com.lanvotix.android.forum.R;

public class ColorPickerAdapter extends BaseAdapter {
	
	/**
	 * Holder.color keeps the string for the position last bound to the row, so click handlers can
	 * read the chosen color from the tag.
	 */
	public class Holder {
		public View button;
		public String color;
	}
	
	private Context context;
	private String[] colors;
	
	public ColorPickerAdapter(Context context) {
		this.context = context;
		colors = context.getResources().getStringArray(R.array.color_table);
	}
	
	@Override
	public int getCount() {
		// The count follows the resource array length, so adding entries to color_table needs no
		// code change.
		return colors.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FrameLayout root;
		Holder holder;
		int r, g, b;
		if(convertView == null) {
			root = (FrameLayout)LayoutInflater.from(context)
					.inflate(R.layout.color_picker_listitem, parent, false);
			holder = new Holder();
			holder.button = root.findViewById(R.id.color_button);
			root.setTag(holder);
		} else {
			root = (FrameLayout)convertView;
			holder = (Holder)root.getTag();
		}
		
		holder.color = colors[position];
		// colors are "#RRGGBB"
		String color = holder.color.substring(1);
		
		// Worked example: "#FF8000" becomes "FF8000", which gives r = 255, g = 128, b = 0. An
		// entry shorter than six hex digits throws StringIndexOutOfBoundsException, and a non-hex
		// digit throws NumberFormatException.
		r = Integer.parseInt(color.substring(0, 2), 16);
		g = Integer.parseInt(color.substring(2, 4), 16);
		b = Integer.parseInt(color.substring(4, 6), 16);
		
		holder.button.setBackgroundColor(Color.rgb(r, g, b));
		return root;
	}
}
