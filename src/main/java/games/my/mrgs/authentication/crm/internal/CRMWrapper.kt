/*
 * Keeps the CRM implementation in a volatile field, so a base set on one thread is seen by calls
 * made on another. Every call goes through base(), and when that returns null the ?. call skips
 * the forward, so a callback passed before setBase is never invoked. attachEmailSupport has no
 * override modifier and passes its providers and hooks through unchanged.
 */
package games.my.mrgs.authentication.crm.internal

import android.app.Activity
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSMyGamesAuthParams
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.crm.MRGSCRM
import games.my.mrgs.authentication.crm.MRGSCRMSubscription
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

/**
 * The one [MRGSCRM] that callers hold: forwards to the [CRM] that the SDK sets at its start, and
 * only logs before that.
 */
internal class CRMWrapper : MRGSCRM() {

    @Volatile
    private var base: CRM? = null

    /**
     * Can be called again; the last base set is the one that calls use.
     */
    fun setBase(base: CRM) {
        this.base = base
    }

    /**
     * The elvis branch logs a debug line on each call made while the base is missing, and still
     * yields null.
     */
    private fun base(): CRM? = base ?: null.also { MRGSLog.d("MRGSCRM wasn't initialized.") }

    fun attachEmailSupport(
        settings: MRGSMyGamesAuthParams,
        accessTokenProvider: () -> MRGSAccessToken?,
        currentUserProvider: () -> MRGSUser?,
        onSessionToken: (String) -> Unit,
        onStartSessionCheck: () -> Unit,
    ) {
        base()?.attachEmailSupport(settings, accessTokenProvider, currentUserProvider, onSessionToken, onStartSessionCheck)
    }

    override fun setOnSubscribedListener(callback: OnSubscribedListener?) {
        base()?.setOnSubscribedListener(callback)
    }

    override fun isSubscribed(callback: BiConsumer<List<MRGSCRMSubscription>, MRGSError>) {
        base()?.isSubscribed(callback)
    }

    override fun isSubscribed(userId: String?, callback: BiConsumer<List<MRGSCRMSubscription>, MRGSError>) {
        base()?.isSubscribed(userId, callback)
    }

    override fun subscribe(view: Activity, params: SubscribeParams) {
        base()?.subscribe(view, params)
    }

    override fun subscribe(view: Activity, params: SubscribeParams, callback: Consumer<MRGSError>?) {
        base()?.subscribe(view, params, callback)
    }

    override fun requestSubscriptionUrl(urlParams: SubscriptionUrlParams, callback: BiConsumer<String, MRGSError>) {
        base()?.requestSubscriptionUrl(urlParams, callback)
    }
}
