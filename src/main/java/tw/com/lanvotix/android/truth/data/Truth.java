/*
 * Holds a pair of image links, the full image and its thumbnail, built either from a JSON object
 * or from a Parcel, and writes itself back to a Parcel so it can pass between Android components.
 */
package tw.com.lanvotix.android.truth.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Truth implements Parcelable {

	public String url;
	
	public String thumbnailUrl;
	
	/**
	 * Both keys must be present, since getString throws JSONException when "url" or "thumbnail" is
	 * missing.
	 */
	public Truth(JSONObject json) throws JSONException {
		url = json.getString("url");
		thumbnailUrl = json.getString("thumbnail");
	}
	
	/**
	 * Reads in the same order writeToParcel writes, so swapping either order would swap the two
	 * links.
	 */
	public Truth(Parcel src) {
		url = src.readString();
		thumbnailUrl = src.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(thumbnailUrl);
	}

	public static final Parcelable.Creator<Truth> CREATOR = new Parcelable.Creator<Truth>() {
		
		@Override
		public Truth[] newArray(int size) {
			return new Truth[size];
		}
		
		@Override
		public Truth createFromParcel(Parcel source) {
			return new Truth(source);
		}
	};
}
