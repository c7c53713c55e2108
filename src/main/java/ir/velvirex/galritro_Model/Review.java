package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A comment on a salon. On the salon's reviews tab name and imageUrl are the writer's; in the
 * user's own list they are the salon's, with bizId and status set (1 awaiting approval, 2
 * approved, 3 rejected, 4 visited but not reviewed yet).
 */
public class Review implements Parcelable {

    public int id;
    public String name;
    public String imageUrl;
    public float score;
    public String date;
    public String comment;
    public String entityId;
    public int bizId;
    public int status;

    public Review() {
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them.
     */
    protected Review(Parcel in) {
        id = in.readInt();
        name = in.readString();
        imageUrl = in.readString();
        score = in.readFloat();
        date = in.readString();
        comment = in.readString();
        entityId = in.readString();
        bizId = in.readInt();
        status = in.readInt();
    }

    public static final Creator<Review> CREATOR = new Creator<Review>() {
        @Override
        public Review createFromParcel(Parcel in) {
            return new Review(in);
        }

        @Override
        public Review[] newArray(int size) {
            return new Review[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeFloat(score);
        dest.writeString(date);
        dest.writeString(comment);
        dest.writeString(entityId);
        dest.writeInt(bizId);
        dest.writeInt(status);
    }
}
