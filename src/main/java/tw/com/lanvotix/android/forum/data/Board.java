/*
 * Identifies a forum board by its bsn, with a title and an image, built from JSON, a database
 * Cursor, a Parcel or a bare number. Equality and hashing use only bsn, so boards loaded from
 * different sources with the same number compare equal and collide in hashed collections.
 */
package tw.com.lanvotix.android.forum.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Board implements Parcelable {

    public long bsn;
    public String title;
    public String boardImage;

    public Board(JSONObject jsonObject) throws JSONException {
        this.bsn = jsonObject.getLong("bsn");
        this.title = jsonObject.getString("title");
        this.boardImage = jsonObject.getString("board_image");
    }

    public Board(Parcel in) {
        this.bsn = in.readLong();
        this.title = in.readString();
        this.boardImage = in.readString();
    }

    /**
     * Only bsn is set here, and title and boardImage stay null, which is enough for equals and
     * hashCode.
     */
    public Board(long bsn) {
        this.bsn = bsn;
    }

    /**
     * Looks up columns by name, so the cursor must include the bsn, title and board_image columns.
     */
    public Board(Cursor cursor) {
        this.bsn = cursor.getLong(cursor.getColumnIndex("bsn"));
        this.title = cursor.getString(cursor.getColumnIndex("title"));
        this.boardImage = cursor.getString(cursor.getColumnIndex("board_image"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.bsn);
        dest.writeString(this.title);
        dest.writeString(this.boardImage);
    }

    public final static Creator<Board> CREATOR = new Creator<Board>() {
        @Override
        public Board[] newArray(int size) {
            return new Board[size];
        }

        @Override
        public Board createFromParcel(Parcel source) {
            return new Board(source);
        }
    };

    /**
     * Equality, and so the hash, is by bsn only. A null argument is never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        Board board = (Board)o;
        return board.bsn == this.bsn;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit bsn into an int the same way Long.hashCode does: bsn 5 gives 5, and bsn
        // 2^32 gives 1. This keeps the hash consistent with the bsn-only equals.
        return (int) (bsn ^ (bsn >>> 32));
    }

}
