/*
 * Holds an access token parsed from the parameters of a login redirect, which fromBundle turns
 * into a Token because the constructor is private. The relative lifetime is turned into an
 * absolute Unix time once, at parse time, and isValid then compares it with the current time. The
 * token crosses process boundaries through writeToParcel and CREATOR, which must read the fields
 * in exactly the order they are written.
 */
package games.my.mrgs.authentication.facebook.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Facebook access token as the OAuth dialog's redirect gives it.
 */
public final class Token implements Parcelable {

    private final String accessToken;
    /** Unix seconds; 0 when the redirect gave no lifetime. */
    private final long expireDate;
    private final ArrayList<String> grantedScope;
    private final boolean isGameLogin;

    private Token(String accessToken, long expireDate, ArrayList<String> grantedScope, boolean isGameLogin) {
        this.accessToken = accessToken;
        this.expireDate = expireDate;
        this.grantedScope = grantedScope;
        this.isGameLogin = isGameLogin;
    }

    /**
     * From the redirect's parameters: "access_token", "expires_in" (seconds from now),
     * "granted_scopes" (comma separated) and "graph_domain" ("gaming" for a gaming login, whose
     * Graph host is graph.fb.gg).
     */
    public static Token fromBundle(Bundle parameters) {
        long expiresIn = 0;
        try {
            // A non-numeric value leaves 0, and a non-positive one such as "-5" parses but later
            // fails the expiresIn > 0 test, so both mean no lifetime.
            expiresIn = Long.parseLong(parameters.getString("expires_in", "0"));
        } catch (NumberFormatException ignored) {
        }
        ArrayList<String> scopes = new ArrayList<>();
        String granted = parameters.getString("granted_scopes", "");
        // Splitting an empty string yields one empty element, so this check keeps the list empty,
        // while "email,public_profile" gives two entries with no trimming of spaces.
        if (!granted.isEmpty()) {
            scopes.addAll(Arrays.asList(granted.split(",")));
        }
        // With "expires_in" set to "3600" and timeUnix() at 1000, expireDate becomes 4600, and an
        // absent "access_token" leaves the token null, which isValid rejects.
        return new Token(parameters.getString("access_token"), expiresIn > 0 ? MRGS.timeUnix() + expiresIn : 0,
                scopes, "gaming".equals(parameters.getString("graph_domain")));
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpireDate() {
        return expireDate;
    }

    public List<String> getGrantedScope() {
        // Returns the stored list itself, so changes a caller makes show up in this token and in
        // its parcel.
        return grantedScope;
    }

    public boolean isGameLogin() {
        return isGameLogin;
    }

    /** A token string that has not expired. */
    public boolean isValid() {
        // An expireDate of 0 never expires, so with expireDate 4600 the token is valid at 4599 and
        // invalid from 4600 on.
        return MRGSStringUtils.isNotEmpty(accessToken) && (expireDate <= 0 || expireDate > MRGS.timeUnix());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in createFromParcel mirrors this: the string, then the long, then the
        // list, then the byte.
        dest.writeString(accessToken);
        dest.writeLong(expireDate);
        dest.writeStringList(grantedScope);
        // The flag travels as one byte, 1 or 0, which the reader turns back into a boolean by
        // testing for non-zero.
        dest.writeByte((byte) (isGameLogin ? 1 : 0));
    }

    public static final Creator<Token> CREATOR = new Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel in) {
            String accessToken = in.readString();
            long expireDate = in.readLong();
            ArrayList<String> scopes = new ArrayList<>();
            in.readStringList(scopes);
            return new Token(accessToken, expireDate, scopes, in.readByte() != 0);
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };
}
