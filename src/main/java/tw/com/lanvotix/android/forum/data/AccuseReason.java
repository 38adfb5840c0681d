/*
 * Holds one reason entry attached to a report, filled from JSON or from a Parcel. All six JSON
 * keys are read with strict getters, so any missing key throws JSONException. The Parcel
 * constructor reads the long sn first and then the five strings, in the order writeToParcel writes
 * them.
 */
package tw.com.lanvotix.android.forum.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AccuseReason implements Parcelable {

    public long sn;
    public String asn;
    public String auserid;
    public String avatar;
    public String reason;
    public String date;

    public AccuseReason(JSONObject jsonObject) throws JSONException {
        this.sn = jsonObject.getLong("sn");
        this.asn = jsonObject.getString("asn");
        this.auserid = jsonObject.getString("auserid");
        this.avatar = jsonObject.getString("avatar");
        this.reason = jsonObject.getString("reason");
        this.date = jsonObject.getString("date");
    }

    public AccuseReason(Parcel in) {
        this.sn = in.readLong();
        this.asn = in.readString();
        this.auserid = in.readString();
        this.avatar = in.readString();
        this.reason = in.readString();
        this.date = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order defines the parcel layout, and the Parcel constructor must mirror it field for
     * field, or later fields are read from the wrong bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.sn);
        dest.writeString(this.asn);
        dest.writeString(this.auserid);
        dest.writeString(this.avatar);
        dest.writeString(this.reason);
        dest.writeString(this.date);
    }

    /**
     * createFromParcel delegates to the Parcel constructor, and newArray allocates an empty array
     * of the requested size.
     */
    public final static Creator<AccuseReason> CREATOR = new Creator<AccuseReason>() {
        @Override
        public AccuseReason[] newArray(int size) {
            return new AccuseReason[size];
        }

        @Override
        public AccuseReason createFromParcel(Parcel source) {
            return new AccuseReason(source);
        }
    };

}
