package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Sends the account deletion requests to the SDK's server (the app's API on the host) through the
 * transfer manager.
 */
public final class MRGSSupportApiImpl implements MRGSSupportApi {

    private final String projectId;

    public MRGSSupportApiImpl(@NonNull String projectId, @NonNull MRGSHost host) {
        // the transfer manager sends to the host's API of the app that the SDK started with
        this.projectId = projectId;
    }

    @Override
    public void deleteProfile(@Nullable String userId, @NonNull String openUDID) {
        MRGSTransferManager.addToSendingBuffer(new Request(DeleteProfileHandler.ACTION_REMOTE)
                .post("projectId", projectId).post("userId", userId).post("openUDID", openUDID));
    }

    @Override
    public void cancelProfileDeletion(@NonNull String userId, long ticketId) {
        MRGSTransferManager.addToSendingBuffer(new Request(CancelProfileDeletionHandler.ACTION_REMOTE)
                .post("projectId", projectId).post("userId", userId).post("ticketId", ticketId));
    }

    private static final class Request extends MRGSRequest {
        Request(String action) {
            super(action);
        }

        Request post(String key, Object value) {
            if (value != null) {
                post.put(key, value);
            }
            return this;
        }
    }
}
