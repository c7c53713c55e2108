/*
 * Portfolio item with id, description, image string, like count and liked flag, passed between
 * Android components as a Parcelable. The parcel constructor reads fields in the order
 * writeToParcel writes them.
 */
package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

public class ModelPortfolio implements Parcelable {
    public int id;
    public String description;
    public String image;
    public int likeCount;
    public boolean isLiked;

    public ModelPortfolio() {
    }

    protected ModelPortfolio(Parcel in) {
        id = in.readInt();
        description = in.readString();
        image = in.readString();
        likeCount = in.readInt();
        // isLiked travels as one byte, 1 or 0, and any nonzero byte reads back as true.
        isLiked = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(description);
        dest.writeString(image);
        dest.writeInt(likeCount);
        // Written last, after likeCount, matching the order the parcel constructor reads.
        dest.writeByte((byte) (isLiked ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ModelPortfolio> CREATOR = new Creator<ModelPortfolio>() {
        @Override
        public ModelPortfolio createFromParcel(Parcel in) {
            return new ModelPortfolio(in);
        }

        @Override
        public ModelPortfolio[] newArray(int size) {
            return new ModelPortfolio[size];
        }
    };

}
