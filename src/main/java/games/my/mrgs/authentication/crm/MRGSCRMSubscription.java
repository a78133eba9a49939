package games.my.mrgs.authentication.crm;

/**
 * A user's CRM subscription through one network.
 */
public interface MRGSCRMSubscription {

    MRGSCRMNetwork getNetwork();

    /** When the user subscribed, in Unix seconds; zero or less while not subscribed. */
    long getSubscribedAt();
}
