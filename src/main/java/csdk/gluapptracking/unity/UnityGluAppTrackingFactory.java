/*
 * Lets Unity code create app tracking with one call, using Unity's current activity as the context
 * and forwarding the JSON config to GluAppTrackingFactory.
 */
package csdk.gluapptracking.unity;

import com.unity3d.player.UnityPlayer;

import csdk.gluapptracking.GluAppTrackingFactory;
import csdk.gluapptracking.IGluAppTracking;

public class UnityGluAppTrackingFactory {

    public UnityGluAppTrackingFactory() {
    }

    public IGluAppTracking createAppTracking(String gluAppTrackingConfigJson) {
        return new GluAppTrackingFactory(UnityPlayer.currentActivity)
                .createAppTracking(gluAppTrackingConfigJson);
    }
}
