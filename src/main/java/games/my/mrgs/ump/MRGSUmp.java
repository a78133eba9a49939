package games.my.mrgs.ump;

import games.my.mrgs.ump.internal.UmpComponent;

/**
 * The user's consent for ads (Google's User Messaging Platform), as the SDK follows it.
 */
public abstract class MRGSUmp {

    private static volatile MRGSUmp instance;

    public static MRGSUmp getInstance() {
        MRGSUmp local = instance;
        if (local == null) {
            synchronized (MRGSUmp.class) {
                local = instance;
                if (local == null) {
                    instance = local = new UmpComponent();
                }
            }
        }
        return local;
    }
}
