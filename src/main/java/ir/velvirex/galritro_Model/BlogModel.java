/*
 * A blog list entry whose five fields carry @Expose for Gson. The class is Parcelable so entries
 * can be passed between Android components, and its only constructor reads from a Parcel.
 */
package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class BlogModel implements Parcelable {
    @Expose
    public int id;

    @Expose
    public String listTitle;
    @Expose
    public String category;
    @Expose
    public String updateDateStr;
    @Expose
    public String thumbnail;

    /**
     * Reads in the same order writeToParcel writes: id, listTitle, thumbnail, category,
     * updateDateStr. This is not the order the fields are declared in, so both methods must change
     * together.
     */
    protected BlogModel(Parcel in) {
        id = in.readInt();
        listTitle = in.readString();
        thumbnail = in.readString();
        category = in.readString();
        updateDateStr = in.readString();
    }

    public static final Creator<BlogModel> CREATOR = new Creator<BlogModel>() {
        @Override
        public BlogModel createFromParcel(Parcel in) {
            return new BlogModel(in);
        }

        @Override
        public BlogModel[] newArray(int size) {
            return new BlogModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(listTitle);
        dest.writeString(thumbnail);
        dest.writeString(category);
        dest.writeString(updateDateStr);
    }
}
