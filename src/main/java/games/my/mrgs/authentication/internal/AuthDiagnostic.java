/*
 * Collects, for the integration check, which of three sign-in providers have started. Each
 * provider calls its own mark method, and getIntegrationResult turns the three flags into one
 * line.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * The integration check's report of the sign-in providers that started.
 */
public final class AuthDiagnostic extends DiagnosticInfo {

    /**
     * Volatile so that marks made on one thread are seen when the check reads them on another. The
     * class only ever sets them from false to true.
     */
    private volatile boolean amazon;
    private volatile boolean googleGames;
    private volatile boolean myGames;

    private AuthDiagnostic() {
    }

    public void amazonInitialized() {
        amazon = true;
    }

    public void googleGamesInitialized() {
        googleGames = true;
    }

    public void myGamesInitialized() {
        myGames = true;
    }

    @Override
    public String getIntegrationResult() {
        // For example, with only MyGames started the result is "Authentication: MyGames
        // initialized, Google Games not initialized, Amazon not initialized".
        return "Authentication: MyGames " + state(myGames) + ", Google Games " + state(googleGames)
                + ", Amazon " + state(amazon);
    }

    private static String state(boolean initialized) {
        return initialized ? "initialized" : "not initialized";
    }
}
