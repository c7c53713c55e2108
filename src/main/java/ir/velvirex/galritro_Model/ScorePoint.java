/*
 * Parcelable pair of a score value and a count, written and read as two ints in the order score
 * then number.
 */
package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

public class ScorePoint implements Parcelable {
    public int score;
    public int number;

    public ScorePoint(int score, int number) {
        this.score = score;
        this .number = number;

    }

    /**
     * Reads score before number to match writeToParcel; both are plain ints, so a round trip keeps
     * the values unchanged.
     */
    protected ScorePoint(Parcel in) {
        score = in.readInt();
        number = in.readInt();
    }

    public static final Creator<ScorePoint> CREATOR = new Creator<ScorePoint>() {
        @Override
        public ScorePoint createFromParcel(Parcel in) {
            return new ScorePoint(in);
        }

        @Override
        public ScorePoint[] newArray(int size) {
            return new ScorePoint[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(score);
        parcel.writeInt(number);
    }
}
