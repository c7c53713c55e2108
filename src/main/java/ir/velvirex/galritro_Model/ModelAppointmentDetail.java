/*
 * Carries an appointment's fields, a nested ModelBiz, a ModelService list and ten boolean flags;
 * every field is @Expose-marked for Gson, and the object is also a Parcelable. writeToParcel and
 * the parcel constructor share one fixed layout: ints and strings first, then the ten flags, then
 * biz, then services. Any field added or moved must change both in the same place, or every later
 * value is read from the wrong bytes.
 */
package ir.velvirex.galritro_Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class ModelAppointmentDetail implements Parcelable {
    @Expose
    public int groupId;
    @Expose
    public int dayOfYear;
    @Expose
    public String startDate;
    @Expose
    public int status;
    @Expose
    public int bonus;
    @Expose
    public String noteForBiz;
    @Expose
    public String noteForClient;
    @Expose
    public String violationReport;
    /**
     * Starts as an empty ModelBiz through its package-private constructor, which this class can
     * call because it shares the package; the parcel constructor replaces it.
     */
    @Expose
    public ModelBiz biz = new ModelBiz();
    /**
     * Starts as an empty list rather than null until replaced, for example by the parcel
     * constructor.
     */
    @Expose
    public ArrayList<ModelService> services = new ArrayList<>();

    @Expose
    public boolean cancelEnabled;

    @Expose
    public boolean changeEnabled;

    @Expose
    public boolean reviewEnabled;

    @Expose
    public boolean resetEnabled;

    @Expose
    public boolean paymentEnabled;

    @Expose
    public boolean reportEnabled;

    @Expose
    public boolean finalPriceIsSet;

    @Expose
    public boolean isCheckedOut;

    @Expose
    public boolean checkForBizNoShow;

    @Expose
    public boolean hasPendingReport;

    public ModelAppointmentDetail() {
    }

    protected ModelAppointmentDetail(Parcel in) {
        groupId = in.readInt();
        dayOfYear = in.readInt();
        startDate = in.readString();
        status = in.readInt();
        bonus = in.readInt();
        noteForBiz = in.readString();
        noteForClient = in.readString();
        violationReport = in.readString();
        // Each flag is read as one byte, and any nonzero value counts as true, matching the 1 or 0
        // written by writeToParcel.
        cancelEnabled = in.readByte() != 0;
        changeEnabled = in.readByte() != 0;
        reviewEnabled = in.readByte() != 0;
        resetEnabled = in.readByte() != 0;
        paymentEnabled = in.readByte() != 0;
        reportEnabled = in.readByte() != 0;
        finalPriceIsSet = in.readByte() != 0;
        isCheckedOut = in.readByte() != 0;
        checkForBizNoShow = in.readByte() != 0;
        hasPendingReport = in.readByte() != 0;
        // readParcelable needs ModelBiz's class loader to find its CREATOR; a biz written as null
        // by writeParcelable comes back as null.
        biz = in.readParcelable(ModelBiz.class.getClassLoader());
        // Builds a new list with ModelService.CREATOR, replacing the initial empty one.
        services = in.createTypedArrayList(ModelService.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(groupId);
        dest.writeInt(dayOfYear);
        dest.writeString(startDate);
        dest.writeInt(status);
        dest.writeInt(bonus);
        dest.writeString(noteForBiz);
        dest.writeString(noteForClient);
        dest.writeString(violationReport);
        // Booleans go out as a single byte, 1 for true and 0 for false, in the same order the
        // constructor reads them.
        dest.writeByte((byte) (cancelEnabled ? 1 : 0));
        dest.writeByte((byte) (changeEnabled ? 1 : 0));
        dest.writeByte((byte) (reviewEnabled ? 1 : 0));
        dest.writeByte((byte) (resetEnabled ? 1 : 0));
        dest.writeByte((byte) (paymentEnabled ? 1 : 0));
        dest.writeByte((byte) (reportEnabled ? 1 : 0));
        dest.writeByte((byte) (finalPriceIsSet ? 1 : 0));
        dest.writeByte((byte) (isCheckedOut ? 1 : 0));
        dest.writeByte((byte) (checkForBizNoShow ? 1 : 0));
        dest.writeByte((byte) (hasPendingReport ? 1 : 0));
        // flags are passed on unchanged to ModelBiz.writeToParcel.
        dest.writeParcelable(biz, flags);
        dest.writeTypedList(services);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ModelAppointmentDetail> CREATOR = new Creator<ModelAppointmentDetail>() {
        @Override
        public ModelAppointmentDetail createFromParcel(Parcel in) {
            return new ModelAppointmentDetail(in);
        }

        @Override
        public ModelAppointmentDetail[] newArray(int size) {
            return new ModelAppointmentDetail[size];
        }
    };
}
