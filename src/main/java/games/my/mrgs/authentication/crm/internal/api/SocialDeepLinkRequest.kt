package games.my.mrgs.authentication.crm.internal.api

import games.my.mrgs.authentication.crm.MRGSCRMNetwork

/**
 * What the server needs to make a subscription link; only the network and the user are always set.
 */
internal data class SocialDeepLinkRequest(
    val network: MRGSCRMNetwork,
    val userId: String,
    val lang: String?,
    val email: String? = null,
    val accessToken: String? = null,
    val country: String? = null,
    val language: String? = null,
    val platform: String? = null,
    val sessionToken: String? = null,
    val host: String? = null,
    val knownUserId: String? = null,
)
