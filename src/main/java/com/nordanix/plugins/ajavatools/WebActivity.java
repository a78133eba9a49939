package com.nordanix.plugins.ajavatools;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows the intent's URL in a web view. Reports to the callback registered under the intent's
 * extra "id": "loaded:<url>" for each page loaded, "error:<url>" for a page that failed, and
 * "closed" when the activity goes away, not when it is recreated (the callback is then dropped).
 */
public class WebActivity extends Activity {
    public static final Map<String, WebViewCallback> sCallbacks = new ConcurrentHashMap<>();

    private String mId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mId = getIntent().getStringExtra("id");
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                send("loaded:" + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                send("error:" + failingUrl);
            }
        });
        setContentView(web);
        web.loadUrl(getIntent().getDataString());
    }

    @Override
    protected void onDestroy() {
        if (!isChangingConfigurations()) {
            send("closed");
            if (mId != null) {
                sCallbacks.remove(mId);
            }
        }
        super.onDestroy();
    }

    private void send(String event) {
        WebViewCallback callback = mId != null ? sCallbacks.get(mId) : null;
        if (callback != null) {
            callback.onWebViewEvent(event);
        }
    }
}
