package tw.com.lanvotix.android.forum;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.lanvotix.android.forum.data.Subboard;

/**
 * Subboard list of BActivity's left drawer. Each row is a framework simple list item whose tag is
 * its Subboard, which BActivity.onItemClick() reads. The row of the list type now shown is
 * highlighted; the rule entry (sn -1) never is. Locked subboards carry a lock icon.
 */
public class BNavAdapter extends BaseAdapter {

    private ArrayList<Subboard> data;
    private String listType;
    private LayoutInflater inflater;
    private int highlightColor;
    // Text colours of the framework row, restored on rows that are not highlighted.
    private ColorStateList defaultColors;

    public BNavAdapter(Context context, ArrayList<Subboard> data, String listType) {
        this.data = data;
        this.listType = listType;
        inflater = LayoutInflater.from(context);
        highlightColor = context.getResources().getColor(R.color.bahamut_color);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView rowView;
        if (convertView == null) {
            rowView = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            if (defaultColors == null) {
                defaultColors = rowView.getTextColors();
            }
        } else {
            rowView = (TextView) convertView;
        }

        Subboard item = data.get(position);
        rowView.setTag(item);
        rowView.setText(item.title);
        rowView.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.locked ? R.drawable.icon_lock : 0, 0);

        if (isCurrent(item)) {
            rowView.setTextColor(highlightColor);
            rowView.setTypeface(null, Typeface.BOLD);
        } else {
            rowView.setTextColor(defaultColors);
            rowView.setTypeface(null, Typeface.NORMAL);
        }
        return rowView;
    }

    public ArrayList<Subboard> getData() {
        return data;
    }

    /**
     * Moves the highlight to the row of this list type.
     */
    public void setListType(String listType) {
        this.listType = listType;
        notifyDataSetChanged();
    }

    private boolean isCurrent(Subboard item) {
        // The rule entry opens a page instead of a list, so it is never the current one.
        return item.sn != -1 && item.listType != null && item.listType.equals(listType);
    }
}
