/*
 * Extends the report record with a comment number taken from the asn string, and appends that
 * number after the parent's fields when parcelling.
 */
package tw.com.lanvotix.android.forum.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AccuseComment extends Accuse implements Parcelable {

    public long commentSn;

    public AccuseComment(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        // An asn with exactly three underscore-separated parts, such as "c_12_345", yields
        // commentSn 345, and any other shape, such as "12", gives 0. A non-numeric third part
        // makes Long.valueOf throw NumberFormatException.
        String[] typeAndSn = this.asn.split("_");
        if (typeAndSn.length == 3) {
            this.commentSn = Long.valueOf(typeAndSn[2]);
        } else {
            this.commentSn = 0;
        }
    }

    public AccuseComment(Parcel in) {
        super(in);

        // Read after super(in) because writeToParcel writes it after the parent's fields.
        this.commentSn = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeLong(this.commentSn);
    }

    public final static Creator<AccuseComment> CREATOR = new Creator<AccuseComment>() {
        @Override
        public AccuseComment[] newArray(int size) {
            return new AccuseComment[size];
        }

        @Override
        public AccuseComment createFromParcel(Parcel source) {
            return new AccuseComment(source);
        }
    };

}
