/*
 * Persists the COPPA flow's state in the "mrgscoppa" preferences: a flag for an accepted adult, a
 * set of pending parent e-mails and a set of confirmed ones. addPendingEmail puts an address into
 * the pending set. answered later takes it out and copies it into the accepted set only when
 * confirmed. Every method reopens the preferences on the SDK's app context.
 */
package games.my.mrgs.coppa.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSSharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What the COPPA flow keeps (preferences "mrgscoppa" of the SDK's context): an adult accepted,
 * the parents' e-mails sent and not yet answered, and those confirmed.
 */
public final class CoppaStorage {
    private static final String PREFS = "mrgscoppa";
    private static final String KEY_ADULT = "adult";
    private static final String KEY_PENDING = "pending";
    private static final String KEY_ACCEPTED = "accepted";

    CoppaStorage(Context context) {
    }

    /**
     * The store is reopened at each call rather than held, so MRGService.getAppContext() must be
     * available whenever storage is used.
     */
    private SharedPreferences prefs() {
        return MRGSSharedPreferences.newInstance(MRGService.getAppContext(), PREFS);
    }

    public boolean wasAcceptedAdultUser() {
        return prefs().getBoolean(KEY_ADULT, false);
    }

    public void saveAcceptedAdultUser() {
        prefs().edit().putBoolean(KEY_ADULT, true).apply();
    }

    public boolean hasSavedPendingEmails() {
        return !getPendingEmails().isEmpty();
    }

    public boolean hasAtLeastOneAcceptedEmail() {
        return !prefs().getStringSet(KEY_ACCEPTED, new LinkedHashSet<>()).isEmpty();
    }

    @NonNull
    public List<String> getPendingEmails() {
        // Copied into a list because the set from getStringSet must not be modified; order is
        // whatever the stored set yields.
        return new ArrayList<>(prefs().getStringSet(KEY_PENDING, new LinkedHashSet<>()));
    }

    public void addPendingEmail(@NonNull String email) {
        // A fresh set is written each time instead of editing the returned one. Adding an address
        // that is already pending leaves the set unchanged.
        Set<String> pending = new LinkedHashSet<>(getPendingEmails());
        pending.add(email);
        prefs().edit().putStringSet(KEY_PENDING, pending).apply();
    }

    /** The parent answered: the e-mail is no longer pending; kept if confirmed. */
    public void answered(@NonNull String email, boolean accepted) {
        Set<String> pending = new LinkedHashSet<>(getPendingEmails());
        // Removing an address that was never pending has no effect. With accepted false, the
        // address is only dropped from the pending set.
        pending.remove(email);
        // Pending and accepted changes share one editor, so they are applied together.
        SharedPreferences.Editor editor = prefs().edit().putStringSet(KEY_PENDING, pending);
        if (accepted) {
            Set<String> done = new LinkedHashSet<>(prefs().getStringSet(KEY_ACCEPTED, new LinkedHashSet<>()));
            done.add(email);
            editor.putStringSet(KEY_ACCEPTED, done);
        }
        editor.apply();
    }

    /**
     * Package-private; wipes the adult flag and both e-mail sets.
     */
    void clear() {
        prefs().edit().clear().apply();
    }
}
