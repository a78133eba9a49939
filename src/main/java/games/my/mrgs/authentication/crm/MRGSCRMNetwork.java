package games.my.mrgs.authentication.crm;

/**
 * The networks a user can subscribe to CRM news through.
 */
public enum MRGSCRMNetwork {
    TELEGRAM,
    MY_GAMES_EMAIL
}
