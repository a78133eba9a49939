/*
 * Forwards a web page's JavaScript console messages to logcat at debug level, under the tag given
 * at construction, with the source and line number appended.
 */
package games.my.mrgs.authentication.internal.utils;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Writes the page's console messages to logcat under a tag.
 */
public class LogcatWebChromeClient extends WebChromeClient {

    private final String tag;

    public LogcatWebChromeClient(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        Log.d(tag, message.message() + " (" + message.sourceId() + ":" + message.lineNumber() + ")");
        // Returning true marks the message as handled, so the WebView does not log it again
        // itself.
        return true;
    }
}
