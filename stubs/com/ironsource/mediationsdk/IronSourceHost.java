/*
 * Stand-in for the IronSource mediation SDK (not served): the part that starts a custom network.
 * It makes the network's adapter by its class name, as the mediation does
 * ("com.ironsource.adapters.custom.<network in lower case>.<network>CustomAdapter"), hands it the
 * network's app settings from the mediation's dashboard, sets its debug flag, asks its
 * load-while-show state and calls init. The network's ad-format adapters (rewarded video,
 * interstitial) are not in the tree: the host asks the adapter for their adverts in their place,
 * through the same members.
 */
package com.ironsource.mediationsdk;

import android.content.Context;

import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class IronSourceHost {
    private final Context context;
    private final boolean debug;

    public IronSourceHost(Context context, boolean debug) {
        this.context = context;
        this.debug = debug;
    }

    /** The adapter of a custom network, made by its class name. */
    public BaseAdapter loadAdapter(String network) throws ReflectiveOperationException {
        String name = "com.ironsource.adapters.custom." + network.toLowerCase(Locale.ROOT) + "." + network + "CustomAdapter";
        return (BaseAdapter) Class.forName(name).getDeclaredConstructor().newInstance();
    }

    /**
     * Starts the network: its app settings (set where the adapter keeps them, its "appSettings"
     * property), the debug flag, then init with the network's configuration.
     */
    public LoadWhileShowSupportState start(BaseAdapter adapter, String network, JSONObject appSettings,
                                           Map<String, Object> configuration, NetworkInitializationListener listener)
            throws ReflectiveOperationException {
        for (Method m : adapter.getClass().getMethods()) {
            if (m.getName().startsWith("setAppSettings") && m.getParameterCount() == 1) {
                m.invoke(adapter, appSettings);
            }
        }
        adapter.setAdapterDebug(debug);
        LoadWhileShowSupportState state = adapter.getLoadWhileShowSupportedState(new NetworkSettings(network));
        adapter.init(new AdData(configuration), context, listener);
        return state;
    }

    /** What the network's rewarded-video adapter asks its network adapter for. */
    public Object rewardedAdvert(BaseAdapter adapter) throws ReflectiveOperationException {
        return adapter.getClass().getMethod("getRewardedVideoAdvert").invoke(adapter);
    }

    /** What the network's interstitial adapter asks its network adapter for, per instance. */
    public Object interstitialAdvert(BaseAdapter adapter, String instanceId) throws ReflectiveOperationException {
        return adapter.getClass().getMethod("getInterstitialAdvert", String.class).invoke(adapter, instanceId);
    }
}
