/*
 * Holds one booked or selected service line (service, staff, price and time fields) and lets
 * Android pass it between components as a Parcelable. writeToParcel and the Parcel constructor
 * must handle the fields in exactly the same sequence, which differs from the declaration order.
 * The static CREATOR lets the platform rebuild instances and arrays.
 */
package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

public class ModelService implements Parcelable {
    public int id;
    public String serviceName;
    public int serviceId;
    public int timePriceId;
    public int staffId;
    public String staffName;
    public String imageUrl;
    public int priceType;
    public String startTime;
    public String endTime;
    public long price;
    public int prepayment;
    public int finalPrice;

    public ModelService() {
    }


    /**
     * Reads fields in the same sequence writeToParcel writes them: ints, strings and the long
     * price in matching slots. If one read is reordered, every later value is taken from the wrong
     * bytes.
     */
    protected ModelService(Parcel in) {
        id = in.readInt();
        serviceId = in.readInt();
        timePriceId = in.readInt();
        serviceName = in.readString();
        staffId = in.readInt();
        staffName = in.readString();
        priceType = in.readInt();
        price = in.readLong();
        prepayment = in.readInt();
        finalPrice = in.readInt();
        startTime = in.readString();
        endTime = in.readString();
        imageUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(serviceId);
        dest.writeInt(timePriceId);
        dest.writeString(serviceName);
        dest.writeInt(staffId);
        dest.writeString(staffName);
        dest.writeInt(priceType);
        dest.writeLong(price);
        dest.writeInt(prepayment);
        dest.writeInt(finalPrice);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(imageUrl);
    }

    /**
     * The platform calls createFromParcel when unparceling, and newArray to size arrays of this
     * type.
     */
    public static final Creator<ModelService> CREATOR = new Creator<ModelService>() {
        @Override
        public ModelService createFromParcel(Parcel in) {
            return new ModelService(in);
        }

        @Override
        public ModelService[] newArray(int size) {
            return new ModelService[size];
        }
    };
}
