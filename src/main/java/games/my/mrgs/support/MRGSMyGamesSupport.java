/*
 * Declares the public support API: showing the support widget with an optional config and error
 * callback, a custom user id, a notification listener, a ticket check, and submitting or
 * cancelling an account deletion request. Results come back through Consumer or BiConsumer
 * callbacks whose MRGSError carries one of the numeric codes declared here. getInstance lazily
 * creates one shared MyGamesSupportWrapper, and every caller gets that same object. Credential
 * pairs a social network with a token; it can cross process boundaries as a Parcelable and be
 * turned into request parameters as an MRGSMap.
 */
package games.my.mrgs.support;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.support.internal.MyGamesSupportWrapper;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

public abstract class MRGSMyGamesSupport {

    /**
     * Volatile so that a thread seeing a non-null value in getInstance's unlocked first check also
     * sees a fully constructed object.
     */
    private static volatile MRGSMyGamesSupport instance;

    // @formatter:off
    public static final int ERROR_USER_NOT_SET = 1010; // missing userId
    public static final int ERROR_PROJECT_ID_INVALID = 1011; // invalid project id

    /**
     * The 102x codes describe failed requests; DeleteProfileHandler reports UNKNOWN_ERROR for
     * server-reported and parse failures and NETWORK_ERROR for transport failures.
     */
    public static final int UNKNOWN_ERROR = 1020; // unspecified error
    public static final int INVALID_PARAMS = 1021; // invalid params in request
    public static final int NETWORK_ERROR = 1022; // request failed
    public static final int TICKET_NOT_FOUND = 1023; // ticket for request id was not found
    // @formatter:on

    public abstract void show(@NonNull Activity activity);

    public abstract void show(@NonNull Activity activity, MRGSMyGamesSupportWidgetConfig config);

    public abstract void show(@NonNull Activity activity, Consumer<MRGSError> callback);

    public abstract void show(@NonNull Activity activity, MRGSMyGamesSupportWidgetConfig config, Consumer<MRGSError> callback);

    public abstract void setCustomUserId(String userId);
    public abstract String getCustomUserId();

    public abstract void setSupportNotificationListener(MRGSMyGamesSupportNotificationListener listener);

    public abstract void checkTickets( @NonNull BiConsumer<Integer, MRGSError> callback);

    /**
     * Submits a request to delete a user account.
     *
     * @see #cancelAccountDeletionRequest(long, Consumer)
     */
    public abstract void requestAccountDeletion(@NonNull BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback);

    /**
     * Cancels the already submitted account deletion request.
     *
     * @see #requestAccountDeletion(BiConsumer)
     */
    public abstract void cancelAccountDeletionRequest(long ticketId, @NonNull Consumer<MRGSError> callback);

    public enum WidgetTheme {

        LIGHT("light-default"),
        DARK("dark-default"),
        DARK_ORANGE("dark-orange"),
        SYSTEM("");

        public final String themeName;

        WidgetTheme(String themeName) {
            this.themeName = themeName;
        }
    }

    /**
     * The parcel layout is the network ordinal followed by the token, so the Parcel constructor
     * must read fields in the same order that writeToParcel writes them.
     */
    public static final class Credential implements Parcelable {

        private static final String J_NETWORK = "network";
        private static final String J_TOKEN = "token";

        public final SocialNetwork socialNetwork;
        public final String token;

        Credential(Parcel p) {
            // The ordinal indexes values(), so reordering or inserting SocialNetwork constants
            // changes how existing parcels decode, and an out-of-range int throws
            // ArrayIndexOutOfBoundsException.
            this.socialNetwork = SocialNetwork.values()[p.readInt()];
            this.token = p.readString();
        }

        public Credential(@NonNull SocialNetwork socialNetwork, @NonNull String token) {
            this.socialNetwork = socialNetwork;
            this.token = token;
        }

        @NonNull
        public MRGSMap toMRGSMap() {
            MRGSMap params = new MRGSMap();
            // The short name is sent, not the enum name; FACEBOOK with token "t" gives {"network":
            // "fb", "token": "t"}.
            params.put(J_NETWORK, socialNetwork.shortName);
            params.put(J_TOKEN, token);
            return params;
        }

        public enum SocialNetwork {

            FACEBOOK("fb"),
            MY_GAMES("mygames");

            final String shortName;

            SocialNetwork(String shortName) {
                this.shortName = shortName;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Credential that = (Credential) o;

            // Enum constants are singletons, so identity comparison is enough here; the token is
            // compared by value and must be non-null.
            if (socialNetwork != that.socialNetwork) return false;
            return token.equals(that.token);
        }

        @Override
        public int hashCode() {
            // Combines the same two fields equals compares, keeping equal credentials at equal
            // hash codes.
            int result = socialNetwork.hashCode();
            result = 31 * result + token.hashCode();
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel p, int flags) {
            p.writeInt(socialNetwork.ordinal());
            p.writeString(token);
        }

        // @formatter:off
        public static final Creator<Credential> CREATOR = new Creator<Credential>() {
            @Override public Credential createFromParcel(Parcel source) { return new Credential(source); }
            @Override public Credential[] newArray(int size) { return new Credential[size]; }
        };
        // @formatter:on
    }

    // <editor-fold desc="internal">

    public static MRGSMyGamesSupport getInstance() {
        // Reading the volatile field once into a local saves a second volatile read on the common
        // path where the instance already exists.
        MRGSMyGamesSupport result = instance;
        if (result == null) {
            synchronized (MRGSMyGamesSupport.class) {
                // Re-check under the lock, because another thread may have created the instance
                // between the first check and acquiring the lock; without it, two wrappers could
                // be created.
                result = instance;
                if (result == null) {
                    instance = result = new MyGamesSupportWrapper();
                }
            }
        }
        return result;
    }

    // </editor-fold>
}
