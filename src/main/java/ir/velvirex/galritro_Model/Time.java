/*
 * Carries one free time slot across a Parcel: writeToParcel and the Parcel constructor handle the
 * same three fields in the same order, so a new field must be added to both at the same position.
 */
package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A free start time of a service, "HH:mm" zero-padded, with the ids (as strings) of the staff
 * free at that time.
 */
public class Time implements Parcelable {

    public String time;
    public boolean isSelected = false;
    public ArrayList<String> staffIds = new ArrayList<>();

    public Time() {
    }

    protected Time(Parcel in) {
        time = in.readString();
        isSelected = in.readByte() != 0;
        staffIds = in.createStringArrayList();
    }

    public static final Creator<Time> CREATOR = new Creator<Time>() {
        @Override
        public Time createFromParcel(Parcel in) {
            return new Time(in);
        }

        @Override
        public Time[] newArray(int size) {
            return new Time[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(time);
        // Parcel has no boolean write here, so the flag travels as one byte, 1 for true, and any
        // nonzero byte reads back as true.
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeStringList(staffIds);
    }
}
