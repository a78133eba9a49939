/*
 * Stand-in for the IronSource mediation SDK (not served): the base of a custom network adapter,
 * which the mediation makes by class name (see IronSourceHost) and starts with init.
 */
package com.ironsource.mediationsdk.adunit.adapter;

import android.content.Context;

import com.ironsource.mediationsdk.LoadWhileShowSupportState;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

public abstract class BaseAdapter {
    public abstract void init(AdData adData, Context context, NetworkInitializationListener listener);

    public abstract String getAdapterVersion();

    public abstract String getNetworkSDKVersion();

    public void setAdapterDebug(Boolean isDebug) {
    }

    public LoadWhileShowSupportState getLoadWhileShowSupportedState(NetworkSettings networkSettings) {
        return LoadWhileShowSupportState.NONE;
    }
}
