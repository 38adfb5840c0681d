/*
 * Binds a list of AccuseReason entries to rows showing the reason, the reporter's user id, the
 * date and an avatar. Row views are reused through a Holder stored in each view's tag. Tapping an
 * avatar opens that user's home page, built from the user id that getView stores in the avatar's
 * tag.
 */
package tw.com.lanvotix.android.forum.admin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Static;
import tw.com.lanvotix.android.forum.data.AccuseReason;

public class AccuseReasonAdapter extends BaseAdapter implements View.OnClickListener {

    private ArrayList<AccuseReason> data;
    private LayoutInflater inflater;
    private DisplayImageOptions displayOptions;

    public AccuseReasonAdapter(Context context, ArrayList<AccuseReason> data) {
        this.data = data;
        inflater = LayoutInflater.from(context);
        // The options copy the shared defaults and change only the placeholder shown while an
        // avatar loads.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cloneFrom(Static.defaultDisplayImageOptions());
        builder.showImageOnLoading(R.drawable.unknown_user);
        displayOptions = builder.build();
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
        // Every row reports id 0, so callers cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout layout;
        Holder holder;

        if (convertView == null) {
            layout = (RelativeLayout) inflater.inflate(R.layout.accuse_reason_listitem, parent, false);
            holder = new Holder();
            holder.reasonView = (TextView) layout.findViewById(R.id.reason);
            holder.avatarView = (ImageView) layout.findViewById(R.id.avatar);
            holder.useridView = (TextView) layout.findViewById(R.id.userid);
            holder.dateView = (TextView) layout.findViewById(R.id.date);
            // The listener is attached once per inflated row; the user id it reads is refreshed on
            // each bind below.
            holder.avatarView.setOnClickListener(this);
            layout.setTag(holder);
        } else {
            layout = (RelativeLayout) convertView;
            holder = (Holder) layout.getTag();
        }

        AccuseReason item = data.get(position);
        holder.data = item;
        holder.reasonView.setText(item.reason);
        holder.useridView.setText(item.auserid);
        holder.dateView.setText(item.date);
        // Recycled rows carry the previous user id, so the tag must be set on every bind for
        // onClick to open the right page.
        holder.avatarView.setTag(item.auserid);
        ImageLoader.getInstance().displayImage(item.avatar, holder.avatarView, displayOptions);

        return layout;
    }

    @Override
    public void onClick(View v) {
        String userid = (String) v.getTag();
        Static.openUrl(v.getContext(), "http://m.forumsite.example/home/home.php?owner=" + userid);
    }

    public class Holder {
        public AccuseReason data;
        public TextView reasonView;
        public TextView useridView;
        public TextView dateView;
        public ImageView avatarView;
    }

    /**
     * Returns the list the adapter is showing, which the dialog writes into its saved state.
     */
    public ArrayList<AccuseReason> getData() {
        return data;
    }

}
