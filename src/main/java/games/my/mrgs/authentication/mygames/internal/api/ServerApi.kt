package games.my.mrgs.authentication.mygames.internal.api

import games.my.mrgs.authentication.MRGSCredentials

/**
 * The MyGames requests to the SDK's server.
 */
internal interface ServerApi {

    /**
     * Whether a MyGames account signed in with the session token (given on the e-mail subscription
     * page): its credentials, or null while none has.
     */
    suspend fun checkSessionToken(authHost: String, sessionToken: String): MRGSCredentials?
}
