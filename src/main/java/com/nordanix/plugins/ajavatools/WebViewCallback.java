package com.nordanix.plugins.ajavatools;

/**
 * Receives the events of a web view (WebActivity, WebViewPlugin) as text.
 */
public interface WebViewCallback {
    void onWebViewEvent(String message);
}
