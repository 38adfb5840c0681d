/*
 * Holds one post of a topic, parsed from the forum's JSON or restored from a Parcel, and shows its
 * title through toString. Only sn, author, nickname, avatar, title, date and content_html are
 * required in JSON, and every other key falls back to 0, false or null when absent. The
 * two-argument constructor parses the JSON and then overwrites snA with the given value.
 * writeToParcel and the Parcel constructor share one fixed field order, so a new field must be
 * added at the same position in both.
 */
package tw.com.lanvotix.android.forum.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Content implements Parcelable {

    /**
     * Named values for state; a missing state key leaves 0, which matches neither.
     */
    public static final int STATE_DELETED = 1;
    public static final int STATE_HIDDEN = 2;

    public long sn;
    public long snA;
    public String userid;
    public String nick;
    public String avatar;
    public String title;
    public int gpCount;
    public int bpCount;
    public String date;
    public int commentCount;
    public String content;
    public int position;
    public boolean deletable;
    public boolean extract;
    public int state;
    public String judge;
    public String deleteReason;
    public String code;
    public String pwd;

    /**
     * Leaves every field at its Java default of zero, false or null.
     */
    public Content() {

    }

    /**
     * The given snA replaces whatever snA the JSON held, including the default 0 set when the key
     * is missing.
     */
    public Content(long snA, JSONObject jsonObject) throws JSONException {
        this(jsonObject);

        this.snA = snA;
    }

    public Content(JSONObject jsonObject) throws JSONException {
        // sn is read as a string and then parsed, so "1024" gives 1024, while a non-numeric value
        // throws NumberFormatException rather than JSONException.
        this.sn = Long.valueOf(jsonObject.getString("sn"));
        this.userid = jsonObject.getString("author");
        this.nick = jsonObject.getString("nickname");
        this.avatar = jsonObject.getString("avatar");
        this.title = jsonObject.getString("title");
        this.date = jsonObject.getString("date");
        this.content = jsonObject.getString("content_html");
        this.gpCount = jsonObject.has("gp") ? jsonObject.getInt("gp") : 0;
        this.bpCount = jsonObject.has("bp") ? jsonObject.getInt("bp") : 0;
        this.commentCount = jsonObject.has("comments") ? jsonObject.getInt("comments") : 0;
        this.position = jsonObject.has("position") ? jsonObject.getInt("position") : 0;
        this.deletable = jsonObject.has("deletable") ? jsonObject.getBoolean("deletable") : false;
        // extract is true only for the exact string "T"; "F", "t" or a missing key all give false.
        this.extract = jsonObject.has("extract") ? jsonObject.getString("extract").equals("T") : false;
        this.state = jsonObject.has("state") ? jsonObject.getInt("state") : 0;
        this.judge = jsonObject.has("judge") ? jsonObject.getString("judge") : null;
        this.deleteReason = jsonObject.has("dreason") ? jsonObject.getString("dreason") : null;
        this.code = jsonObject.has("code") ? jsonObject.getString("code") : null;
        this.pwd = jsonObject.has("pwd") ? jsonObject.getString("pwd") : null;
        this.snA = jsonObject.has("snA") ? jsonObject.getLong("snA") : 0;
    }

    public Content(Parcel in) {
        this.sn = in.readLong();
        // snA comes second in the parcel layout, directly after sn, even though the JSON
        // constructor sets it last.
        this.snA = in.readLong();
        this.userid = in.readString();
        this.nick = in.readString();
        this.avatar = in.readString();
        this.title = in.readString();
        this.gpCount = in.readInt();
        this.bpCount = in.readInt();
        this.date = in.readString();
        this.commentCount = in.readInt();
        this.content = in.readString();
        this.position = in.readInt();
        this.deletable = in.readByte() != 0;
        this.extract = in.readByte() != 0;
        this.state = in.readInt();
        this.judge = in.readString();
        this.deleteReason = in.readString();
        this.code = in.readString();
        this.pwd = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.sn);
        dest.writeLong(this.snA);
        dest.writeString(this.userid);
        dest.writeString(this.nick);
        dest.writeString(this.avatar);
        dest.writeString(this.title);
        dest.writeInt(this.gpCount);
        dest.writeInt(this.bpCount);
        dest.writeString(this.date);
        dest.writeInt(this.commentCount);
        dest.writeString(this.content);
        dest.writeInt(this.position);
        dest.writeByte((byte)(this.deletable ? 1 : 0));
        dest.writeByte((byte)(this.extract ? 1 : 0));
        dest.writeInt(state);
        dest.writeString(this.judge);
        dest.writeString(this.deleteReason);
        dest.writeString(this.code);
        dest.writeString(this.pwd);
    }

    /**
     * Returns the title, which is null for an instance made with the no-argument constructor.
     */
    @Override
    public String toString() {
        return this.title;
    }

    public final static Creator<Content> CREATOR = new Creator<Content>() {
        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }

        @Override
        public Content createFromParcel(Parcel source) {
            return new Content(source);
        }
    };

}
