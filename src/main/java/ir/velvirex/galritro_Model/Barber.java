/*
 * Describes a staff member and the time periods they work, and can be passed between components as
 * a Parcelable. isOk tells whether a clock time falls inside any period, with both ends included.
 * getBarberTimeList expands every period into 15-minute start slots. Both compare only hours and
 * minutes.
 */
package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Barber implements Parcelable, Cloneable {
    /**
     * Object.clone copies fields one by one, so the clone shares the same barberTimes list and
     * BarberTime objects with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int id;
    public List<BarberTime> barberTimes = new ArrayList<>();
    public boolean isSelected = false;

    public String name;
    public String imgUrl;
    public String jobTitle;

    public Barber() {
    }

    /**
     * Fields must be read in the order writeToParcel writes them: id, barberTimes, isSelected,
     * name, imgUrl, jobTitle.
     */
    protected Barber(Parcel in) {
        id = in.readInt();
        barberTimes = in.createTypedArrayList(BarberTime.CREATOR);
        isSelected = in.readByte() != 0;
        name = in.readString();
        imgUrl = in.readString();
        jobTitle = in.readString();
    }

    public static final Creator<Barber> CREATOR = new Creator<Barber>() {
        @Override
        public Barber createFromParcel(Parcel in) {
            return new Barber(in);
        }

        @Override
        public Barber[] newArray(int size) {
            return new Barber[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeTypedList(barberTimes);
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeString(name);
        dest.writeString(imgUrl);
        dest.writeString(jobTitle);
    }

    public boolean isOk(DTime dTime) {
        return checkDTimeInPeriod(dTime);
    }

    private boolean checkDTimeInPeriod(DTime dTime) {
        DTime temp = new DTime(dTime.getHour(), dTime.getMinute());
        for (int i = 0; i < barberTimes.size(); i++) {

            DTime endTime = new DTime(barberTimes.get(i).endTime.getHour(), barberTimes.get(i).endTime.getMinute());
            DTime startTime = new DTime(barberTimes.get(i).startTime.getHour(), barberTimes.get(i).startTime.getMinute());

            // Both ends count: with a single period from 09:00 to 12:00, 12:00 is accepted and
            // 12:01 is not. An empty barberTimes list yields false.
            if (CalSeconds(temp) >= CalSeconds(startTime) && CalSeconds(temp) <= CalSeconds(endTime))
                return true;
        }

        return false;
    }

    private int CalSeconds(DTime temp) {
        return temp.getHour() * 3600 + temp.getMinute() * 60;
    }

    /**
     * Slots step by 15 minutes from each start, and the end time itself is never a slot: 09:30 to
     * 11:00 gives 09:30, 09:45, 10:00, 10:15, 10:30 and 10:45. Periods are appended in list order,
     * without sorting or removing duplicates.
     */
    public List<DTime> getBarberTimeList() {
        List<DTime> dTimeList = new ArrayList<>();
        for (int i = 0; i < barberTimes.size(); i++) {
            int startTimeHour = barberTimes.get(i).startTime.getHour();
            int startTimeMinute = barberTimes.get(i).startTime.getMinute();

            int endTimeHour = barberTimes.get(i).endTime.getHour();
            int endTimeMinute = barberTimes.get(i).endTime.getMinute();

            int j = startTimeHour;
            for (; j < endTimeHour; j++) {
                for (int k = startTimeMinute; k < 60; k += 15) {
                    dTimeList.add(new DTime(j, k));
                }
                startTimeMinute = 0;
            }

            // Adds the slots of the end hour that fall before the end minute. startTimeMinute is 0
            // here unless the period starts within the end hour.
            for (int l = startTimeMinute; l < endTimeMinute; l += 15) {
                dTimeList.add(new DTime(j, l));
            }
        }

        return dTimeList;
    }
}
