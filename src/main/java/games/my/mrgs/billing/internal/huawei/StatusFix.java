/*
 * Lets a Huawei Status travel inside an Intent. writeToParcel stores it as a nested Parcelable and
 * CREATOR reads it back, so HuaweiBillingProxyActivity can call startResolutionForResult on it.
 */
package games.my.mrgs.billing.internal.huawei;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.support.api.client.Status;

/** Carries the purchase's status (with the store screen's intent) to the proxy activity. */
public final class StatusFix implements Parcelable {
    private final Status status;

    public StatusFix(Status status) {
        this.status = status;
    }

    Status getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(status, flags);
    }

    public static final Creator<StatusFix> CREATOR = new Creator<StatusFix>() {
        @Override
        public StatusFix createFromParcel(Parcel in) {
            // Status's own class loader is passed so the nested parcelable can be instantiated on
            // the receiving side.
            return new StatusFix(in.readParcelable(Status.class.getClassLoader()));
        }

        @Override
        public StatusFix[] newArray(int size) {
            return new StatusFix[size];
        }
    };
}
