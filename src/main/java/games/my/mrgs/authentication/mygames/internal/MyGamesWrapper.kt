/*
 * Forwards every MRGSMyGames call to a replaceable delegate held in base, so callers keep one
 * instance while the working implementation is installed later through setBase. Overridden members
 * pass their arguments and callbacks straight through. The extra members that MRGSMyGames lacks
 * reach the delegate only when it is a MyGamesImpl; otherwise they fall back to an empty host, a
 * null token or user, or no action. Because base is read on each call, anything sent to the
 * delegate before setBase is not passed on to the new one.
 */
package games.my.mrgs.authentication.mygames.internal

import android.app.Activity
import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSAuthentication
import games.my.mrgs.authentication.MRGSAvatarCallback
import games.my.mrgs.authentication.MRGSLoginCallback
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

internal class MyGamesWrapper : MRGSMyGames() {

    // Starts as a fake and is replaced through setBase.
    private var base: MRGSMyGames = MyGamesFake()

    /**
     * Replaces the delegate for all later calls. Listeners and settings such as
     * setOnSubscriptionListener or setHideBrandOccurrences are not copied from the old delegate,
     * so anything set earlier must be set again after the swap.
     */
    fun setBase(base: MRGSMyGames) {
        this.base = base
    }

    /**
     * Empty string whenever the delegate is not a MyGamesImpl.
     */
    val host: String
        get() = with(base) { if (this is MyGamesImpl) this.host else "" }

    /**
     * Ignored unless the delegate is a MyGamesImpl. The flag is not stored here, so it does not
     * carry over to a delegate installed later.
     */
    fun setLocalisationEnabled(isEnabled: Boolean) {
        (base as? MyGamesImpl)?.setLocalisationEnabled(isEnabled)
    }

    override fun setOnSubscriptionListener(listener: MRGSMyGames.OnSubscriptionListener?) {
        base.setOnSubscriptionListener(listener)
    }

    override fun getSocialId(): String = base.socialId

    @Deprecated("Deprecated in Java")
    override fun login(callback: MRGSLoginCallback) {
        base.login(callback)
    }

    @Deprecated("Deprecated in Java")
    override fun login(scopes: MutableList<String>?, callback: MRGSLoginCallback) {
        base.login(scopes, callback)
    }

    override fun login(activity: Activity, callback: MRGSLoginCallback) {
        base.login(activity, callback)
    }

    override fun login(
        activity: Activity,
        scopes: MutableList<String>?,
        callback: MRGSLoginCallback
    ) {
        base.login(activity, scopes, callback)
    }

    override fun logout() {
        base.logout()
    }

    override fun isLoggedIn(): Boolean = base.isLoggedIn()

    override fun isLoggedIn(callback: BiConsumer<Boolean, MRGSError>) {
        base.isLoggedIn(callback)
    }

    /**
     * Synchronous counterparts of the callback-based getters below, available only from a
     * MyGamesImpl delegate. Null means either that there is no token or user, or that the delegate
     * is another type, and callers cannot tell these apart.
     */
    val accessToken: MRGSAccessToken? get() = (base as? MyGamesImpl)?.accessToken

    val currentUser: MRGSUser? get() = (base as? MyGamesImpl)?.currentUser

    override fun getAccessToken(callback: BiConsumer<MRGSAccessToken?, MRGSError?>) {
        base.getAccessToken(callback)
    }

    override fun getCurrentUser(callback: MRGSAuthentication.UserCallback) {
        base.getCurrentUser(callback)
    }

    override fun getUserAvatar(
        info: MRGSUser,
        callback: MRGSAvatarCallback
    ) {
        base.getUserAvatar(info, callback)
    }

    override fun getUserAvatar(
        info: MRGSUser,
        width: Int,
        height: Int,
        callback: MRGSAvatarCallback
    ) {
        base.getUserAvatar(info, width, height, callback)
    }

    override fun setOnExternalLogoutListener(listener: MRGSAuthentication.OnExternalLogoutListener?) {
        base.setOnExternalLogoutListener(listener)
    }

    /**
     * These settings live in the delegate, not in this wrapper, so the matching getters report
     * whatever the current delegate holds.
     */
    override fun setHideBrandOccurrences(shouldHide: Boolean) {
        base.setHideBrandOccurrences(shouldHide)
    }

    override fun shouldHideBrandOccurrences(): Boolean = base.shouldHideBrandOccurrences()

    override fun setPrimaryNetwork(social: String?) {
        base.setPrimaryNetwork(social)
    }

    override fun setExcludedNetworks(socials: MutableList<String>?) {
        base.setExcludedNetworks(socials)
    }

    override fun setIgnoreCachedSession(ignore: Boolean) {
        base.setIgnoreCachedSession(ignore)
    }

    override fun shouldIgnoreCachedSession(): Boolean = base.shouldIgnoreCachedSession()

    @Deprecated("Deprecated in Java")
    override fun subscribe(activity: Activity) {
        base.subscribe(activity)
    }

    @Deprecated("Deprecated in Java")
    override fun subscribe(activity: Activity, callback: Consumer<MRGSError>?) {
        base.subscribe(activity, callback)
    }

    @Deprecated("Deprecated in Java")
    override fun subscribe(activity: Activity, email: String?) {
        base.subscribe(activity, email)
    }

    @Deprecated("Deprecated in Java")
    override fun subscribe(activity: Activity, email: String?, callback: Consumer<MRGSError>?) {
        base.subscribe(activity, email, callback)
    }

    @Deprecated("Deprecated in Java")
    override fun isSubscribed(callback: BiConsumer<Boolean, MRGSError>) {
        base.isSubscribed(callback)
    }

    override fun openHub() {
        base.openHub()
    }

    override fun openHub(page: MRGSMyGamesHubPage?) {
        base.openHub(page)
    }

    override fun openHub(page: MRGSMyGamesHubPage?, placement: String?) {
        base.openHub(page, placement)
    }

    /**
     * Does nothing unless the delegate is a MyGamesImpl, so it reaches the start-up logic only
     * after setBase has installed one.
     */
    fun onAppStart() {
        (base as? MyGamesImpl)?.onAppStart()
    }
}
