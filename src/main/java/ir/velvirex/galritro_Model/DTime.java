/*
 * A clock time made of hour and minute, Parcelable and cloneable, with a selected flag.
 * Comparisons turn both sides into seconds since midnight, and toString formats the time as
 * zero-padded HH:mm. Values are never range-checked, so 24:00 or minutes past 59 are stored and
 * compared as given.
 */
package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

public class DTime implements Parcelable, Cloneable {
    /**
     * The fields are primitives, so the clone is fully independent of the original.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    private int hour;
    private int minute;
    private boolean selected;

    /**
     * Only hour and minute go into the Parcel, so selected is false after unparcelling.
     */
    protected DTime(Parcel in) {
        hour = in.readInt();
        minute = in.readInt();
    }

    public static final Creator<DTime> CREATOR = new Creator<DTime>() {
        @Override
        public DTime createFromParcel(Parcel in) {
            return new DTime(in);
        }

        @Override
        public DTime[] newArray(int size) {
            return new DTime[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hour);
        dest.writeInt(minute);
    }

    public DTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    /**
     * For example, 09:30 is 34200 seconds and 10:00 is 36000, so 09:30 is less than 10:00. 00:60
     * and 01:00 both give 3600 and count as equal.
     */
    public boolean isLessThan(DTime dTime) {
        int hour = dTime.getHour();
        int min = dTime.getMinute();

        return CalculateSeconds(this.getHour(), this.getMinute()) < CalculateSeconds(hour, min);
    }

    public boolean isBiggerThan(DTime dTime) {
        int hour = dTime.getHour();
        int min = dTime.getMinute();

        return CalculateSeconds(this.getHour(), this.getMinute()) > CalculateSeconds(hour, min);
    }

    public boolean isEqual(DTime dTime) {
        int hour = dTime.getHour();
        int min = dTime.getMinute();

        return CalculateSeconds(this.getHour(), this.getMinute()) == CalculateSeconds(hour, min);
    }

    /**
     * Pads each part to two digits only when it is below 10: hour 9 and minute 5 give "09:05", and
     * 24 and 0 give "24:00".
     */
    private String MakeTime(int hour, int minute) {
        String hoursStr = String.valueOf(hour);
        String minutesStr = String.valueOf(minute);

        String timeStr;

        if (hour < 10) {
            hoursStr = "0" + hoursStr;
        }
        if (minute < 10) {
            minutesStr = "0" + minutesStr;
        }

        timeStr = hoursStr + ":" + minutesStr;

        return timeStr;
    }

    @Override
    public String toString() {
        return MakeTime(hour, minute);
    }

    private int CalculateSeconds(int hours, int minutes) {
        return hours * 3600 + minutes * 60;
    }
}
