package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSMap;

/**
 * The server's answer to the integration check, or why there is none.
 */
public final class CheckIntegrationResult {
    private final MRGSMap answer;
    private final String error;

    CheckIntegrationResult(MRGSMap answer, String error) {
        this.answer = answer;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public MRGSMap getAnswer() {
        return answer;
    }

    public String getError() {
        return error;
    }
}
