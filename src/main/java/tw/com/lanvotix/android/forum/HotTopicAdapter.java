/*
 * Turns a list of hot topics into list rows in one of two layouts. The layout is chosen by the
 * "simple_list" preference read at construction, and setSimpleList can change it later. getView
 * sends each row to a full-row builder or a compact builder. The full row shows either a thumbnail
 * under a white title on a gradient, or a text summary. The compact row splits the title between a
 * title view and a tag view. Each inflated row keeps a holder in its tag, so a recycled row looks
 * up its child views only once, and the holder also keeps the bound topic for click handlers to
 * read back.
 */
package tw.com.lanvotix.android.forum;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import tw.com.lanvotix.android.forum.data.HotTopic;

public class HotTopicAdapter extends BaseAdapter
{
	/**
	 * Read once from the platform's light-theme primary text color; rows without a thumbnail set
	 * it back after a recycled row showed white text.
	 */
	private int primaryTextColor;
	/**
	 * Stored as passed in, not copied; getData returns this same list so the fragment can save it
	 * in its instance state.
	 */
	private ArrayList<HotTopic> data;
	private Context context;
	private boolean simpleList;
	private LayoutInflater inflater;
	
	public HotTopicAdapter(Context context, ArrayList<HotTopic> data)
	{
		this.data = data;
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The default false means the full layout with images until the preference is set.
		simpleList = prefs.getBoolean("simple_list", false);
		primaryTextColor = context.getResources().getColor(android.R.color.primary_text_light);
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount()
	{
		return data.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return null;
	}
	
	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// position must be within 0..getCount()-1, or data.get throws.
		HotTopic item = data.get(position);

		// The adapter reports a single view type, so the list may hand over a row of the other
		// layout as convertView; each builder checks the layout class before reusing it.
		return simpleList ? getSimpleListItemView(parent, convertView, item)
				: getListItemView(parent, convertView, item);
	}
	
	/**
	 * Inflates without attaching to parent, since the ListView attaches the row itself, and stores
	 * the five child views in a Holder set as the row's tag.
	 */
	private View inflateView(ViewGroup parent) {
		LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.forum_hottopic_listitem, parent, false);
		Holder holder = new Holder();
		holder.titleView = (TextView) view.findViewById(R.id.title);
		holder.echosView = (TextView) view.findViewById(R.id.echos);
		holder.boardNameView = (TextView) view.findViewById(R.id.board_name);
		holder.imageView = (ImageView) view.findViewById(R.id.image);
		holder.summaryView = (TextView) view.findViewById(R.id.summary);

		view.setTag(holder);
		return view;
	}

	// Simple-list views are RelativeLayouts and cannot be reused here
	private View getListItemView(ViewGroup parent, View convertView,
			HotTopic item) {
		LinearLayout view;
		if (convertView == null)
			view = (LinearLayout) inflateView(parent);
		else if (convertView instanceof RelativeLayout)
			view = (LinearLayout) inflateView(parent);
		else
			view = (LinearLayout) convertView;

		// The tag is a Holder because every LinearLayout that reaches this point was inflated by
		// inflateView.
		Holder holder = (Holder) view.getTag();
		holder.data = item;
		holder.boardNameView.setText(item.boardTitle);
		holder.echosView.setText(String.format(
				context.getString(R.string.format_echos), item.echos));
		holder.titleView.setText(item.title);
		holder.summaryView.setText(item.summary);
		// Both branches set the title color, the title background and both visibilities, because a
		// recycled row may still carry the other branch's values. An empty thumbnail URL gives a
		// text-only row; any other value is passed to ImageLoader for display.
		if (item.thumbnail.isEmpty()) {
			holder.titleView.setTextColor(primaryTextColor);
			holder.titleView.setBackgroundColor(Color.TRANSPARENT);
			holder.summaryView.setVisibility(View.VISIBLE);
			holder.imageView.setVisibility(View.GONE);
		} else {
			holder.titleView.setTextColor(Color.WHITE);
			holder.titleView
					.setBackgroundResource(R.drawable.gradient_title_bg);
			holder.summaryView.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(item.thumbnail,
					holder.imageView);
		}
		
		return view;
	}
	
	/**
	 * Compact counterpart of inflateView: four views and no image, kept in a SimpleHolder.
	 */
	private View inflateSimpleView(ViewGroup parent) {
		RelativeLayout view = (RelativeLayout) inflater.inflate(
				R.layout.forum_hottopic_listitem_simple, parent, false);
		SimpleHolder holder = new SimpleHolder();
		holder.titleView = (TextView) view.findViewById(R.id.title);
		holder.echosView = (TextView) view.findViewById(R.id.echos);
		holder.boardNameView = (TextView) view.findViewById(R.id.board_name);
		holder.tagView = (TextView) view.findViewById(R.id.tag);

		view.setTag(holder);
		return view;
	}

	// Full-list views are LinearLayouts and cannot be reused here
	private View getSimpleListItemView(ViewGroup parent, View convertView,
			HotTopic item) {
		RelativeLayout view;
		if (convertView == null)
			view = (RelativeLayout) inflateSimpleView(parent);
		else if (convertView instanceof LinearLayout)
			view = (RelativeLayout) inflateSimpleView(parent);
		else
			view = (RelativeLayout) convertView;

		SimpleHolder holder = (SimpleHolder) view.getTag();
		holder.data = item;
		holder.boardNameView.setText(item.boardTitle);
		// The compact row shows the reply count as a bare number instead of using the format_echos
		// string.
		holder.echosView.setText(String.valueOf(item.echos));
		// A shared helper splits the raw title text between the title view and the tag view.
		Static.separateTitleTag(holder.titleView, holder.tagView, item.title);
		
		return view;
	}
	
	public ArrayList<HotTopic> getData()
	{
		return data;
	}
	
	/**
	 * notifyDataSetChanged makes the list rebind its rows, and the instanceof checks in the
	 * builders then re-inflate any row that still has the old layout.
	 */
	public void setSimpleList(boolean simpleList)
	{
		this.simpleList = simpleList;
		notifyDataSetChanged();
	}
	
	/**
	 * Fields shared by both holders, so a click handler can cast any row's tag to this type
	 * whichever layout is active.
	 */
	public class BaseHolder
	{
		public HotTopic data;
		public TextView titleView;
		public TextView echosView;
		public TextView boardNameView;
	}
	
	class Holder extends BaseHolder
	{
		public ImageView imageView;
		public TextView summaryView;
	}
	
	class SimpleHolder extends BaseHolder
	{
		public TextView tagView;
	}
}
