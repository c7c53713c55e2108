/*
 * Portfolio item holding an image URL, a like count and a type string, with plain getters and
 * setters. It implements Parcelable, and its constructor and writeToParcel share the sequence
 * imageUrl, likeNumbers, type. CREATOR rebuilds single items and arrays from a Parcel.
 */
package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

public class Portfolio implements Parcelable {

    private String imageUrl;
    private int likeNumbers;
    private String type;

    public Portfolio(String imageUrl, int likeNumbers, String type) {
        this.imageUrl = imageUrl;
        this.likeNumbers = likeNumbers;
        this.type = type;
    }
    /**
     * Restores the fields in the same order writeToParcel emits them, so a parcelled Portfolio
     * round-trips with identical values.
     */
    protected Portfolio(Parcel in) {
        imageUrl = in.readString();
        likeNumbers = in.readInt();
        type = in.readString();
    }

    public static final Creator<Portfolio> CREATOR = new Creator<Portfolio>() {
        @Override
        public Portfolio createFromParcel(Parcel in) {
            return new Portfolio(in);
        }

        @Override
        public Portfolio[] newArray(int size) {
            return new Portfolio[size];
        }
    };

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getLikeNumbers() {
        return likeNumbers;
    }

    public void setLikeNumbers(int likeNumbers) {
        this.likeNumbers = likeNumbers;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must stay in step with the Parcel constructor; adding a field means inserting it at matching
     * positions in both.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(imageUrl);
        parcel.writeInt(likeNumbers);
        parcel.writeString(type);
    }
}
