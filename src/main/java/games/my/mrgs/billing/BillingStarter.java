package games.my.mrgs.billing;

/** A backend that connects to its store when the module starts it. */
interface BillingStarter {
    void startConnection();
}
