/*
 * Holds one reply comment on a post, parsed from JSON or restored from a Parcel. Most keys are
 * required and throw JSONException when absent, while state and del are optional. The two booleans
 * travel in the parcel as single bytes, 1 for true and 0 for false, in the order writeToParcel
 * sets out.
 */
package tw.com.lanvotix.android.forum.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Parcelable {

    public long sn;
    public long bsn;
    public long snB;
    public String userid;
    public String nickname;
    public String content;
    public String date;
    public String avatar;
    public boolean deleted;
    public String deleteReason;
    public boolean deletable;

    public Comment(JSONObject jsonObject) throws JSONException {
        this.sn = jsonObject.getLong("sn");
        this.bsn = jsonObject.getLong("bsn");
        this.snB = jsonObject.getLong("snB");
        this.userid = jsonObject.getString("userid");
        this.nickname = jsonObject.getString("nick");
        this.content = jsonObject.getString("content");
        this.date = jsonObject.getString("time");
        this.avatar = jsonObject.getString("avatar");
        // A comment counts as deleted only when a state key is present and its value is not
        // "exist". With no state key, or with state "exist", deleted is false.
        this.deleted = jsonObject.has("state") && !jsonObject.getString("state").equals("exist");
        // Null when the del key is absent, and writeString and readString carry that null through
        // the parcel unchanged.
        this.deleteReason = jsonObject.has("del") ? jsonObject.getString("del") : null;
        // Unlike state and del, deletable is required, and its absence throws JSONException.
        this.deletable = jsonObject.getBoolean("deletable");
    }

    public Comment(Parcel in) {
        this.sn = in.readLong();
        this.bsn = in.readLong();
        this.snB = in.readLong();
        this.userid = in.readString();
        this.nickname = in.readString();
        this.content = in.readString();
        this.date = in.readString();
        this.avatar = in.readString();
        // Any nonzero byte reads as true, which matches the 1 or 0 written by writeToParcel.
        this.deleted = in.readByte() != 0;
        this.deleteReason = in.readString();
        this.deletable = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.sn);
        dest.writeLong(this.bsn);
        dest.writeLong(this.snB);
        dest.writeString(this.userid);
        dest.writeString(this.nickname);
        dest.writeString(this.content);
        dest.writeString(this.date);
        dest.writeString(this.avatar);
        dest.writeByte((byte)(this.deleted ? 1 : 0));
        dest.writeString(this.deleteReason);
        dest.writeByte((byte)(this.deletable ? 1 : 0));
    }

    public final static Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }

        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }
    };

}
