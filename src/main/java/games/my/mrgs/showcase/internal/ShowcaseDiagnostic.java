/*
 * Records whether loadContent and showContent were reached and reports both as a fixed-format text
 * block; the recommendation asks for showContent until it has been called and is empty after that.
 */
package games.my.mrgs.showcase.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * The showcase's report for the integration check: whether content was loaded and shown.
 */
public final class ShowcaseDiagnostic extends DiagnosticInfo {
    /**
     * These flags only ever go from false to true; nothing resets them.
     */
    private boolean loadContentCalled;
    private boolean showContentCalled;

    private ShowcaseDiagnostic() {
    }

    public void loadContent() {
        loadContentCalled = true;
    }

    public void showContent() {
        showContentCalled = true;
    }

    @Override
    public String getIntegrationResult() {
        return "MRGSShowcase{\n\tloadContent: " + loadContentCalled + "\n\tshowContent: " + showContentCalled + "\n}";
    }

    @Override
    public String getRecommendations() {
        return showContentCalled ? "" : "MRGSShowcase: call MRGSShowcase.getInstance().showContent() to show the showcase";
    }
}
