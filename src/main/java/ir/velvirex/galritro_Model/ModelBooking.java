/*
 * Booking data with a business id, start time string, day of year, day of week and a SalonService
 * list, carried between Android components as a Parcelable. None of its fields is @Expose-marked,
 * and the parcel constructor reads fields in the order writeToParcel writes them.
 */
package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ModelBooking implements Parcelable {
    public int bizId;
    public String startTime;
    public int dayOfYear;
    public int dayOfWeek;
    public ArrayList<SalonService> services = new ArrayList<>();


    public ModelBooking() {
    }

    protected ModelBooking(Parcel in) {
        bizId = in.readInt();
        startTime = in.readString();
        dayOfYear = in.readInt();
        dayOfWeek = in.readInt();
        // services is read last with SalonService.CREATOR, the same creator GroupServices uses,
        // after the four scalar fields.
        services = in.createTypedArrayList(SalonService.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bizId);
        dest.writeString(startTime);
        dest.writeInt(dayOfYear);
        dest.writeInt(dayOfWeek);
        // writeTypedList writes each service through its own writeToParcel, so SalonService's
        // layout is nested here.
        dest.writeTypedList(services);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ModelBooking> CREATOR = new Creator<ModelBooking>() {
        @Override
        public ModelBooking createFromParcel(Parcel in) {
            return new ModelBooking(in);
        }

        @Override
        public ModelBooking[] newArray(int size) {
            return new ModelBooking[size];
        }
    };


}
