/*
 * Records whether the advertising load and show steps were called and turns those two flags into
 * an integration report and advice text. loadContent and showContent only set their flag, and the
 * flag never goes back to false, so the report and recommendations reflect every call made before
 * they are requested.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

final class AdsDiagnostic extends DiagnosticInfo {
    private boolean isLoadContentCalled;
    private boolean isShowContentCalled;
    private static final String TAG = "MRGSAdvertising";

    private AdsDiagnostic() {
    }

    public String getIntegrationResult() {
        return TAG + "{" +
                "\n\tisEnabled: true" +
                "\n\tisLoadContentCalled: " + isLoadContentCalled +
                "\n\tisShowContentCalled: " + isShowContentCalled +
                "\n}";
    }

    public String getRecommendations() {
        String recommendations = "";
        // At most two lines of advice are added, one for each one-sided case; when both or neither
        // method was called the result stays the empty string.
        if (isShowContentCalled && !isLoadContentCalled) {
            recommendations += "Only show advertising method call detected. You should call load advertising method before show advertising method.\n";
        }
        if (isLoadContentCalled && !isShowContentCalled) {
            recommendations += "Only load advertising method call was detected. You should call show method to display mrgs advertising.\n";
        }
        return recommendations;
    }

    public void loadContent() {
        isLoadContentCalled = true;
    }

    public void showContent() {
        isShowContentCalled = true;
    }
}
