/*
 * Describes one sub-board entry with a number, a list-type string, a title and a lock flag, parsed
 * from JSON, built from a title alone or passed through a Parcel. toString returns the title, so
 * the entry shows as its title wherever it is turned into text.
 */
package tw.com.lanvotix.android.forum.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Subboard implements Parcelable {

    public int sn;
    public String listType;
    public String title;
    public boolean locked;

    public Subboard(JSONObject jsonObject) throws JSONException {
        this.sn = jsonObject.getInt("sn");
        // The list type is read as a string from the JSON key subbsn.
        this.listType = jsonObject.getString("subbsn");
        this.title = jsonObject.getString("title");
        this.locked = jsonObject.getBoolean("islock");
    }

    /**
     * Gives an entry with only a title: sn is 0, the list type is an empty string and the entry is
     * unlocked.
     */
    public Subboard(String title) {
        this.sn = 0;
        this.listType = "";
        this.title = title;
        this.locked = false;
    }

    public Subboard(Parcel in) {
        this.sn = in.readInt();
        this.listType = in.readString();
        this.title = in.readString();
        this.locked = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.sn);
        dest.writeString(this.listType);
        dest.writeString(this.title);
        // The lock flag travels as one byte, 1 for locked, and the Parcel constructor treats any
        // nonzero byte as true.
        dest.writeByte((byte)(this.locked ? 1 : 0));
    }

    @Override
    public String toString() {
        return title;
    }

    public final static Creator<Subboard> CREATOR = new Creator<Subboard>() {
        @Override
        public Subboard[] newArray(int size) {
            return new Subboard[size];
        }

        @Override
        public Subboard createFromParcel(Parcel source) {
            return new Subboard(source);
        }
    };

}
