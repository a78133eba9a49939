package games.my.mrgs.authentication.internal;

/**
 * The screen that hosts a {@link WebViewController}: the controller closes it when done.
 */
public interface WebViewInterface {
    void dismiss();
}
