/* Stand-in for the Moloco SDK (not served): the mediators an adapter loads ads for. */
package com.moloco.sdk.adapter.mediation

enum class MediationType(val mediator: String) {
    CUSTOM_ADMOB("AdMob"),
}
