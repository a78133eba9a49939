/* Stand-in for Huawei HMS base (com.huawei.hms.support.api.client, not served): a call's status, with the intent of the store's screen that resolves it. */
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class Status implements Parcelable {
    private final int statusCode;
    private final String statusMessage;
    private final Intent resolution;

    public Status(int statusCode, String statusMessage, Intent resolution) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    /** Opens the store's screen; its answer comes to the activity's onActivityResult. */
    public void startResolutionForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(resolution, requestCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        dest.writeString(statusMessage);
        dest.writeParcelable(resolution, flags);
    }

    public static final Creator<Status> CREATOR = new Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel in) {
            return new Status(in.readInt(), in.readString(), in.readParcelable(Intent.class.getClassLoader()));
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };
}
