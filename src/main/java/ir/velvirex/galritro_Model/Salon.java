/*
 * Salon summary built either from a JSON object or from a Parcel. The JSON constructor spreads
 * values across the nested SalonAddress and PointView objects, not only across its own fields. The
 * Parcel path restores only imagesUrls, url, salonAddress, pointView and description, because
 * those are the only fields writeToParcel emits.
 */
package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONObject;

public class Salon implements Parcelable {

    public String rowId;
    public int id;
    public String url;
    public SalonAddress salonAddress = new SalonAddress();
    public PointView pointView = new PointView();
    public String description = "";
    public ArrayList<String> imagesUrls = new ArrayList<>();

    /**
     * id and rowId are not in the parcel, so a Salon rebuilt here has id 0 and rowId null. Nested
     * objects come back through their own CREATORs.
     */
    protected Salon(Parcel in) {
        imagesUrls = in.createStringArrayList();
        url = in.readString();
        salonAddress = in.readParcelable(SalonAddress.class.getClassLoader());
        pointView = in.readParcelable(PointView.class.getClassLoader());
        description = in.readString();
    }

    /**
     * Each key is read only when JSONObject.isNull is false, which covers both a missing key and
     * an explicit JSON null. Skipped keys keep their defaults, e.g. a payload lacking "rate"
     * leaves pointView.stars at 0.0. "imageUrl" lands in url, "name" and "address" go into
     * salonAddress, and "reviewCount" becomes pointView.views. "rate" is read as a double and
     * narrowed to float. A value of the wrong type makes getInt or getString throw, which
     * propagates to the caller.
     */
    public  Salon(JSONObject jsonObject) throws Exception{
        if (!jsonObject.isNull("id"))
            this.id=jsonObject.getInt("id");
        if (!jsonObject.isNull("rowId"))
            this.rowId=jsonObject.getString("rowId");
        if (!jsonObject.isNull("imageUrl"))
            this.url=jsonObject.getString("imageUrl");
        if (!jsonObject.isNull("name"))
            this.salonAddress.name=jsonObject.getString("name");
        if (!jsonObject.isNull("address"))
            this.salonAddress.local_address=jsonObject.getString("address");
        if (!jsonObject.isNull("reviewCount"))
            this.pointView.views=jsonObject.getInt("reviewCount");
        if (!jsonObject.isNull("rate"))
            this.pointView.stars=(float)jsonObject.getDouble("rate");

    }
    public static final Creator<Salon> CREATOR = new Creator<Salon>() {
        @Override
        public Salon createFromParcel(Parcel in) {
            return new Salon(in);
        }

        @Override
        public Salon[] newArray(int size) {
            return new Salon[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here (image list, url, address, rating, description) must match the Parcel
     * constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringList(imagesUrls);
        parcel.writeString(url);
        parcel.writeParcelable(salonAddress,i);
        parcel.writeParcelable(pointView,i);
        parcel.writeString(description);
    }
}
