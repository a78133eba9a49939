package com.google.ads.mediation.moloco

/**
 * The outcome of the Moloco SDK's initialization, as the adapter forwards it to AdMob.
 */
sealed class InitializationStatus {
    object InitializationSuccess : InitializationStatus()
    object InitializationFailed : InitializationStatus()
}
