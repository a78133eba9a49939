package games.my.mrgs.coppa.internal.ui;

import android.util.Patterns;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands each link that a page follows to the presenter; only web links load in the view.
 */
final class WebClient extends WebViewClient {
    private final Contract.Presenter presenter;

    WebClient(Contract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (presenter != null) {
            presenter.processUrl(url);
        }
        return !Patterns.WEB_URL.matcher(url).matches();
    }
}
