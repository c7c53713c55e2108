/*
 * One working period with a start and an end DTime, parcelled as two nested Parcelables, start
 * first. toString renders it as "start - end" run through Operations.ReplaceNumEnToFa, and shows
 * an end of 00:00 as 24:00.
 */
package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

import ir.velvirex.galritro_Operations.Operations;

public class BarberTime implements Parcelable {
    public DTime startTime;
    public DTime endTime;

    protected BarberTime(Parcel in) {
        startTime = in.readParcelable(DTime.class.getClassLoader());
        endTime = in.readParcelable(DTime.class.getClassLoader());
    }

    public static final Creator<BarberTime> CREATOR = new Creator<BarberTime>() {
        @Override
        public BarberTime createFromParcel(Parcel in) {
            return new BarberTime(in);
        }

        @Override
        public BarberTime[] newArray(int size) {
            return new BarberTime[size];
        }
    };

    public BarberTime() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(startTime, flags);
        dest.writeParcelable(endTime, flags);
    }

    /**
     * The 24:00 is written into endTime itself. After the first call, this object and anything
     * sharing that DTime see 24:00, which then compares later than every other time of the day.
     */
    @Override
    public String toString() {
        if (endTime.getHour() == 0 && endTime.getMinute() == 0) {
            endTime.setHour(24);
            endTime.setMinute(0);
        }
        return Operations.ReplaceNumEnToFa(startTime.toString() + " - " + endTime.toString());
    }
}
