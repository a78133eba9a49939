/*
 * Parses an auth redirect URL into a login result and carries it across a Parcel. The constructor
 * reads the query parameters and accepts a token only when the returned state matches the state
 * the caller expected. An error parameter becomes an MRGSError.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

public class LoginResponse implements Parcelable {

	private final boolean isError;
	private MRGSError error;
	private Token token;
	private long expires;

	public LoginResponse(final String url, final String initialState) {
		final Bundle parameters = Utility.parseResponseUri(url);
		final String state = parameters.getString("state");

		// A missing, empty or mismatched state leaves token null. For example, state "abc" checked
		// against an expected "xyz" gives isError true but no error object, so getError is empty.
		if (!MRGSStringUtils.isEmpty(state) && state.equals(initialState)) {
			token = Token.fromBundle(parameters);
		}

		final String errorString = parameters.getString("error");

		isError = errorString != null || (token == null || !token.isValid());

		if (errorString != null) {
			// A missing description is replaced, so an error "access_denied" becomes
			// "access_denied: Unknown error.".
			final String errorDescription = parameters.getString("error_description", "Unknown error.");
			error = AuthErrors.apiError(errorString + ": " + errorDescription);
		}
	}

	public boolean isError() {
		return isError;
	}

	public Optional<MRGSError> getError() {
		return Optional.ofNullable(error);
	}

	public Token getToken() {
		return token;
	}

	public long getExpires() {
		return expires;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The Parcel constructor reads the same four values in this order: flag, error, token,
		// expires. The two must change together.
		dest.writeByte((byte) (isError ? 1 : 0));
		dest.writeParcelable(error, flags);
		dest.writeParcelable(token, flags);
		dest.writeLong(expires);
	}

	protected LoginResponse(final Parcel in) {
		isError = in.readByte() != 0;
		error = in.readParcelable(MRGSError.class.getClassLoader());
		token = in.readParcelable(Token.class.getClassLoader());
		expires = in.readLong();
	}

	public static final Creator<LoginResponse> CREATOR = new Creator<LoginResponse>() {
		@Override
		public LoginResponse createFromParcel(final Parcel source) {
			return new LoginResponse(source);
		}

		@Override
		public LoginResponse[] newArray(final int size) {
			return new LoginResponse[size];
		}
	};
}
