/*
 * One chosen service with its staff member and time period. All three are parcelled as nested
 * Parcelables, followed by the conflict fields. The public constructor takes its own copies of the
 * staff member and service, and HasConflict tells whether another period overlaps this one's time.
 */
package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

public class BookedService implements Parcelable {
    public Barber barberSelected;
    public SalonService salonServiceSelected;
    public BarberTime time;
    /**
     * No method of this class sets numberConflicts or Conflict. They travel through the Parcel,
     * and Conflict is read back through isConflict.
     */
    public int numberConflicts = 0;
    public boolean Conflict = false;

    protected BookedService(Parcel in) {
        barberSelected = in.readParcelable(Barber.class.getClassLoader());
        salonServiceSelected = in.readParcelable(SalonService.class.getClassLoader());
        time = in.readParcelable(BarberTime.class.getClassLoader());
        numberConflicts = in.readInt();
        Conflict = in.readByte() != 0;
    }

    /**
     * The new Barber gets name, imgUrl and isSelected but shares the same barberTimes list. id and
     * jobTitle are not copied and stay 0 and null. time is kept as the same object that was passed
     * in.
     */
    public BookedService(Barber barberSelected, SalonService salonServiceSelected, BarberTime time) {
        Barber barber = new Barber();
        barber.name = barberSelected.name;
        barber.imgUrl = barberSelected.imgUrl;
        barber.isSelected = barberSelected.isSelected;
        barber.barberTimes = barberSelected.barberTimes;
        this.barberSelected = barber;
        this.salonServiceSelected = new SalonService(salonServiceSelected);
        this.time = time;
    }

    public static final Creator<BookedService> CREATOR = new Creator<BookedService>() {
        @Override
        public BookedService createFromParcel(Parcel in) {
            return new BookedService(in);
        }

        @Override
        public BookedService[] newArray(int size) {
            return new BookedService[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(barberSelected, flags);
        dest.writeParcelable(salonServiceSelected, flags);
        dest.writeParcelable(time, flags);
        dest.writeInt(numberConflicts);
        dest.writeByte((byte) (Conflict ? 1 : 0));
    }

    public boolean isConflict() {
        return this.Conflict;
    }

    /**
     * Touching periods count as overlapping. For this 09:00 to 10:00 against 10:00 to 11:00, the
     * first three checks fail, but the fourth sees 10:00 before 11:00 and not before 10:00, so it
     * returns true. With the two periods swapped, the second check returns true.
     */
    public boolean HasConflict(BarberTime time) {
        if ((!time.startTime.isLessThan(this.time.startTime)) && time.startTime.isLessThan(this.time.endTime)) {
            return true;
        }

        if (time.endTime.isLessThan(this.time.endTime) && (!time.endTime.isLessThan(this.time.startTime))) {
            return true;
        }

        if ((!this.time.startTime.isLessThan(time.startTime)) && this.time.startTime.isLessThan(time.endTime)) {
            return true;
        }

        if (this.time.endTime.isLessThan(time.endTime) && (!this.time.endTime.isLessThan(time.startTime))) {
            return true;
        }

        return false;
    }
}
