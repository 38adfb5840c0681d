/*
 * A Parcelable record of one forum topic, keyed by the pair bsn and snA, with reply and gp
 * counters, display text and moderation flags. It can be built four ways: from the id pair alone,
 * from a HotTopic, from a server JSON object, or from a Parcel. writeToParcel and the Parcel
 * constructor must read and write the same fields in the same order. Equality and hashing use only
 * the id pair, so two copies of a topic with different titles or counters still match in
 * collections.
 */
package tw.com.lanvotix.android.forum.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Topic implements Parcelable {
	
	public long bsn;	// board serial number
	public long snA;	// article serial number
	
	public int replyNumber;
	public int gp;
	public int top;
	public String date;
	public String title;
	public String thumbnail;
	public String summary;
	public boolean deleted;
	public String deleteReason;
	
	public boolean daren;	// 大大
	public boolean extract;	// 精華
	public boolean locked;
	public long replyTimestamp;
	
	/**
	 * Only the identity is known here: counters start at zero, strings at null and flags at false,
	 * so toString returns null until a title is set.
	 */
	public Topic(long bsn, long snA) {
		this.bsn = bsn;
		this.snA = snA;
		replyNumber = 0;
		gp = 0;
		top = 0;
		date = null;
		title = null;
		thumbnail = null;
		summary = null;
		deleted = false;
		deleteReason = null;
		daren = false;
		extract = false;
		locked = false;
		replyTimestamp = 0;
	}
	
	/**
	 * Copies the identity and display text from the HotTopic. Counters, flags and replyTimestamp
	 * are reset, because this constructor takes none of them from the source.
	 */
	public Topic(HotTopic topic) {
		this.bsn = topic.bsn;
		this.snA = topic.snA;
		replyNumber = 0;
		gp = 0;
		top = 0;
		date = topic.date;
		title = topic.title;
		thumbnail = topic.thumbnail;
		summary = topic.summary;
		deleted = false;
		deleteReason = null;
		daren = false;
		extract = false;
		locked = false;
		replyTimestamp = 0;
	}
	
	/**
	 * Every key is read with a get method, so a missing or non-convertible key throws
	 * JSONException and no Topic is produced. Integer flags count as true only when exactly 1, so
	 * a value of 2 gives false.
	 */
	public Topic(JSONObject json) throws JSONException {
		bsn = json.getLong("bsn");
		snA = json.getLong("snA");
		replyNumber = json.getInt("renum");
		gp = json.getInt("gp");
		top = json.getInt("top");
		date = json.getString("ctime");
		title = json.getString("title");
		thumbnail = json.getString("thumbnail");
		summary = json.getString("summary");
		deleted = json.getInt("del") == 1;
		deleteReason = json.getString("dreason");
		
		daren = json.getInt("daren") == 1;
		// Only the lowest bit of mindflag sets extract; for example mindflag 3 gives 3 & 1 = 1
		// (true), and mindflag 2 gives 0 (false).
		extract = (json.getInt("mindflag") & 1) == 1;
		locked = json.getInt("locked") == 1;
		replyTimestamp = json.getLong("reply_timestamp");
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each boolean is stored as one byte. The Parcel constructor relies on this exact field
		// order.
		dest.writeLong(bsn);
		dest.writeLong(snA);
		dest.writeInt(replyNumber);
		dest.writeInt(gp);
		dest.writeInt(top);
		dest.writeString(date);
		dest.writeString(title);
		dest.writeString(thumbnail);
		dest.writeString(summary);
		dest.writeByte((byte)(deleted ? 1 : 0));
		dest.writeString(deleteReason);
		
		dest.writeByte((byte)(daren ? 1 : 0));
		dest.writeByte((byte)(extract ? 1 : 0));
		dest.writeByte((byte)(locked ? 1 : 0));
		dest.writeLong(replyTimestamp);
	}
	
	public static final Parcelable.Creator<Topic> CREATOR = new Parcelable.Creator<Topic>() {

		@Override
		public Topic[] newArray(int size) {
			return new Topic[size];
		}

		@Override
		public Topic createFromParcel(Parcel source) {
			return new Topic(source);
		}
	};
	
	public Topic(Parcel src) {
		// Reads fields in the order writeToParcel wrote them; any nonzero byte is taken as true.
		bsn = src.readLong();
		snA = src.readLong();
		replyNumber = src.readInt();
		gp = src.readInt();
		top = src.readInt();
		date = src.readString();
		title = src.readString();
		thumbnail = src.readString();
		summary = src.readString();
		deleted = src.readByte() != 0;
		deleteReason = src.readString();
		
		daren = src.readByte() != 0;
		extract = src.readByte() != 0;
		locked = src.readByte() != 0;
		replyTimestamp = src.readLong();
	}
	
	/**
	 * Equality, and so the hash, uses bsn and snA only. Title, counters and flags are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if(o != null) {
			Topic topic = (Topic)o;
			return bsn == topic.bsn && snA == topic.snA;
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// Folds each 64-bit id to 32 bits by xoring its high and low halves, then combines them as
		// 31 * h(bsn) + h(snA). This stays consistent with equals because both use only the id
		// pair.
		return 31 * (int) (bsn ^ (bsn >>> 32)) + (int) (snA ^ (snA >>> 32));
	}
	
	@Override
	public String toString() {
		// Returns null for topics built from ids alone.
		return title;
	}
}
