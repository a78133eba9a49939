package games.my.mrgs.support.internal.api;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;

/**
 * Hears the server's answers to the account deletion requests: a ticket or an error.
 */
public interface SupportApiResultListener {
    void onRequestAccountDeletion(@Nullable MRGSMyGamesSupportTicket ticket, @Nullable MRGSError error);

    void onCancelAccountDeletion(long ticketId, @Nullable MRGSError error);
}
