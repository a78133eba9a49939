/*
 * Plugs the MRGS SDK into ironSource mediation as a custom network adapter. init() starts the MRGS
 * service once from app settings whose "mrgs" entry holds appId and appSecret joined by a colon,
 * and it reports the outcome to the initialization listener. Debug mode and appSettings must be
 * set on the adapter before init reads them. After that, advert objects come from the MRGS
 * factory: interstitials are cached one per instance id, while rewarded adverts are made new on
 * each call. Load-while-show support follows a flag in the latest MRGS remote config.
 */
package com.ironsource.adapters.custom.mrgs

import android.content.Context
import com.ironsource.mediationsdk.LoadWhileShowSupportState
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.advertising.MRGSAdvert
import games.my.mrgs.advertising.MRGSAdvertisingFactory
import games.my.mrgs.internal.config.MRGSRemoteConfig
import org.json.JSONException
import org.json.JSONObject

internal class MRGSCustomAdapter : BaseAdapter() {

    /**
     * Read only when init builds the service params, so calling setAdapterDebug after
     * initialization has no effect on the service.
     */
    private var isDebuggable: Boolean = false
    /**
     * Set from outside this class; init fails with code 1002 while it is null.
     */
    internal var appSettings: JSONObject? = null
    /**
     * Holds one advert per interstitial instance id, filled lazily by getInterstitialAdvert and
     * kept for the adapter's lifetime.
     */
    private val interstitialAdvert: MutableMap<String, MRGSAdvert> = mutableMapOf()

    // Adapter version
    override fun getAdapterVersion(): String {
        return "6.17.4"
    }

    // Network SDK version
    override fun getNetworkSDKVersion(): String {
        return "6.17.4"
    }

    @Throws(JSONException::class)
    override fun init(
        adData: AdData,
        context: Context,
        initializationListener: NetworkInitializationListener?
    ) {
        // Fast path that takes no lock when the service is already running.
        if (MRGService.getInstance().isInitialized) {
            initializationListener?.onInitSuccess()
            return
        }

        synchronized(this) {
            // Checked again under the lock, because another caller may have started the service
            // while this one waited; in that case success is reported at the end of the block.
            if (!MRGService.getInstance().isInitialized) {
                // The return inside run leaves init entirely, not just the lambda.
                val appSettings = this.appSettings ?: run {
                    initializationListener?.onInitFailed(1002, "applicationSettings is null.")
                    return
                }

                // The settings hold the app secret, so only their presence is logged
                IronLog.INTERNAL.verbose("MRGSCustomAdapter#init with appSettings")

                // getString throws JSONException when the "mrgs" key is missing, and that
                // exception leaves init uncaught, since the try below covers only SDK startup.
                val credentials = appSettings.getString("mrgs")
                if (credentials.isNullOrEmpty()) {
                    initializationListener?.onInitFailed(1002, "credentials is empty.")
                    return
                }

                // An index of -1 (no colon) and an index of 0 (leading colon, which would leave
                // appId empty) are both rejected here.
                val credentialSplitIndex = credentials.indexOf(":")
                if (credentialSplitIndex <= 0) {
                    initializationListener?.onInitFailed(1002, "credential doesn't have \":\"")
                    return
                }

                // Splits at the first colon: "a:b:c" gives appId "a" and appSecret "b:c", while
                // "a:" gives an empty secret, which is rejected below.
                val appId = credentials.substring(0, credentialSplitIndex)
                val appSecret = credentials.substring(credentialSplitIndex + 1)
                if (appId.isEmpty() || appSecret.isEmpty()) {
                    initializationListener?.onInitFailed(
                        1002,
                        "credential doesn't have appId or appSecret."
                    )
                    return
                }

                // Any exception from service startup becomes failure code 1000, carrying the
                // exception text.
                try {
                    val params = MRGServiceParams.init(appId, appSecret, tryGuessPlatform(context))
                    params.setDebuggable(isDebuggable)
                    MRGService.service(context, params)
                    initializationListener?.onInitSuccess()
                } catch (e: Exception) {
                    val message = "Couldn't initialize MRGS SDK: $e"
                    initializationListener?.onInitFailed(1000, message)
                }
                // Ends only the synchronized block, skipping the success call that is meant for
                // the already-initialized case.
                return@synchronized
            }
            initializationListener?.onInitSuccess()
        }
    }

    /**
     * Picks the platform from the package that installed the app; an unknown or null installer
     * maps to ANDROID.
     */
    private fun tryGuessPlatform(context: Context): MRGSPlatform {
        val packageName = context.packageName
        val installer =
            context.packageManager.getInstallerPackageName(packageName)
        return when (installer) {
            "com.sec.android.app.samsungapps" -> MRGSPlatform.SAMSUNG
            "com.huawei.appmarket" -> MRGSPlatform.HUAWEI
            "com.amazon.venezia" -> MRGSPlatform.AMAZON
            else -> MRGSPlatform.ANDROID
        }
    }

    /**
     * Creates a new advert on every call, unlike interstitials; factory exceptions are logged and
     * turned into null.
     */
    fun getRewardedVideoAdvert(): MRGSAdvert? {
        return try {
           MRGSAdvertisingFactory.createMRGSAdvertising(true)
        } catch (e: Exception) {
            MRGSLog.error("MRGSCustomAdapter#getRewardedVideoAdvert failed: $e")
            null
        }
    }

    /**
     * Returns the cached advert for instanceId, creating it on the first request under a lock with
     * a second check inside; if the factory throws, the error is logged, null is returned and
     * nothing is cached.
     */
    fun getInterstitialAdvert(instanceId: String): MRGSAdvert? {
        return try {
            if (!interstitialAdvert.containsKey(instanceId)) {
                synchronized(interstitialAdvert) {
                    if (!interstitialAdvert.containsKey(instanceId)) {
                        val advert = MRGSAdvertisingFactory.createMRGSAdvertising(true)
                        interstitialAdvert[instanceId] = advert
                    }
                }
            }
            interstitialAdvert[instanceId]
        } catch (e: Exception) {
            MRGSLog.error("MRGSCustomAdapter#getInterstitialAdvert failed: $e")
            null
        }
    }

    override fun setAdapterDebug(isDebuggable: Boolean) {
        this.isDebuggable = isDebuggable
    }

    /**
     * This method returns the @{[LoadWhileShowSupportState]} which each network adapter support.
     */
    override fun getLoadWhileShowSupportedState(ns: NetworkSettings): LoadWhileShowSupportState {
        // The NetworkSettings argument is not used; a missing config, a missing adapter config or
        // an unset flag all give NONE.
        val lastConfig = MRGSRemoteConfig.getInstance().latestConfig
        val adapterConfig = lastConfig?.ironSourceAdapterConfig
        return if (adapterConfig?.isLoadWhileShow == true) {
            LoadWhileShowSupportState.LOAD_WHILE_SHOW_BY_NETWORK
        } else {
            LoadWhileShowSupportState.NONE
        }
    }
}
