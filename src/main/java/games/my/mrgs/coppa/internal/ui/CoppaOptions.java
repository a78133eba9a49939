/*
 * Holds the dialog's configuration: optional asset paths for four pages and the restrict switch.
 * It is built once through Builder and does not change afterwards. It is Parcelable, so it can be
 * written into a Parcel and rebuilt; writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package games.my.mrgs.coppa.internal.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The pages that the dialog shows (asset paths, null: the SDK's own) and whether a declined child
 * is restricted.
 */
public final class CoppaOptions implements Parcelable {
    private final String birthdayFile;
    private final String emailFile;
    private final String checkFile;
    private final String restrictFile;
    private final boolean restrictEnabled;

    /**
     * Copies the builder's values, so later changes to the builder do not reach this object.
     */
    private CoppaOptions(Builder b) {
        birthdayFile = b.birthdayFile;
        emailFile = b.emailFile;
        checkFile = b.checkFile;
        restrictFile = b.restrictFile;
        restrictEnabled = b.restrictEnabled;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding a field means
     * changing both methods in step.
     */
    private CoppaOptions(Parcel in) {
        birthdayFile = in.readString();
        emailFile = in.readString();
        checkFile = in.readString();
        restrictFile = in.readString();
        // The boolean travels as an int, 1 for true and 0 for false; any nonzero value reads back
        // as true.
        restrictEnabled = in.readInt() != 0;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getBirthdayFile() {
        return birthdayFile;
    }

    public String getEmailFile() {
        return emailFile;
    }

    public String getCheckFile() {
        return checkFile;
    }

    public String getRestrictFile() {
        return restrictFile;
    }

    public boolean isRestrictEnabled() {
        return restrictEnabled;
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no special contents flags are needed.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(birthdayFile);
        dest.writeString(emailFile);
        dest.writeString(checkFile);
        dest.writeString(restrictFile);
        dest.writeInt(restrictEnabled ? 1 : 0);
    }

    public static final Creator<CoppaOptions> CREATOR = new Creator<CoppaOptions>() {
        @Override
        public CoppaOptions createFromParcel(Parcel in) {
            return new CoppaOptions(in);
        }

        @Override
        public CoppaOptions[] newArray(int size) {
            return new CoppaOptions[size];
        }
    };

    /**
     * Every field starts as null or false, so a bare build() gives the SDK's own pages with
     * restricting off. Each setter returns the builder for chaining, and when a setter is called
     * more than once, the last value wins.
     */
    public static final class Builder {
        private String birthdayFile;
        private String emailFile;
        private String checkFile;
        private String restrictFile;
        private boolean restrictEnabled;

        public Builder setBirthdayFile(String file) {
            birthdayFile = file;
            return this;
        }

        public Builder setEmailFile(String file) {
            emailFile = file;
            return this;
        }

        public Builder setCheckFile(String file) {
            checkFile = file;
            return this;
        }

        public Builder setRestrictFile(String file) {
            restrictFile = file;
            return this;
        }

        public Builder setRestrictEnabled(boolean enabled) {
            restrictEnabled = enabled;
            return this;
        }

        /**
         * Each call makes a new options object from the current values, so one builder can produce
         * several.
         */
        public CoppaOptions build() {
            return new CoppaOptions(this);
        }
    }
}
