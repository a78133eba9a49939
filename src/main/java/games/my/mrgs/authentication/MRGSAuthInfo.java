/*
 * Holds one social login's access token, token secret, expiration value, social id and granted
 * scopes, and converts them to a Bundle or an Android Parcel. The public constructor starts with
 * an empty scope list that setGrantedScopes fills, while the Parcel constructor, reached through
 * CREATOR, must read fields in exactly the order writeToParcel writes them.
 */
package games.my.mrgs.authentication;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public final class MRGSAuthInfo implements Parcelable {

    private final String mAccessToken;
    private final long mExpirationDate;

    private String mSocialId = "";
    /**
     * The list object is final; setGrantedScopes replaces its contents, and getGrantedScopes hands
     * out this same list, so edits by callers change it.
     */
    private final ArrayList<String> mGrantedScopes;
    private final String mTokenSecret;


    public MRGSAuthInfo(String socialId, String token, String tokenSecret, long expirationDate) {
        mSocialId = socialId;
        mAccessToken = token;
        mTokenSecret = tokenSecret;
        mExpirationDate = expirationDate;
        mGrantedScopes = new ArrayList<>();
    }

    public String accessToken() {
        return mAccessToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long expirationDate() {
        return mExpirationDate;
    }

    public List<String> getGrantedScopes() {
        return mGrantedScopes;
    }

    public void setGrantedScopes(List<String> scopes) {
        mGrantedScopes.clear();
        // Clearing first makes this a replacement, not a merge: setting [a] then [b] leaves only
        // [b].
        mGrantedScopes.addAll(scopes);
    }

    public void setSocialId(String socialNetwork) {
        mSocialId = socialNetwork;
    }

    public String socialId() {
        return mSocialId;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // Only token, secret and expiration go into the bundle, under these literal keys; social
        // id and scopes are left out.
        bundle.putString("accessToken", accessToken());
        bundle.putString("tokenSecret", tokenSecret());
        bundle.putLong("expirationDate", expirationDate());
        return bundle;
    }

    @Override
    public String toString() {
        return "MRGSAuthInfo{" +
                "mAccessToken='" + mAccessToken + '\'' +
                ", mTokenSecret='" + mTokenSecret + '\'' +
                ", mExpirationDate=" + mExpirationDate +
                ", mSocialId=" + mSocialId +
                ", mGrantedScopes=" + mGrantedScopes +
                '}';
    }

    public String tokenSecret() {
        return mTokenSecret;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAccessToken);
        dest.writeString(mTokenSecret);
        dest.writeLong(mExpirationDate);
        // This int is read back and discarded by the Parcel constructor; writing it keeps both
        // sides' field order aligned.
        dest.writeInt(-1);
        dest.writeStringList(mGrantedScopes);
    }

    protected MRGSAuthInfo(Parcel in) {
        mAccessToken = in.readString();
        mTokenSecret = in.readString();
        mExpirationDate = in.readLong();
        // Skips the int from writeToParcel so the scope list is read from the right position.
        in.readInt();
        mGrantedScopes = in.createStringArrayList();
    }

    public static final Creator<MRGSAuthInfo> CREATOR = new Creator<MRGSAuthInfo>() {
        @Override
        public MRGSAuthInfo createFromParcel(Parcel in) {
            return new MRGSAuthInfo(in);
        }

        @Override
        public MRGSAuthInfo[] newArray(int size) {
            return new MRGSAuthInfo[size];
        }
    };
}
