/*
 * Adapts a list of Topic objects for a ListView, rendering each as either a full row (summary or
 * thumbnail) or a compact row (title with a separate tag view). The choice comes from the
 * "simple_list" preference read in the constructor and can be changed later through setSimpleList.
 * When a custom ad is set, a null placeholder sits at index 0 of the shared data list:
 * getItemViewType reports it as the ad type, getView inflates the ad layout, and getData leaves it
 * out. Each topic row fills counts, date and title, then applies the read, flag, lock and delete
 * helpers in that order on the shared BaseHolder fields.
 */
package tw.com.lanvotix.android.forum;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import tw.com.lanvotix.android.forum.data.CustomAdData;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.forum.sql.ReadHistoryTable;
import tw.com.lanvotix.android.forum.sql.SqliteHelper;
import tw.com.lanvotix.android.forum.view.FlagView;
import tw.com.lanvotix.android.view.CheckableRelativeLayout;

public class BAdapter extends BaseAdapter implements OnClickListener {

    /**
     * This is the same list passed to the constructor, changed in place by setCustomAd, add and
     * addAll, so index 0 holds null whenever customAd is set.
     */
    private ArrayList<Topic> data;
    private CustomAdData customAd;
    private SqliteHelper sqlite;
    private int primaryTextColor;
    /**
     * Title colour applied once ReadHistoryTable reports the topic as read.
     */
    private int readColor;
    private boolean simpleList;
    private LayoutInflater inflater;

    public static final int VIEW_TYPE_NORMAL = 0;
    public static final int VIEW_TYPE_CUSTOM_AD = 1;

    /**
     * The ad placeholder always occupies this index while an ad is set.
     */
    public static final int POSITION_CUSTOM_AD = 0;

    /**
     * The list style preference is read only here; afterwards only setSimpleList changes it.
     */
    public BAdapter(Context context, ArrayList<Topic> data, SqliteHelper sqlite) {
        this.data = data;
        this.sqlite = sqlite;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        simpleList = sp.getBoolean("simple_list", false);
        primaryTextColor = context.getResources().getColor(android.R.color.primary_text_light);
        readColor = context.getResources().getColor(R.color.gray);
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
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // With an ad set, position 0 gives VIEW_TYPE_CUSTOM_AD and position 3 gives
        // VIEW_TYPE_NORMAL; without an ad every position is normal.
        if (customAd != null && position == POSITION_CUSTOM_AD) {
            return VIEW_TYPE_CUSTOM_AD;
        } else {
            return VIEW_TYPE_NORMAL;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        if (customAd == null) {
            return super.isEnabled(position);
        } else {
            // The ad row is disabled as a list item, so list item clicks never reach it; taps on
            // it go to this adapter's own onClick.
            return position != POSITION_CUSTOM_AD;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two types keep ad rows and topic rows in separate ListView recycle pools. Full and
        // compact topic rows share type 0, which is why the row builders check the convertView
        // class.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        View rowView;
        // Holds null for the ad placeholder and is used only on the normal branch.
        Topic item = data.get(position);


        if (customAd == null || getItemViewType(position) == VIEW_TYPE_NORMAL) {
            if (simpleList) {
                rowView = getSimpleListItemView(context, convertView, item);
            } else {
                rowView = getListItemView(context, convertView, item);
            }
        } else {
            // The ad row is inflated fresh on every call and convertView is ignored.
            rowView = getCustomAdView(context, parent);
        }

        return rowView;
    }

    /**
     * Views of the full row, cached as the row's tag so rebinding skips findViewById.
     */
    class Holder extends BaseHolder {
        public TextView summaryView;
        public ImageView imageView;
    }

    class SimpleHolder extends BaseHolder {
        public TextView tagView;
    }

    /**
     * These fields are common to both row layouts, which lets the state helpers work on either
     * holder; data records the topic bound to the row.
     */
    public class BaseHolder {
        public Topic data;
        public TextView gpView;
        public TextView replyView;
        public TextView dateView;
        public TextView titleView;
        public FlagView flagView;
        public TextView infoView;
    }

    /**
     * A non-null ad takes the null placeholder at index 0, replacing an earlier ad's. Passing null
     * clears the ad field and removes the placeholder.
     */
    public void setCustomAd(CustomAdData customAd) {
        // With no list nothing changes, and customAd stays as it was.
        if (data == null) return;
        if (this.customAd != null) {
            // Removing the old placeholder before inserting a new one keeps at most one null at
            // index 0. Unlike add and addAll, this method does not call notifyDataSetChanged.
            data.remove(POSITION_CUSTOM_AD);
        }
        this.customAd = customAd;
        if (this.customAd != null) {
            data.add(POSITION_CUSTOM_AD, null);
        }
    }

    private View inflateView () {
        // The new row's holder is attached as its tag, and getListItemView reads it back from
        // there.
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.forum_b_listitem, null);

        Holder holder = new Holder();
        holder.gpView = (TextView)view.findViewById(R.id.gp);
        holder.replyView = (TextView)view.findViewById(R.id.reply);
        holder.dateView = (TextView)view.findViewById(R.id.date);
        holder.titleView = (TextView)view.findViewById(R.id.title);
        holder.summaryView = (TextView)view.findViewById(R.id.summary);
        holder.imageView = (ImageView)view.findViewById(R.id.image);
        holder.flagView = (FlagView)view.findViewById(R.id.flag);
        holder.infoView = (TextView)view.findViewById(R.id.info);
        view.setTag(holder);

        return view;
    }

    private View getListItemView(Context context, View convertView, Topic item) {
        LinearLayout rowView;
        if (convertView == null) {
            rowView = (LinearLayout)inflateView();
        } else if (convertView instanceof RelativeLayout) {
            rowView = (LinearLayout)inflateView();
        } else {
            rowView = (LinearLayout)convertView;
        }

        Holder holder = (Holder)rowView.getTag();
        holder.data = item;
        holder.gpView.setText(Static.countLimit(context, item.gp));
        holder.replyView.setText(Static.countLimit(context, item.replyNumber));
        holder.dateView.setText(item.date);
        holder.titleView.setText(item.title);
        holder.summaryView.setText(item.summary);
        // Resetting the title colour and info text matters because a recycled row keeps old values
        // and the later helpers only set them in some cases.
        holder.titleView.setTextColor(primaryTextColor);
        holder.infoView.setText("");


        // set read state
        setReadState(item, holder);

        // set flag
        setFlagView(item, holder);

        // set lock state
        setLockedState(item, holder);

        // set deleted state
        setDeleteState(item, holder, rowView);

        // A delete reason hides both summary and image. Otherwise an empty thumbnail shows the
        // summary and a non-empty one shows the image; for example, thumbnail "" with no delete
        // reason gives summary VISIBLE and image GONE.
        if (!item.deleteReason.isEmpty()) {
            holder.summaryView.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
        } else if (item.thumbnail.isEmpty()) {
            holder.summaryView.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.summaryView.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);
            // The image is loaded into the view asynchronously by the shared ImageLoader instance.
            ImageLoader.getInstance().displayImage(item.thumbnail, holder.imageView);
        }

        return rowView;
    }

    private View inflateSimpleView() {
        // Builds the compact row and caches its SimpleHolder as the tag.
        RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.forum_b_listitem_simple, null);

        SimpleHolder holder = new SimpleHolder();
        holder.gpView = (TextView)view.findViewById(R.id.gp);
        holder.replyView = (TextView)view.findViewById(R.id.reply);
        holder.dateView = (TextView)view.findViewById(R.id.date);
        holder.titleView = (TextView)view.findViewById(R.id.title);
        holder.tagView = (TextView)view.findViewById(R.id.tag);
        holder.flagView = (FlagView)view.findViewById(R.id.flag);
        holder.infoView = (TextView)view.findViewById(R.id.info);
        view.setTag(holder);

        return view;
    }

    private View getSimpleListItemView(Context context, View convertView, Topic item) {
        RelativeLayout rowView;

        if (convertView == null) {
            rowView = (RelativeLayout)inflateSimpleView();
        } else if (convertView instanceof LinearLayout) {
            rowView = (RelativeLayout)inflateSimpleView();
        } else {
            rowView = (RelativeLayout)convertView;
        }

        SimpleHolder holder = (SimpleHolder)rowView.getTag();
        holder.data = item;
        holder.gpView.setText(Static.countLimit(context, item.gp));
        holder.replyView.setText(Static.countLimit(context, item.replyNumber));
        holder.dateView.setText(item.date);
        holder.titleView.setTextColor(primaryTextColor);
        holder.infoView.setText("");

        // Unlike the full row, the title text is set through Static.separateTitleTag, which
        // receives both the title view and the tag view.
        Static.separateTitleTag(holder.titleView, holder.tagView, item.title);

        // set read state
        setReadState(item, holder);

        // set flag
        setFlagView(item, holder);

        // set lock state
        setLockedState(item, holder);

        // set deleted state
        setDeleteState(item, holder, rowView);

        // This runs after setDeleteState, which made the GP view visible for undeleted topics, so
        // a GP count of 0 still ends up hidden.
        if (item.gp == 0) {
            holder.gpView.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Picks the ad layout that matches the current list style, inflates it against parent without
     * attaching, and makes this adapter its click listener.
     */
    public View getCustomAdView(Context context, ViewGroup parent) {
        int layoutId;
        if (simpleList) {
            layoutId = R.layout.forum_b_custom_ad_simple;
        } else {
            layoutId = R.layout.forum_b_custom_ad;
        }

        View rowView = inflater.inflate(layoutId, parent, false);
        rowView.setOnClickListener(this);
        TextView contentView = (TextView)rowView.findViewById(R.id.ad_content);
        TextView dateView = (TextView)rowView.findViewById(R.id.date);
        contentView.setText(customAd.content);
        // Keeps the first ten characters of startDate, so startDate must be at least ten
        // characters long or substring throws.
        dateView.setText(customAd.startDate.substring(0, 10));

        return rowView;
    }

    @Override
    public void onClick(View v) {
        // Opens the URL of whichever ad is current at click time, because every ad row shares this
        // listener.
        Static.openUrl(v.getContext(), customAd.url);
    }

    public ArrayList<Topic> getData() {
        if (customAd == null) {
            return data;
        } else {
            // With an ad, this returns a new list without the placeholder, so 21 stored entries
            // give 20 topics. Without an ad, it returns the live list itself.
            return new ArrayList<>(data.subList(1, data.size()));
        }
    }

    public void setSimpleList(boolean value) {
        simpleList = value;
        // Rebinding after the flag change makes the row builders swap layouts through their
        // convertView class checks.
        notifyDataSetChanged();
    }


    public void addAll(ArrayList<Topic> list) {
        // Appends after the existing entries, so an ad placeholder stays at index 0.
        data.addAll(list);
        notifyDataSetChanged();
    }

    public void add(int position, Topic topic) {
        // The position counts the ad placeholder when one is present.
        data.add(position, topic);
        notifyDataSetChanged();
    }

    // position of the first topic that is not pinned on top, or 0 if none
    public int getFirstNonTopPosition() {
        int l = data.size();
        for (int i=0; i<l; i++) {
            // The null check skips the ad placeholder. For example, [null, top=1, top=0] returns
            // 2.
            if (data.get(i) != null && data.get(i).top == 0) {
                return i;
            }
        }
        return 0;
    }

    private void setFlagView(Topic item, BaseHolder holder) {
        // A pinned topic always gets ON_TOP; otherwise a daren or extract topic gets EXTRACT,
        // including one that only has daren set.
        if (item.daren || item.extract || item.top > 0) {
            FlagView.FlagStyle flagStyle;
            if (item.top > 0) {
                flagStyle = FlagView.FlagStyle.ON_TOP;
            } else {
                flagStyle = FlagView.FlagStyle.EXTRACT;
            }
            holder.flagView.setFlagStyle(flagStyle);
            holder.flagView.setVisibility(View.VISIBLE);
        } else {
            holder.flagView.setVisibility(View.GONE);
        }
    }

    private void setReadState(Topic item, BaseHolder holder) {
        // This lookup runs on every bind of a topic row.
        boolean read = ReadHistoryTable.has(sqlite, item.bsn, item.snA, item.replyTimestamp);
        if (read) {
            holder.titleView.setTextColor(readColor);
        }
    }

    private void setDeleteState(Topic item, BaseHolder holder, View rowView) {
        // Placed after setLockedState, the delete reason replaces the locked text in the info
        // view.
        if (item.deleteReason != null && !item.deleteReason.isEmpty()) {
            holder.infoView.setText(item.deleteReason);
        }

        // Deleted topics hide their counts and date. In compact style the row root is cast to
        // CheckableRelativeLayout, so that layout's root must be of that class.
        if (item.deleted) {
            holder.gpView.setVisibility(View.GONE);
            holder.replyView.setVisibility(View.GONE);
            holder.dateView.setVisibility(View.GONE);
            if (simpleList) {
                ((CheckableRelativeLayout)rowView).setDeleted(true);
            }
        } else {
            holder.gpView.setVisibility(View.VISIBLE);
            holder.replyView.setVisibility(View.VISIBLE);
            holder.dateView.setVisibility(View.VISIBLE);
            if (simpleList) {
                ((CheckableRelativeLayout)rowView).setDeleted(false);
            }
        }

        if (!item.deleteReason.isEmpty()) {
            // This light grey overrides the read colour set earlier by setReadState.
            holder.titleView.setTextColor(Color.LTGRAY);
            holder.titleView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void setLockedState(Topic item, BaseHolder holder) {
        // Unlocked topics keep the info text cleared by the row builders.
        if (item.locked) {
            holder.infoView.setText(R.string.locked);
        }
    }
}
