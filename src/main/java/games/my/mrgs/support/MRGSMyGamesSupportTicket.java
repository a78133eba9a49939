package games.my.mrgs.support;

/**
 * A support ticket, such as the one an account deletion request opens; its id cancels the request.
 */
public interface MRGSMyGamesSupportTicket {
    long getId();
}
