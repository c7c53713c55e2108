/*
 * Rating summary carrying a star average, a view count and a list of Review objects, parcelable so
 * it can travel inside Salon.
 */
package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PointView implements Parcelable{
    public float stars;
    public int views;
    public List<Review> reviews = new ArrayList<>();

    public PointView() {
    }

    /**
     * views is read before stars, mirroring writeToParcel. reviews is rebuilt through
     * Review.CREATOR, which replaces the empty list set by the field initializer.
     */
    protected PointView(Parcel in) {
        views = in.readInt();
        stars = in.readFloat();
        reviews = in.createTypedArrayList(Review.CREATOR);
    }

    public static final Creator<PointView> CREATOR = new Creator<PointView>() {
        @Override
        public PointView createFromParcel(Parcel in) {
            return new PointView(in);
        }

        @Override
        public PointView[] newArray(int size) {
            return new PointView[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(views);
        parcel.writeFloat(stars);
        parcel.writeTypedList(reviews);
    }
}
