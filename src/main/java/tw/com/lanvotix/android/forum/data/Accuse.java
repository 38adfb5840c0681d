/*
 * Holds one report record parsed from a JSON object and lets it travel between Android components
 * as a Parcelable. The JSON constructor reads every key with the strict get methods, so a missing
 * key or a value of the wrong type throws JSONException. The Parcel constructor and writeToParcel
 * must keep the same field order, and AccuseComment appends its own field after that order.
 */
package tw.com.lanvotix.android.forum.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Accuse implements Parcelable {

    public String asn;
    public String userid;
    public String title;
    public long bsn;
    public long snA;
    public long snB;
    public String reason;
    public int count;
    public String date;
    public String code;

    /**
     * Reads the target board and post numbers from the keys target_bsn, target_snA and target_snB.
     */
    public Accuse(JSONObject jsonObject) throws JSONException {
        this.asn = jsonObject.getString("asn");
        this.userid = jsonObject.getString("userid");
        this.title = jsonObject.getString("title");
        this.bsn = jsonObject.getLong("target_bsn");
        this.snA = jsonObject.getLong("target_snA");
        this.snB = jsonObject.getLong("target_snB");
        this.reason = jsonObject.getString("reason");
        this.count = jsonObject.getInt("count");
        this.date = jsonObject.getString("date");
        this.code = jsonObject.getString("code");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: three strings, three longs,
     * reason, the int count, date and code. Reordering either side corrupts every later field.
     */
    public Accuse(Parcel in) {
        this.asn = in.readString();
        this.userid = in.readString();
        this.title = in.readString();
        this.bsn = in.readLong();
        this.snA = in.readLong();
        this.snB = in.readLong();
        this.reason = in.readString();
        this.count = in.readInt();
        this.date = in.readString();
        this.code = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.asn);
        dest.writeString(this.userid);
        dest.writeString(this.title);
        dest.writeLong(this.bsn);
        dest.writeLong(this.snA);
        dest.writeLong(this.snB);
        dest.writeString(this.reason);
        dest.writeInt(this.count);
        dest.writeString(this.date);
        dest.writeString(this.code);
    }

    /**
     * Rebuilds instances through the Parcel constructor, while newArray only allocates an empty
     * array of the given size.
     */
    public final static Creator<Accuse> CREATOR = new Creator<Accuse>() {
        @Override
        public Accuse[] newArray(int size) {
            return new Accuse[size];
        }

        @Override
        public Accuse createFromParcel(Parcel source) {
            return new Accuse(source);
        }
    };

}
