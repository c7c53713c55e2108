/*
 * Contact and location details for a salon: name, address text, coordinates, phone and a list of
 * social network strings, carried as a Parcelable inside Salon.
 */
package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SalonAddress implements Parcelable {
    public String name;
    public String local_address;
    public double lat;
    public double lng;
    public String phoneNumber;
    public List<String> socialNetworks = new ArrayList<>();

    /**
     * Reads in the same order writeToParcel writes. lat and lng are doubles, and socialNetworks is
     * rebuilt as a new string list.
     */
    protected SalonAddress(Parcel in) {
        name = in.readString();
        local_address = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
        phoneNumber = in.readString();
        socialNetworks = in.createStringArrayList();
    }

    /**
     * Leaves the strings null, lat and lng at 0.0, and socialNetworks as an empty list, ready for
     * the Salon JSON constructor to fill name and local_address.
     */
    public SalonAddress(){

    }

    public static final Creator<SalonAddress> CREATOR = new Creator<SalonAddress>() {
        @Override
        public SalonAddress createFromParcel(Parcel in) {
            return new SalonAddress(in);
        }

        @Override
        public SalonAddress[] newArray(int size) {
            return new SalonAddress[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(local_address);
        parcel.writeDouble(lat);
        parcel.writeDouble(lng);
        parcel.writeString(phoneNumber);
        parcel.writeStringList(socialNetworks);
    }
}
