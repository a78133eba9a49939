/*
 * Defines the public entry point for Google Play Games sign-in, saved games and game-event
 * recording, as an abstract type whose operations are all abstract methods. Callers get the single
 * shared object through getInstance, which lazily creates a GooglePlayGamesWrapper the first time
 * it is needed. Saved-game and listing calls report through callbacks that carry either a result
 * or an MRGSError. Event recording takes no callback.
 */
package games.my.mrgs.authentication.google.play;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSGames;
import games.my.mrgs.authentication.google.play.internal.GooglePlayGamesWrapper;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * Authentication in Google Play Games
 */
public abstract class MRGSGooglePlayGames implements MRGSAuthentication, MRGSGames
{
    @NonNull
    public static final String SOCIAL_ID = "google_play_games";

    /**
     * Volatile is needed for the double-checked locking in getInstance, so a thread that reads a
     * non-null reference also sees a fully constructed object.
     */
    @Nullable
    private static volatile MRGSGooglePlayGames instance = null;

    @NonNull
    public static MRGSGooglePlayGames getInstance()
    {
        // Reading the volatile field once into a local avoids a second volatile read on the common
        // path where the instance already exists.
        MRGSGooglePlayGames localInstance = instance;
        if(localInstance == null)
        {
            synchronized(MRGSGooglePlayGames.class)
            {
                // Re-read under the lock because another thread may have created the instance
                // between the first check and acquiring the monitor.
                localInstance = instance;
                if(localInstance == null)
                {
                    // The field is assigned once here and never reset, so every later call returns
                    // this same wrapper.
                    instance = localInstance = new GooglePlayGamesWrapper();
                }
            }
        }
        return localInstance;
    }

    /**
     * Protected so that only subclasses, such as the wrapper created in getInstance, can be built.
     */
    protected MRGSGooglePlayGames()
    {
    }

    public abstract void saveGame(@NonNull Activity activity, @NonNull MRGSGpgSnapshotMetadataChange metadataChange, @NonNull BiConsumer<Boolean, MRGSError> callback);

    public abstract void loadSavedGame(@NonNull Activity activity, @NonNull String fileName, @NonNull MRGSGpgResolutionPolicy resolutionPolicy, @NonNull BiConsumer<MRGSGpgSnapshot, MRGSError> callback);

    public abstract void loadAllSavedGames(@NonNull Activity activity, @NonNull BiConsumer<List<MRGSGpgSnapshotMetadata>, MRGSError> callback);

    /**
     * The overload without forceReload leaves the choice of reload behaviour to the
     * implementation.
     */
    public abstract void loadAllSavedGames(@NonNull Activity activity, boolean forceReload, @NonNull BiConsumer<List<MRGSGpgSnapshotMetadata>, MRGSError> callback);

    public abstract void showSavedGames(@NonNull Activity activity, @NonNull MRGSGpgShowSavedGamesParams params, @NonNull Consumer<MRGSGpgShowSavedGamesResult> callback);

    public abstract void recordGameEvent(@NonNull Activity activity, @Nullable PlayerGameEvent gameEvent);

    public abstract void recordGameEvents(@NonNull Activity activity, @Nullable List<PlayerGameEvent> gameEvents);
}
