/*
 * Fills recycled list rows with topics and keeps each row's views in a Holder stored in the row's
 * tag. Each bind sets counts, date, the title split into title and tag, a flag, and delete state.
 * Because rows are reused, each bind resets the color and visibility values that an earlier topic
 * may have changed. The topic list is held by reference, and addAll appends to it and refreshes
 * the list.
 */
package tw.com.lanvotix.android.forum;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.forum.view.FlagView;

public class TopicSearchTitleAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Topic> data;
    private int primaryTextColor;

    public TopicSearchTitleAdapter(Context context, ArrayList<Topic> data) {
        this.context = context;
        this.data = data;
        // The default title color is read once so each bind can put back a color that
        // setDeleteState may have greyed.
        primaryTextColor = context.getResources().getColor(android.R.color.primary_text_light);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // No item or id is exposed. A row's topic is reached through its Holder's data or through
        // getData.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout layout;
        Holder holder;
        // A row is inflated only when there is none to reuse, and its views are looked up once and
        // kept in the tag.
        if (convertView == null) {
            layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.forum_b_listitem_simple, parent, false);
            holder = new Holder();
            holder.gpView = (TextView) layout.findViewById(R.id.gp);
            holder.replyView = (TextView) layout.findViewById(R.id.reply);
            holder.dateView = (TextView) layout.findViewById(R.id.date);
            holder.titleView = (TextView) layout.findViewById(R.id.title);
            holder.tagView = (TextView) layout.findViewById(R.id.tag);
            holder.flagView = (FlagView) layout.findViewById(R.id.flag);
            holder.infoView = (TextView) layout.findViewById(R.id.info);

            layout.setTag(holder);
        } else {
            layout = (RelativeLayout) convertView;
            holder = (Holder) layout.getTag();
        }
        Topic item = data.get(position);
        holder.data = item;

        holder.gpView.setText(Static.countLimit(context, item.gp));
        holder.replyView.setText(Static.countLimit(context, item.replyNumber));
        holder.dateView.setText(item.date);

        // The color is reset before the delete state is applied, because a reused row may still be
        // grey from a deleted topic.
        holder.titleView.setTextColor(primaryTextColor);
        Static.separateTitleTag(holder.titleView, holder.tagView, item.title);

        setFlagView(item, holder);
        setDeleteState(item, holder, layout);

        // This runs after setDeleteState, which makes gp visible again for topics that aren't
        // deleted. Without this order a zero-gp row would still show its count.
        if (item.gp == 0) {
            holder.gpView.setVisibility(View.GONE);
        }

        return layout;
    }

    private void setDeleteState(Topic item, Holder holder, View view) {
        holder.infoView.setText(item.deleteReason);

        // Switch style
        if (item.deleted) {
            holder.gpView.setVisibility(View.GONE);
            holder.replyView.setVisibility(View.GONE);
            holder.dateView.setVisibility(View.GONE);
            // The grey background marks deleted rows, and the else branch clears it so reused rows
            // don't keep it.
            view.setBackgroundColor(Color.rgb(246, 246, 246));
        } else {
            holder.gpView.setVisibility(View.VISIBLE);
            holder.replyView.setVisibility(View.VISIBLE);
            holder.dateView.setVisibility(View.VISIBLE);
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        // deleteReason must not be null. A non-empty reason greys the title even when deleted is
        // false.
        if (!item.deleteReason.isEmpty()) {
            holder.titleView.setTextColor(Color.LTGRAY);
            holder.titleView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void setFlagView(Topic item, Holder holder) {
        // top takes priority. For example, top=1 with extract=true gives ON_TOP, and daren alone
        // gives EXTRACT.
        if (item.daren || item.extract || item.top > 0) {
            FlagView.FlagStyle style;
            if (item.top > 0)
                style = FlagView.FlagStyle.ON_TOP;
            else
                style = FlagView.FlagStyle.EXTRACT;
            holder.flagView.setFlagStyle(style);
            holder.flagView.setVisibility(View.VISIBLE);
        } else {
            holder.flagView.setVisibility(View.GONE);
        }
    }

    public ArrayList<Topic> getData() {
        return data;
    }

    // Update data set
    public void addAll(ArrayList<Topic> newData) {
        // New topics are appended to the list given to the constructor, so the caller's list grows
        // too.
        data.addAll(newData);
        notifyDataSetChanged();
    }

    public class Holder {
        public TextView gpView,
                replyView,
                dateView,
                titleView,
                infoView,
                tagView;
        public FlagView flagView;

        /**
         * This is the topic last bound to the row, and it changes each time the row is reused.
         */
        public Topic data;
    }
}
