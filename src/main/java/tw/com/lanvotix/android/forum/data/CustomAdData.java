/*
 * Holds the link, text and start and end times of one custom ad, parsed from the JSON keys link,
 * text, stime and etime or restored from a Parcel. All four JSON keys are required, and the times
 * stay as the raw strings given, with no parsing into dates.
 */
package tw.com.lanvotix.android.forum.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomAdData implements Parcelable {

    public String url;
    public String content;
    public String startDate;
    public String endDate;

    public CustomAdData(JSONObject jsonObject) throws JSONException {
        this.url = jsonObject.getString("link");
        this.content = jsonObject.getString("text");
        this.startDate = jsonObject.getString("stime");
        this.endDate = jsonObject.getString("etime");
    }

    /**
     * Reads the four strings in the order writeToParcel writes them: url, content, startDate,
     * endDate.
     */
    public CustomAdData(Parcel source) {
        this.url = source.readString();
        this.content = source.readString();
        this.startDate = source.readString();
        this.endDate = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.content);
        dest.writeString(this.startDate);
        dest.writeString(this.endDate);
    }

    /**
     * createFromParcel delegates to the Parcel constructor, and newArray allocates an empty array.
     */
    public final static Creator<CustomAdData> CREATOR = new Creator<CustomAdData>() {
        @Override
        public CustomAdData createFromParcel(Parcel source) {
            return new CustomAdData(source);
        }

        @Override
        public CustomAdData[] newArray(int size) {
            return new CustomAdData[size];
        }
    };

}
