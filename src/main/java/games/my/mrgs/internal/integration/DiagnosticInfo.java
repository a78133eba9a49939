package games.my.mrgs.internal.integration;

/**
 * What one part of the SDK reports for the integration check.
 */
public abstract class DiagnosticInfo {

    public abstract String getIntegrationResult();

    public String getRecommendations() {
        return "";
    }

    public boolean hasSettings() {
        return false;
    }

    public String getSettingsInfo() {
        return "";
    }
}
