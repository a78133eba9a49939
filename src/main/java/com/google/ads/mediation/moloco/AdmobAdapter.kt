/*
 * Connects Google Mobile Ads mediation requests for banner, native, interstitial and rewarded ads
 * to the Moloco SDK. Each framework entry point forwards to an overload that also accepts an
 * optional bid response. That overload starts SDK initialization if it has not happened yet and
 * resolves an ad unit id. It then asks Moloco to create the ad object asynchronously and hands
 * that object to a format-specific adapter, which reports back through the AdMob callback.
 * Failures before that hand-off are reported to the callback with the invalid-server-parameters
 * error defined in the companion.
 */
package com.google.ads.mediation.moloco

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.adapter.admob.Version
import com.moloco.sdk.adapter.mediation.MediationType
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.MediationInfo
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoInitializationListener
import com.moloco.sdk.publisher.init.MolocoInitParams

class AdmobAdapter : Adapter() {

    /**
     * Built once per AdmobAdapter instance and reused for every interstitial request. Banner and
     * native adapters, by contrast, are constructed fresh inside each load call. It receives the
     * companion's shared logger, display manager name and the SDK_VERSION value read at
     * construction time.
     */
    internal val admobInterstitialAdAdapter = AdmobInterstitialAdAdapter(
        logger,
        null,
        DISPLAY_MANAGER,
        SDK_VERSION
    )
    /**
     * Same sharing as the interstitial field: one rewarded adapter per AdmobAdapter instance,
     * handling every rewarded load made through it.
     */
    internal val admobRewardedAdAdapter = AdmobRewardedAdAdapter(
        logger,
        null,
        DISPLAY_MANAGER,
        SDK_VERSION
    )

    /**
     * The framework call carries no bid response, so null is forwarded. The overload takes the
     * general MediationAdConfiguration so other code can supply one.
     */
    override fun loadBannerAd(adConfiguration: MediationBannerAdConfiguration, callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>) {
        loadBannerAd(adConfiguration, callback, null)
    }

    /**
     * All four load overloads follow the same order: optional lazy init, log the server
     * parameters, resolve the ad unit id, create the Moloco ad asynchronously, then delegate
     * loading to a per-format adapter.
     */
    internal fun loadBannerAd(adConfiguration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>, bidResponse: String? = null) {
        val adFormatType = AdFormatType.BANNER
        val serverParameters = adConfiguration.serverParameters
        val context = adConfiguration.context
        // Initialization here is fire-and-forget because no completion callback is passed, so the
        // load continues immediately without waiting for it. If the "parameter" key is missing or
        // empty, nothing is attempted at all.
        if (!Moloco.isInitialized()) {
            tryInitializeMolocoSdk(context, serverParameters)
        }
        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Server params: $serverParameters")

        // For test requests this ignores the server parameters and always yields the fixed test
        // placement.
        val adUnitId = parseAdUnitId(serverParameters, adConfiguration.isTestRequest)
        if (adUnitId == null) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Ad load failure. Reason: Ad Unit id is null")
            // A missing or empty "label" ends the request here with error code 102. No Moloco
            // object is created in that case.
            callback.onFailure(adErrorInvalidServerParameters)
            return
        }
        // The ad object is delivered through a lambda. A null result is reported with the same
        // error 102 as a missing ad unit id, so the two cases share one error code on the AdMob
        // side.
        Moloco.createBanner(adUnitId) callback@{ banner ->
            if (banner == null) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Cannot create Banner object")
                callback.onFailure(adErrorInvalidServerParameters)
                return@callback
            }
            // loadAndShow takes ownership of the banner and the AdMob callback from here on. This
            // lambda reports nothing further itself.
            AdmobBannerAdAdapter(logger, null, DISPLAY_MANAGER, SDK_VERSION).loadAndShow(
                banner,
                adUnitId,
                context,
                callback,
                bidResponse
            )
        }
    }


    override fun loadNativeAd(
        adConfiguration: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
    ) {
        loadNativeAd(adConfiguration, callback, null)
    }

    /**
     * Public overload with the same steps as the banner path. Native requests always use the
     * NATIVE_MEDIUM_IMAGE format type, both for log prefixes and as the format passed to the
     * native adapter.
     */
    fun loadNativeAd(
        adConfiguration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>,
        bidResponse: String? = null
    ) {
        val adFormatType = AdFormatType.NATIVE_MEDIUM_IMAGE
        val serverParameters = adConfiguration.serverParameters
        val context = adConfiguration.context
        if (!Moloco.isInitialized()) {
            tryInitializeMolocoSdk(context, serverParameters)
        }
        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Server params: $serverParameters")

        val adUnitId = parseAdUnitId(serverParameters, adConfiguration.isTestRequest)
        if (adUnitId == null) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Ad load failure. Reason: Ad unit id is null")
            callback.onFailure(adErrorInvalidServerParameters)
            return
        }
        // Same null-object contract as createBanner: a null ad is reported to AdMob as error 102.
        Moloco.createNativeAd(adUnitId) callback@{ adForMediation ->
            if (adForMediation == null) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Cannot create Native Ad object")
                callback.onFailure(adErrorInvalidServerParameters)
                return@callback
            }
            // Unlike the banner path, the format type is passed along explicitly to the native
            // adapter's load.
            AdmobNativeAdAdapter(logger, null, DISPLAY_MANAGER, SDK_VERSION).load(
                adForMediation,
                adFormatType,
                adUnitId,
                context,
                callback,
                bidResponse
            )
        }
    }

    override fun loadInterstitialAd(adConfiguration: MediationInterstitialAdConfiguration, callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>) {
        loadInterstitialAd(adConfiguration, callback, null)
    }

    /**
     * Interstitial counterpart of the banner overload, differing only in the Moloco factory used
     * and the adapter it delegates to.
     */
    fun loadInterstitialAd(adConfiguration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>, bidResponse: String? = null) {
        val adFormatType = AdFormatType.INTERSTITIAL
        val serverParameters = adConfiguration.serverParameters
        val context = adConfiguration.context
        if (!Moloco.isInitialized()) {
            tryInitializeMolocoSdk(context, serverParameters)
        }
        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Server params: $serverParameters")

        val adUnitId = parseAdUnitId(serverParameters, adConfiguration.isTestRequest)
        if (adUnitId == null) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Ad load failure. Reason: Ad Unit id is null")
            callback.onFailure(adErrorInvalidServerParameters)
            return
        }
        Moloco.createInterstitial(adUnitId) callback@{ interstitialAd ->
            if (interstitialAd == null) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Cannot create Interstitial object")
                callback.onFailure(adErrorInvalidServerParameters)
                return@callback
            }
            // Delegates to the shared instance field rather than a new adapter, so every
            // interstitial load on this AdmobAdapter goes through one object.
            admobInterstitialAdAdapter.loadAd(
                interstitialAd,
                adUnitId,
                context,
                callback,
                bidResponse
            )
        }
    }

    override fun loadRewardedAd(adConfiguration: MediationRewardedAdConfiguration, callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>) {
        loadRewardedAd(adConfiguration, callback, null)
    }

    /**
     * Rewarded counterpart of the banner overload.
     */
    fun loadRewardedAd(adConfiguration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>, bidResponse: String? = null) {
        val adFormatType = AdFormatType.REWARDED
        val serverParameters = adConfiguration.serverParameters
        val context = adConfiguration.context
        if (!Moloco.isInitialized()) {
            tryInitializeMolocoSdk(context, serverParameters)
        }
        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Server params: $serverParameters")

        val adUnitId = parseAdUnitId(serverParameters, adConfiguration.isTestRequest)
        if (adUnitId == null) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Ad load failure. Reason: ad unit id is null")
            callback.onFailure(adErrorInvalidServerParameters)
            return
        }
        // Rewarded requests are served by Moloco's rewarded interstitial object type.
        Moloco.createRewardedInterstitial(adUnitId) callback@{rewardedInterstitialAd ->
            if (rewardedInterstitialAd == null) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Cannot create Rewarded object")
                callback.onFailure(adErrorInvalidServerParameters)
                return@callback
            }
            // As with interstitials, delegation goes to the single rewarded adapter held in the
            // field.
            admobRewardedAdAdapter.load(
                rewardedInterstitialAd,
                adUnitId,
                context,
                callback,
                bidResponse
            )
        }
    }

    /**
     * SDK_VERSION is a var and is read on every call, so a reassignment shows up here. The
     * adapters created in the fields above keep the value they were given at construction.
     */
    override fun getSDKVersionInfo(): VersionInfo {
        return toVersionInfo(SDK_VERSION)
    }

    override fun getVersionInfo(): VersionInfo {
        return toVersionInfo(ADAPTER_VERSION)
    }

    /**
     * Reports the outcome through initializationCompleteCallback. This is the only path that does
     * so, since the lazy initialization inside the load methods passes no callback.
     */
    override fun initialize(context: Context, initializationCompleteCallback: InitializationCompleteCallback, mediationConfigurations: MutableList<MediationConfiguration>) {
        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Initialization start")
        // Uses the first configuration whose "parameter" value is non-empty. An empty list yields
        // null and takes the failure branch below.
        val appKey = parseAppKey(mediationConfigurations)
        if (appKey != null) {
            initializeMolocoSdk(context, appKey, initializationCompleteCallback)
        } else {
            val errorMessage = "Initialization failed as there was no `appKey` sent in the `parameter`"
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Initialization failed. $errorMessage")
            // Fails synchronously with no call into the Moloco SDK.
            initializationCompleteCallback.onInitializationFailed(errorMessage)
        }
    }

    /**
     * Holds state shared by every adapter instance: the error objects, the logger, the version
     * strings and the parsing helpers.
     */
    companion object {
        const val SDK_ERROR_DOMAIN = "com.moloco.sdk"
        /**
         * All three errors share SDK_ERROR_DOMAIN and differ only by code: 101, 102 and 103.
         */
        val adErrorSDKNotInitialized = AdError(101, "Sdk was not initialized", SDK_ERROR_DOMAIN)
        val adErrorInvalidServerParameters = AdError(102, "Missing or invalid server parameters.", SDK_ERROR_DOMAIN)
        val adErrorNoFill = AdError(103, "No fill", SDK_ERROR_DOMAIN)
        const val TAG = "AdmobAdapter"
        private val logger = AdapterLogger(TAG, false)
        /**
         * Mutable so it can be reassigned at runtime. It initially takes the value from the SDK's
         * Version object.
         */
        var SDK_VERSION = Version.admobSdkVersion
        /**
         * Parsed by toVersionInfo into VersionInfo(3, 1, 0), because the fourth component 0 adds 0
         * to a patch of 0.
         */
        var ADAPTER_VERSION = "3.1.0.0"
        private const val DISPLAY_MANAGER = "MOLOCO_SDK_ADMOB"

        /**
         * Treats a missing key and an empty string alike, so callers only need a null check.
         */
        private fun parseAppKey(serverParameters: Bundle): String? {
            val appKey = serverParameters.getString("parameter")
            if (appKey.isNullOrEmpty()) {
                return null
            }
            return appKey
        }

        /**
         * Configurations are scanned in list order, and the first non-empty key wins.
         */
        private fun parseAppKey(mediationConfigurations: List<MediationConfiguration>): String? {
            for (config in mediationConfigurations) {
                val serverParameters = config.serverParameters
                val appKey = parseAppKey(serverParameters)
                if (appKey != null) {
                    return appKey
                }
            }
            return null
        }

        /**
         * The check order matters: a test request returns the placement before "label" is read, so
         * test mode works even when "label" is absent.
         */
        private fun parseAdUnitId(serverParameters: Bundle, isTestRequest: Boolean): String? {
            if (isTestRequest) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Admob is running in test mode, moloco_test_placement will be used")
                return "moloco_test_placement"
            }
            val adUnitId = serverParameters.getString("label")
            if (adUnitId.isNullOrEmpty()) {
                return null
            }
            return adUnitId
        }
    }

    /**
     * The callback defaults to null for the lazy path. There, the status mapping below invokes
     * nothing through the null-safe calls.
     */
    private fun initializeMolocoSdk(
        context: Context,
        appKey: String,
        initializationCompleteCallback: InitializationCompleteCallback? = null,
    ) {
        // Translates Moloco's two initialization states into the matching AdMob callback method.
        // The failure case always carries the fixed message "Initialization failed".
        val listener = { initializationStatus: InitializationStatus ->
            when (initializationStatus) {
                InitializationStatus.InitializationSuccess -> initializationCompleteCallback?.onInitializationSucceeded()
                InitializationStatus.InitializationFailed -> initializationCompleteCallback?.onInitializationFailed("Initialization failed")
            }
        }
        // Identifies this integration to Moloco through the CUSTOM_ADMOB mediator name.
        val initParams = MolocoInitParams(
            context = context,
            appKey = appKey,
            mediationInfo = MediationInfo(
                mediatorName = MediationType.CUSTOM_ADMOB.mediator
            ),
        )
        Moloco.initialize(initParams, MolocoInitializationListener(listener))
    }

    /**
     * Silently skips initialization when no app key is present in the request's server parameters.
     */
    private fun tryInitializeMolocoSdk(context: Context, serverParameters: Bundle) {
        val appKey = parseAppKey(serverParameters) ?: return
        initializeMolocoSdk(context, appKey)
    }

    private fun toVersionInfo(versionString: String): VersionInfo {
        // Everything from the first hyphen onward is dropped before splitting. For example,
        // "2.0.1-rc1" becomes "2.0.1".
        val convertedVersion = if (versionString.contains("-")) versionString.substring(0, versionString.indexOf("-")) else versionString
        val split = convertedVersion.split(".")
        // Fewer than three components raise an index error, and a non-numeric part raises a
        // NumberFormatException. Both are caught here.
        return try {
            VersionInfo(
                split[0].toInt(),
                split[1].toInt(),
                // An optional fourth component is folded into the patch number
                if (split.getOrNull(3) != null) {
                    split[2].toInt() * 100 + split[3].toInt()
                } else {
                    split[2].toInt()
                },
            )
        } catch (ex: Exception) {
            // Any parse failure yields 0.0.0 instead of throwing to the mediation framework.
            VersionInfo(0, 0, 0)
        }
    }
}
