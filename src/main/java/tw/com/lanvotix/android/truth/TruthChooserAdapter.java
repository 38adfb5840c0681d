/*
 * Shows each Truth of the list as a CheckableImageView in the chooser grid, loading its
 * thumbnailUrl through the shared ImageLoader. Recycled cells are reused, and addAll appends to
 * the list and tells the grid to redraw.
 */
package tw.com.lanvotix.android.truth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Static;
import tw.com.lanvotix.android.truth.data.Truth;
import tw.com.lanvotix.android.view.CheckableImageView;

/**
 * Thumbnail grid of TruthChooserActivity. Ids are stable and equal to the position, because the
 * activity reads the grid's checked item ids back as positions.
 */
public class TruthChooserAdapter extends BaseAdapter {

  /**
   * This is the caller's own list, not a copy. getData hands it back and addAll grows it in place,
   * so the caller and the adapter always see the same items.
   */
  private ArrayList<Truth> data;
  private LayoutInflater inflater;

  public TruthChooserAdapter(Context context, ArrayList<Truth> data) {
    this.data = data;
    inflater = LayoutInflater.from(context);
  }

  @Override
  public int getCount() {
    return data.size();
  }

  @Override
  public Object getItem(int position) {
    return data.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Appending only adds positions at the end, so an earlier position keeps its item and the id
    // stays stable.
    return position;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    CheckableImageView imageView;
    if (convertView == null) {
      // The item layout's root must be a CheckableImageView, or this cast fails.
      imageView = (CheckableImageView) inflater.inflate(R.layout.truth_image_listitem, parent, false);
    } else {
      imageView = (CheckableImageView) convertView;
    }
    // This runs for recycled cells too, so a reused cell shows this position's thumbnail instead
    // of the previous one.
    ImageLoader.getInstance().displayImage(data.get(position).thumbnailUrl, imageView,
        Static.defaultDisplayImageOptions());
    return imageView;
  }

  public ArrayList<Truth> getData() {
    return data;
  }

  public void addAll(ArrayList<Truth> list) {
    data.addAll(list);
    // Without this the grid would keep the old count and not show the appended thumbnails.
    notifyDataSetChanged();
  }
}
