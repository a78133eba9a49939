/*
 * Stand-in for the Login with Amazon SDK's request context (not served): the app's context and the
 * listener registered for authorizations.
 */
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

public class RequestContext {
    private final Context context;
    private AuthorizeListener listener;

    private RequestContext(Context context) {
        this.context = context;
    }

    public static RequestContext create(Context context) {
        return new RequestContext(context);
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    public AuthorizeListener getListener() {
        return listener;
    }
}
