/*
 * Describes a salon service with pricing, duration, an optional category, section-row flags, and
 * lists of Barber and Time entries. It can be parcelled, copied through a partial copy
 * constructor, or shallow-cloned. writeToParcel and the Parcel constructor share one field
 * sequence that includes both nested typed lists.
 */
package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SalonService implements Parcelable, Cloneable {

    public int id;
    public String name;
    public int order;
    public long price;
    /**
     * Starts at -1 for the no-arg and copy constructors. Only the Parcel constructor or a direct
     * assignment changes it.
     */
    public int categoryId = -1;
    public int timePriceId;
    public int priceType;
    public int duration;
    public int prepayment;
    public boolean isSection;
    public boolean finalRow;
    public String startTime;
    public ArrayList<Barber> barbers = new ArrayList<>();
    public ArrayList<Time> times = new ArrayList<>();

    public SalonService() {
    }

    /**
     * Copies only id, name, price and duration; the other scalar fields keep their defaults, so
     * categoryId is -1. times and barbers are assigned by reference, so both objects share the
     * same lists and edits to one list's contents show in the other.
     */
    public SalonService(SalonService salonService) {
        this.id = salonService.id;
        this.name = salonService.name;
        this.price = salonService.price;
        this.duration = salonService.duration;
        this.times = salonService.times;
        this.barbers = salonService.barbers;
    }

    /**
     * Mirrors writeToParcel exactly. The two booleans travel as single bytes: 1 for true, and any
     * nonzero byte is read back as true.
     */
    protected SalonService(Parcel in) {
        id = in.readInt();
        name = in.readString();
        order = in.readInt();
        categoryId = in.readInt();
        timePriceId = in.readInt();
        duration = in.readInt();
        priceType = in.readInt();
        price = in.readLong();
        barbers = in.createTypedArrayList(Barber.CREATOR);
        times = in.createTypedArrayList(Time.CREATOR);
        startTime = in.readString();
        isSection = in.readByte() != 0;
        finalRow = in.readByte() != 0;
        prepayment = in.readInt();
    }

    public static final Creator<SalonService> CREATOR = new Creator<SalonService>() {
        @Override
        public SalonService createFromParcel(Parcel in) {
            return new SalonService(in);
        }

        @Override
        public SalonService[] newArray(int size) {
            return new SalonService[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeInt(order);
        parcel.writeInt(categoryId);
        parcel.writeInt(timePriceId);
        parcel.writeInt(duration);
        parcel.writeInt(priceType);
        parcel.writeLong(price);
        parcel.writeTypedList(barbers);
        parcel.writeTypedList(times);
        parcel.writeString(startTime);
        parcel.writeByte((byte) (isSection ? 1 : 0));
        parcel.writeByte((byte) (finalRow ? 1 : 0));
        parcel.writeInt(prepayment);
    }

    /**
     * Uses Object.clone, which copies every field but shares the barbers and times lists with the
     * original rather than duplicating them.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
