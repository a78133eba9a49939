/*
 * Value that pairs a CRM network with the time of subscription. CrmServerApiImpl builds one for
 * each entry of the server's answer whose network it recognises, and toString prints both fields.
 */
package games.my.mrgs.authentication.crm.internal;

import games.my.mrgs.authentication.crm.MRGSCRMNetwork;
import games.my.mrgs.authentication.crm.MRGSCRMSubscription;

public final class Subscription implements MRGSCRMSubscription {

    private final MRGSCRMNetwork network;
    private final long subscribedAt;

    public Subscription(MRGSCRMNetwork network, long subscribedAt) {
        this.network = network;
        this.subscribedAt = subscribedAt;
    }

    @Override
    public MRGSCRMNetwork getNetwork() {
        return network;
    }

    @Override
    public long getSubscribedAt() {
        return subscribedAt;
    }

    @Override
    public String toString() {
        return "MRGSCRMSubscription{network=" + network + ", subscribedAt=" + subscribedAt + '}';
    }
}
