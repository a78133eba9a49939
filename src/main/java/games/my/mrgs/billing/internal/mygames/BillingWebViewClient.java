/*
 * Web view client for the payment page. It logs SSL errors before handing them to the default
 * handling, and intercepts navigation to either invalid-parameters page, reporting it through
 * OnBillingWebListener instead of loading it.
 */
package games.my.mrgs.billing.internal.mygames;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.my.mrgs.MRGSLog;

final class BillingWebViewClient extends WebViewClient {

    private static final String URL_INVALID_PARAMS_DEV = "https://billing-dev.example/pub/400.html";
    private static final String URL_INVALID_PARAMS_PROD = "https://billing.example/pub/400.html";
    private final OnBillingWebListener listener;

    BillingWebViewClient(OnBillingWebListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        String errorMessage = error != null
                ? "ssl error with code: " + error.getPrimaryError()
                : "ssl error";
        MRGSLog.error("MyGamesBillingWebViewClient#onReceivedSslError: " + errorMessage);

        // The default WebViewClient handling cancels the load, so SSL errors are only logged, not
        // bypassed.
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Matching is by prefix, so query strings or fragments on these pages still trigger
        // onInvalidParams. Returning true stops the WebView from loading the page, while other
        // URLs load normally.
        if (url != null && (url.startsWith(URL_INVALID_PARAMS_PROD)
                || url.startsWith(URL_INVALID_PARAMS_DEV))) {
            listener.onInvalidParams();
            return true;
        }

        return false;
    }

    /**
     * The callback on loading web page events.
     */
    interface OnBillingWebListener {

        /**
         * Call when passed invalid params to the web page.
         */
        void onInvalidParams();
    }
}
