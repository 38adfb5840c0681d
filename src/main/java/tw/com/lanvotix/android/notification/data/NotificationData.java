/*
 * Holds one notification record read from a JSON object and carries it between Android components
 * as a Parcelable. The JSON constructor fills only the fields whose keys are present, and passes
 * title and msg through Static.decodeHtml. An absent key leaves its string null and its int zero.
 * writeToParcel and the Parcel constructor must handle the same nine fields in the same order,
 * seven strings and then two ints, or values land in the wrong fields.
 */
package tw.com.lanvotix.android.notification.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.lanvotix.android.forum.Static;

public class NotificationData implements Parcelable {

  public String title;
  public String msg;
  public String thumbPIC;
  public String link;
  public String trackerUid;
  public String date;
  public String code;
  public int flag;
  public int trackerType;

  /**
   * JSON keys f_uid, switch and f_type map to trackerUid, flag and trackerType. A switch or f_type
   * value that getInt cannot read as an int throws JSONException, which goes to the caller.
   */
  public NotificationData(JSONObject json) throws JSONException {

    if (json.has("title")) {
      title = Static.decodeHtml(json.getString("title"));
    }
    if (json.has("msg")) {
      msg = Static.decodeHtml(json.getString("msg"));
    }
    if (json.has("thumbPIC")) {
      thumbPIC = json.getString("thumbPIC");
    }
    if (json.has("link")) {
      link = json.getString("link");
    }
    if (json.has("f_uid")) {
      trackerUid = json.getString("f_uid");
    }
    if (json.has("date")) {
      date = json.getString("date");
    }
    if (json.has("code")) {
      code = json.getString("code");
    }
    if (json.has("switch")) {
      flag = json.getInt("switch");
    }
    if (json.has("f_type")) {
      trackerType = json.getInt("f_type");
    }
  }

  /**
   * Parcel data has no keys, so these reads must follow writeToParcel's order exactly.
   */
  public NotificationData(Parcel src) {
    title = src.readString();
    msg = src.readString();
    thumbPIC = src.readString();
    link = src.readString();
    trackerUid = src.readString();
    date = src.readString();
    code = src.readString();
    flag = src.readInt();
    trackerType = src.readInt();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(title);
    dest.writeString(msg);
    dest.writeString(thumbPIC);
    dest.writeString(link);
    dest.writeString(trackerUid);
    dest.writeString(date);
    dest.writeString(code);
    dest.writeInt(flag);
    dest.writeInt(trackerType);
  }

  public static final Parcelable.Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
    @Override
    public NotificationData[] newArray(int size) {
      return new NotificationData[size];
    }

    @Override
    public NotificationData createFromParcel(Parcel source) {
      return new NotificationData(source);
    }
  };
}
