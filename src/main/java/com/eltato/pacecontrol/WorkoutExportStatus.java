/*
 * Holds an export's status code, an optional external id and an optional error string resource
 * with its format arguments, and carries them across a Parcel. setStatus sets only the code and
 * resets the error details, while setStatusDetails sets code and error details together.
 * writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package com.eltato.pacecontrol;

import android.os.Parcel;
import android.os.Parcelable;

public class WorkoutExportStatus implements Parcelable {
    private int status = 0;
    private String externalId = null;
    /**
     * -1 means no error message resource is set.
     */
    private int errorResId = -1;
    private Object[] formatArgs = null;

    public int getErrorResId() {
        return errorResId;
    }

    public Object[] getFormatArgs() {
        return formatArgs;
    }

    public String getExternalId() {
        return externalId;
    }

    public int getStatus() {
        return status;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * Status 3 gets a generic error resource and any other status gets -1, so a message left by an
     * earlier call never survives a status change.
     */
    public void setStatus(int status) {
        this.status = status;
        // Status 3 carries a generic export error message
        this.errorResId = (status == 3) ?
                R.string.error_export_unspecified : -1;
        this.formatArgs = null;
    }

    public void setStatusDetails(int status, int errorResId, Object[] formatArgs) {
        this.status = status;
        this.errorResId = errorResId;
        this.formatArgs = formatArgs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as status, externalId, errorResId, formatArgs; the Parcel constructor must read
        // them back in exactly this order.
        dest.writeInt(status);
        dest.writeString(externalId);
        dest.writeInt(errorResId);
        dest.writeArray(formatArgs);
    }

    public static final Parcelable.Creator<WorkoutExportStatus> CREATOR =
            new Parcelable.Creator<WorkoutExportStatus>() {
                @Override
                public WorkoutExportStatus createFromParcel(Parcel source) {
                    return new WorkoutExportStatus(source);
                }

                @Override
                public WorkoutExportStatus[] newArray(int size) {
                    return new WorkoutExportStatus[size];
                }
            };

    public WorkoutExportStatus(Parcel source) {
        status = source.readInt();
        externalId = source.readString();
        errorResId = source.readInt();
        formatArgs = source.readArray(Object.class.getClassLoader());
    }

    public WorkoutExportStatus() {
    }
}
