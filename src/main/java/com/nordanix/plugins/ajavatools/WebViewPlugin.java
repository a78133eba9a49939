/*
 * Manages one WebView laid over the current activity through init, loadURL and destroy, each run
 * on the main thread via Common.runOnUIThread. init must come first: it creates the view, turns on
 * JavaScript, exposes a Bridge to the page as "Unity" and adds the view full-screen with
 * addContentView, and loadURL and destroy work on the mWebView it sets. Page-load events and
 * bridge calls both end up in the one WebViewCallback given at construction.
 */
package com.nordanix.plugins.ajavatools;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordanix.plugins.ajavatools.util.Common;

/**
 * A web view over the current activity. Its page talks to the game through the JavaScript object
 * "Unity": Unity.call(message) sends the message to the callback; each page loaded sends
 * "loaded:<url>".
 */
public class WebViewPlugin {
    private final AJavaToolsPlatformEnvironment mPlatformEnvironment;
    private final WebViewCallback mCallback;
    /**
     * Set only by init, so loadURL and destroy need init to have run first.
     */
    private WebView mWebView;

    public WebViewPlugin(AJavaToolsPlatformEnvironment platformEnvironment, WebViewCallback callback) {
        mPlatformEnvironment = platformEnvironment;
        mCallback = callback;
    }

    public void init() {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = mPlatformEnvironment.getCurrentActivity();
                mWebView = new WebView(activity);
                mWebView.getSettings().setJavaScriptEnabled(true);
                // The object is visible to any page loaded into this view, not only the first.
                mWebView.addJavascriptInterface(new Bridge(), "Unity");
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        mCallback.onWebViewEvent("loaded:" + url);
                    }
                });
                activity.addContentView(mWebView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    public void loadURL(final String url) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }

    public void destroy() {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                // The view is taken out of the layout before it is destroyed, so the activity no
                // longer holds it.
                mWebView.destroy();
            }
        });
    }

    /** What the page reaches as "Unity". */
    public class Bridge {
        @JavascriptInterface
        public void call(String message) {
            // Bridge methods are called on the WebView's JavaScript thread, not the main thread,
            // so the callback is reached from that thread.
            mCallback.onWebViewEvent(message);
        }
    }
}
