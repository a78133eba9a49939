package games.my.mrgs.authentication.internal;

import android.os.Bundle;

/**
 * Drives a sign-in or dialog page shown in a web view or a Custom Tab: gives the page's URL,
 * watches the redirects, and reports when the screen is dismissed.
 */
public interface WebViewController {

    String getUrl();

    /**
     * @return true when the URL was the controller's redirect and it took it.
     */
    boolean shouldOverrideUrlLoading(String url);

    /** The screen was closed without a result. */
    void dismiss();

    void saveStateToBundle(Bundle outState);

    /** The Custom Tabs browser package, or null to show the page in a web view. */
    String getCustomTabPackage();
}
