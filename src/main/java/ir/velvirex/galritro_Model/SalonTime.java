/*
 * Groups BarberTime entries under a day number and parcels them as a typed list followed by the
 * day.
 */
package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SalonTime implements Parcelable {
    public int day;
    public ArrayList<BarberTime> barberTimes = new ArrayList<>();

    /**
     * The list is read before day because writeToParcel writes barberTimes first; swapping either
     * side would misread the stream.
     */
    protected SalonTime(Parcel in) {
        barberTimes = in.createTypedArrayList(BarberTime.CREATOR);
        day = in.readInt();
    }

    public SalonTime() {
    }

    public static final Creator<SalonTime> CREATOR = new Creator<SalonTime>() {
        @Override
        public SalonTime createFromParcel(Parcel in) {
            return new SalonTime(in);
        }

        @Override
        public SalonTime[] newArray(int size) {
            return new SalonTime[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeTypedList(barberTimes);
        parcel.writeInt(day);
    }
}
