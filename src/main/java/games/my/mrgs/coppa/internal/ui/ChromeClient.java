/*
 * Sends every console message from the pages to the debug log under the dialog's tag; returning
 * true marks each message as handled.
 */
package games.my.mrgs.coppa.internal.ui;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Logs the pages' console.
 */
final class ChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        Log.d("MRGSCoppaDialog", "console: " + message.message());
        return true;
    }
}
