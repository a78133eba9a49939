package games.my.mrgs.authentication.crm.internal.api

import games.my.mrgs.authentication.crm.MRGSCRMSubscription

/**
 * The CRM requests to the SDK's server.
 */
internal interface CrmServerApi {

    /** The user's subscriptions, one per network the server knows of. */
    suspend fun getSubscriptions(userId: String, lang: String?, knownUserId: String?): List<MRGSCRMSubscription>

    /** A link that subscribes the user through the request's network. */
    suspend fun createSocialDeepLink(request: SocialDeepLinkRequest): SocialDeepLink
}

/**
 * A subscription link: [expiresAt] in Unix seconds (0 for none); [subscribed] when the user is
 * subscribed through the network already.
 */
internal class SocialDeepLink(val url: String, val expiresAt: Long, val subscribed: Boolean)
