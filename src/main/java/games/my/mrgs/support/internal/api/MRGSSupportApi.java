package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The support's requests to the SDK's server; the answers go to the transfer handlers
 * (DeleteProfileHandler, CancelProfileDeletionHandler).
 */
public interface MRGSSupportApi {
    void deleteProfile(@Nullable String userId, @NonNull String openUDID);

    void cancelProfileDeletion(@NonNull String userId, long ticketId);
}
