/*
 * Holds an error's domain, code and text, which are fixed once the error is constructed. Being a
 * Parcelable, it can be passed between components inside Android bundles and intents.
 */
package games.my.mrgs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error: domain, code and text.
 */
public class MRGSError implements Parcelable {
    /**
     * Used when the two-argument constructor gives no domain.
     */
    private static final String DEFAULT_DOMAIN = "games.my.mrgs";

    private final String domain;
    private final int errorCode;
    private final String errorText;

    public MRGSError(int errorCode, String errorText) {
        this(DEFAULT_DOMAIN, errorCode, errorText);
    }

    public MRGSError(String domain, int errorCode, String errorText) {
        this.domain = domain;
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: domain, then code, then text.
     * Changing one order without the other garbles every copy.
     */
    protected MRGSError(Parcel in) {
        domain = in.readString();
        errorCode = in.readInt();
        errorText = in.readString();
    }

    public String getDomain() {
        return domain;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    @Override
    public String toString() {
        return "MRGSError{domain=" + domain + ", code=" + errorCode + ", text=" + errorText + "}";
    }

    @Override
    public int describeContents() {
        // No file descriptors among the fields, so no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(domain);
        dest.writeInt(errorCode);
        dest.writeString(errorText);
    }

    /**
     * Parcelable needs this static field to rebuild errors from a parcel, and newArray supplies
     * typed arrays.
     */
    public static final Creator<MRGSError> CREATOR = new Creator<MRGSError>() {
        @Override
        public MRGSError createFromParcel(Parcel in) {
            return new MRGSError(in);
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };
}
