/*
 * Describes one listing entry, either a file or a directory, parsed from JSON, built directly or
 * passed through a Parcel. The type travels as a one-letter string in both JSON and the parcel,
 * with "D" read as a directory and any other value read as a file.
 */
package tw.com.lanvotix.android.forum.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Extract implements Parcelable {

    public enum Type {
        FILE, DIRECTORY
    }

    public long sn;
    public String title;
    public String wtime;
    public boolean newItem;
    public Type type;

    public Extract(JSONObject jsonObject) throws JSONException {
        this.sn = jsonObject.getLong("sn");
        this.title = jsonObject.getString("title");
        this.wtime = jsonObject.getString("wtime");
        this.newItem = jsonObject.getBoolean("new");

        // Only the exact value "D" maps to DIRECTORY, and any other type string, such as "F",
        // becomes FILE.
        if (jsonObject.getString("type").equals("D")) {
            this.type = Type.DIRECTORY;
        } else {
            this.type = Type.FILE;
        }
    }

    /**
     * Builds an entry with no write time that is marked as not new.
     */
    public Extract(long sn, String title, Type type) {
        this.sn = sn;
        this.title = title;
        this.type = type;
        this.wtime = null;
        this.newItem = false;
    }

    public Extract(Parcel in) {
        this.sn = in.readLong();
        this.title = in.readString();
        this.wtime = in.readString();
        this.newItem = in.readByte() != 0;

        // Reads the type marker that writeToParcel writes last, so this must stay the final read.
        if (in.readString().equals("D")) {
            this.type = Type.DIRECTORY;
        } else {
            this.type = Type.FILE;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.sn);
        dest.writeString(this.title);
        dest.writeString(this.wtime);
        dest.writeByte((byte)(this.newItem ? 1 : 0));

        // Writes "D" or "F" so the Parcel constructor can restore the enum without relying on its
        // ordinal.
        if (this.type == Type.DIRECTORY) {
            dest.writeString("D");
        } else {
            dest.writeString("F");
        }
    }

    public final static Creator<Extract> CREATOR = new Creator<Extract>() {
        @Override
        public Extract[] newArray(int size) {
            return new Extract[size];
        }

        @Override
        public Extract createFromParcel(Parcel source) {
            return new Extract(source);
        }
    };

}
