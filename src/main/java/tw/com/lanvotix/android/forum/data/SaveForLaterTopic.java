/*
 * Records a topic kept for later reading: its board and topic numbers, a type, the title and the
 * board title. It can come from a database Cursor, a Parcel, a HotTopic, or a Topic with a
 * separate board title, and both topic constructors set type C. The type is stored as its int
 * value, 1 for C and 2 for G, in both the cursor column and the parcel.
 */
package tw.com.lanvotix.android.forum.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class SaveForLaterTopic implements Parcelable {

    public enum Type {
        C (1),

        G (2);

        private int value;

        private Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Maps a stored number back to its constant: 1 gives C, 2 gives G, and any other number,
         * such as 0, gives null. This overload takes an int and sits beside the enum's built-in
         * valueOf(String).
         */
        public static final Type valueOf(int value) {
            switch (value) {
                case 1:
                    return C;

                case 2:
                    return G;
            }

            return null;
        }
    }

    public long bsn;
    public long snA;
    public Type type;
    public String title;
    public String boardTitle;

    /**
     * Leaves the numbers at 0 and type, title and boardTitle null, so type must be set before
     * writeToParcel, which calls getValue on it.
     */
    public SaveForLaterTopic() {

    }

    public SaveForLaterTopic(Cursor cursor) {
        this.bsn = cursor.getLong(cursor.getColumnIndex("bsn"));
        this.snA = cursor.getLong(cursor.getColumnIndex("snA"));
        // A type column holding a number other than 1 or 2 leaves type null.
        this.type = Type.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
        this.title = cursor.getString(cursor.getColumnIndex("title"));
        this.boardTitle = cursor.getString(cursor.getColumnIndex("board_title"));
    }

    public SaveForLaterTopic(Parcel in) {
        this.bsn = in.readLong();
        this.snA = in.readLong();
        this.type = Type.valueOf(in.readInt());
        this.title = in.readString();
        this.boardTitle = in.readString();
    }

    public SaveForLaterTopic(HotTopic topic) {
        this.bsn = topic.bsn;
        this.snA = topic.snA;
        this.type = Type.C;
        this.title = topic.title;
        this.boardTitle =  topic.boardTitle;
    }

    /**
     * The board title comes from the second argument, and only bsn, snA and title are read from
     * topic.
     */
    public SaveForLaterTopic(Topic topic, String boardTitle) {
        this.bsn = topic.bsn;
        this.snA = topic.snA;
        this.type = Type.C;
        this.title = topic.title;
        this.boardTitle =  boardTitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.bsn);
        dest.writeLong(this.snA);
        // Writes the type as 1 or 2 so the Parcel constructor can decode it with valueOf(int).
        dest.writeInt(this.type.getValue());
        dest.writeString(this.title);
        dest.writeString(this.boardTitle);
    }

    public final static Creator<SaveForLaterTopic> CREATOR = new Creator<SaveForLaterTopic>() {
        @Override
        public SaveForLaterTopic[] newArray(int size) {
            return new SaveForLaterTopic[size];
        }

        @Override
        public SaveForLaterTopic createFromParcel(Parcel source) {
            return new SaveForLaterTopic(source);
        }
    };

}
