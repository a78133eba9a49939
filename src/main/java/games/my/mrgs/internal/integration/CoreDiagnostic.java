package games.my.mrgs.internal.integration;

/**
 * The core's report: which services the modules turned on.
 */
public final class CoreDiagnostic extends DiagnosticInfo {
    private boolean billingEnabled;

    private CoreDiagnostic() {
    }

    public void billingEnabled() {
        billingEnabled = true;
    }

    @Override
    public String getIntegrationResult() {
        return "MRGService{\n\tbillingEnabled: " + billingEnabled + "\n}";
    }
}
