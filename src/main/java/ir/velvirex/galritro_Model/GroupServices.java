/*
 * Service group with id, name, order and its SalonService list, passed between Android components
 * as a Parcelable. The parcel constructor reads fields in exactly the order writeToParcel writes
 * them, so a new field belongs at the same position in both.
 */
package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class GroupServices implements Parcelable {
    /**
     * id starts at -1 rather than 0 until it is set.
     */
    @Expose
    public int id=-1;
    @Expose
    public String name;
    @Expose
    public int order;
    public ArrayList<SalonService> salonServiceList = new ArrayList<>();

    public GroupServices() {
    }


    protected GroupServices(Parcel in) {
        id = in.readInt();
        name = in.readString();
        order = in.readInt();
        // Read last because writeToParcel writes it last; the list built with SalonService.CREATOR
        // replaces the initial empty one.
        salonServiceList = in.createTypedArrayList(SalonService.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(order);
        dest.writeTypedList(salonServiceList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GroupServices> CREATOR = new Creator<GroupServices>() {
        @Override
        public GroupServices createFromParcel(Parcel in) {
            return new GroupServices(in);
        }

        @Override
        public GroupServices[] newArray(int size) {
            return new GroupServices[size];
        }
    };

}
