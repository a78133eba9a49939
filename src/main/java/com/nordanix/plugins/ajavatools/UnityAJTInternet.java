package com.nordanix.plugins.ajavatools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface that is more unity friendly for {@link AJTInternet}.
 */
public class UnityAJTInternet {
    private final AJTInternet mInternet;
    private final AJavaToolsPlatformEnvironment mPlatformEnvironment;
    private final Logger mLog = LoggerFactory.getLogger(UnityAJTInternet.class);
    
    public UnityAJTInternet(AJavaToolsPlatformEnvironment platformEnvironment, AJTInternet internet) {
        mPlatformEnvironment = platformEnvironment;
        mInternet = internet;
    }
    
    /**
     * @see AJTInternet#getNetworkReachability() 
     */
    public int getNetworkReachability() {
        return mInternet.getNetworkReachability();
    }
    
    /**
     * Loads the URL and forwards each web view event to the named Unity GameObject method.
     */
    public void loadWebView(String requestUrl, String gameObject, String callback) {
        mLog.trace("loadWebView({}, {}, {})", requestUrl, gameObject, callback);
        mInternet.loadWebView(requestUrl, new UnityWebViewCallback(gameObject, callback));
    }

    /**
     * Create a web view, which sends its events to the given Unity GameObject
     *
     * @param gameObjectName name of the Unity GameObject that will receive the event messages
     * @param callbackName name of the method to call on the onWebViewEvent
     * @return a new WebViewPlugin
     */
    public WebViewPlugin createWebView(String gameObjectName, String callbackName) {
        // The plugin gets its own callback bound to the given object and method; init() runs
        // before it is handed back so callers receive a ready instance.
        WebViewPlugin ret = new WebViewPlugin(mPlatformEnvironment, new UnityWebViewCallback(gameObjectName, callbackName));
        ret.init();
        return ret;
    }

}
