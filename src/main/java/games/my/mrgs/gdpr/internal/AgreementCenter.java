/*
 * Reads the agreement version the user last accepted from a private preferences store and compares
 * it with the current version from VersionHandler. One lazily created instance, bound to the app
 * context, serves all callers. Nothing here writes the stored version.
 */
package games.my.mrgs.gdpr.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSSharedPreferences;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AgreementCenter {

	private static final String PREFS_NAME = "mrgsgdpr";
	private static final String KEY_VERSION = "version";
	/**
	 * Stored when nothing has been accepted, so any current version of zero or more counts as new.
	 */
	private static final int DEFAULT_AGREED_VERSION = -1;

	/**
	 * isAgreementAcceptedAtLeastOnce counts a stored version only if it is at or above this value;
	 * the default -1 is always below it.
	 */
	private final static long date = 1591736400;
	private static volatile AgreementCenter instance;

	@NonNull private final Context context;
	@NonNull private final VersionHandler versionHandler;

	@NonNull
	public static AgreementCenter getInstance() {
		// Double-checked locking. The volatile field makes the finished instance visible to other
		// threads, and the context from the first call is kept for good.
		if (instance == null) {
			synchronized (AgreementCenter.class) {
				if (instance == null) {
					instance = new AgreementCenter(MRGService.getAppContext());
				}
			}
		}
		return instance;
	}

	private AgreementCenter(@NonNull Context context) {
		this.context = context;
		this.versionHandler = new VersionHandler(context);
	}

	@NonNull
	private SharedPreferences getPrefs() {
		// The store is looked up on every read rather than held in a field.
		return MRGSSharedPreferences.newInstance(context, PREFS_NAME);
	}

	public int getAgreedVersion() {
		return getPrefs().getInt(KEY_VERSION, DEFAULT_AGREED_VERSION);
	}

	public boolean hasNewAgreementVersion() {
		int agreedVersion = getAgreedVersion();
		return versionHandler.getAgreementVersion() > agreedVersion;
	}

	public boolean isAgreementAcceptedAtLeastOnce() {
		return getAgreedVersion() >= date;
	}

}
