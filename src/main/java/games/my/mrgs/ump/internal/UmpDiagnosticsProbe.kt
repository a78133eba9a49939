/*
 * Reports the last consent code for the integration check without creating the consent state.
 */
package games.my.mrgs.ump.internal

import games.my.mrgs.internal.integration.DiagnosticInfo
import games.my.mrgs.ump.MRGSUmp

/** The UMP module's report for the integration check. */
class UmpDiagnosticsProbe private constructor() : DiagnosticInfo() {
    override fun getIntegrationResult(): String {
        val state = (MRGSUmp.getInstance() as UmpComponent).consentState
        // If the lazy state was never used, CODE_UNKNOWN is reported instead of forcing its
        // creation.
        val code = if (state.isInitialized()) state.value.lastCode else UmpConsentState.CODE_UNKNOWN
        return "MRGSUmp{\n\tisEnabled: true\n\tconsentCode: $code\n}"
    }
}
