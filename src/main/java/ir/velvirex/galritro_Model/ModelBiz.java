/*
 * Business details such as id, address parts, link, name, phone, postal code, optional coordinates
 * and logo, passed between Android components as a Parcelable. Coordinates are boxed Doubles so
 * they can be absent, and the parcel carries a presence byte before each one. Reading and writing
 * follow the same field order.
 */
package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

public class ModelBiz implements Parcelable {
    public int id;
    public String address;
    public String addressStreet;
    public String link;
    public String name;
    public String phoneNumber;
    public String postalCode;
    public Double latitude;
    public Double longitude;
    public String logo;

    /**
     * Package-private, so only classes in this package, such as ModelAppointmentDetail, can create
     * an empty instance with new.
     */
    ModelBiz() {
    }

    protected ModelBiz(Parcel in) {
        id = in.readInt();
        address = in.readString();
        addressStreet = in.readString();
        link = in.readString();
        name = in.readString();
        phoneNumber = in.readString();
        postalCode = in.readString();
        // A 0 byte means writeToParcel saw null and wrote no double; reading a double anyway would
        // shift every later field, including logo.
        if (in.readByte() == 0) {
            latitude = null;
        } else {
            latitude = in.readDouble();
        }
        if (in.readByte() == 0) {
            longitude = null;
        } else {
            longitude = in.readDouble();
        }
        logo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(address);
        dest.writeString(addressStreet);
        dest.writeString(link);
        dest.writeString(name);
        dest.writeString(phoneNumber);
        dest.writeString(postalCode);
        // Writes 0 alone for null, or 1 followed by the value; passing a null Double straight to
        // writeDouble would throw NullPointerException on unboxing.
        if (latitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(latitude);
        }
        if (longitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(longitude);
        }
        dest.writeString(logo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ModelBiz> CREATOR = new Creator<ModelBiz>() {
        @Override
        public ModelBiz createFromParcel(Parcel in) {
            return new ModelBiz(in);
        }

        @Override
        public ModelBiz[] newArray(int size) {
            return new ModelBiz[size];
        }
    };
}
