/*
 * Holds one trending-topic summary with its board and topic numbers, title, author, time,
 * thumbnail, summary, board title and reply count. All nine JSON keys are required, and several
 * are renamed: wtime becomes date, btitle becomes boardTitle and tnum becomes echos.
 * SaveForLaterTopic can be built from an instance, and it copies the numbers and titles.
 */
package tw.com.lanvotix.android.forum.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class HotTopic implements Parcelable {

    public long bsn;
    public long snA;
    public String title;
    public String author;
    public String date;
    public String thumbnail;
    public String summary;
    public String boardTitle;
    public int echos;

    /**
     * Any missing key or value of the wrong type throws JSONException, so a partial entry fails as
     * a whole instead of taking defaults.
     */
    public HotTopic(JSONObject jsonObject) throws JSONException {
        this.bsn = jsonObject.getLong("bsn");
        this.snA = jsonObject.getLong("snA");
        this.title = jsonObject.getString("title");
        this.author = jsonObject.getString("author");
        this.date = jsonObject.getString("wtime");
        this.thumbnail = jsonObject.getString("thumbnail");
        this.summary = jsonObject.getString("summary");
        this.boardTitle = jsonObject.getString("btitle");
        this.echos = jsonObject.getInt("tnum");
    }

    /**
     * Reads two longs, six strings and one int in the same order writeToParcel writes them.
     */
    public HotTopic(Parcel in) {
        this.bsn = in.readLong();
        this.snA = in.readLong();
        this.title = in.readString();
        this.author = in.readString();
        this.date = in.readString();
        this.thumbnail = in.readString();
        this.summary = in.readString();
        this.boardTitle = in.readString();
        this.echos = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.bsn);
        dest.writeLong(this.snA);
        dest.writeString(this.title);
        dest.writeString(this.author);
        dest.writeString(this.date);
        dest.writeString(this.thumbnail);
        dest.writeString(this.summary);
        dest.writeString(this.boardTitle);
        dest.writeInt(this.echos);
    }

    /**
     * createFromParcel rebuilds through the Parcel constructor, and newArray returns an empty
     * array of the given size.
     */
    public final static Creator<HotTopic> CREATOR = new Creator<HotTopic>() {
        @Override
        public HotTopic[] newArray(int size) {
            return new HotTopic[size];
        }

        @Override
        public HotTopic createFromParcel(Parcel source) {
            return new HotTopic(source);
        }
    };

}
