/*
 * OkHttp interceptor that, when host switching is on, rewrites each request's scheme, host and
 * port to those of the URL the HostUrlProvider currently gives, while keeping the path and query.
 * It reports every outcome back to the provider with the URL actually used. A response goes to
 * onResponse, and an IOException goes to onFailure and is then rethrown.
 */
package com.weldedor.android.xmediator.core.internal;

import com.etermax.xmediator.core.utils.XMediatorToggles;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class HostSwitchInterceptor implements Interceptor {
    public final HostUrlProvider hostUrlProvider;

    public HostSwitchInterceptor(HostUrlProvider hostUrlProvider) {
        this.hostUrlProvider = hostUrlProvider;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        chain.getClass();
        // With switching off, the request passes through untouched and the provider gets no
        // callbacks.
        if (!XMediatorToggles.INSTANCE.getHostSwitchingEnabled$com_weldedor_android_xmediator_core()) {
            return chain.proceed(chain.request());
        }
        Request request = chain.request();
        // parse returns null for an unparsable provider URL, and then the original request is sent
        // unchanged.
        HttpUrl hostUrl = HttpUrl.Companion_2.parse(this.hostUrlProvider.getUrl());
        HttpUrl.Builder newBuilder = hostUrl != null ? request.url().newBuilder().scheme(hostUrl.scheme()).host(hostUrl.host()).port(hostUrl.port()) : null;
        Request target = newBuilder != null ? request.newBuilder().url(newBuilder.build()).build() : null;
        if (target == null) {
            target = request;
        }
        try {
            Response response = chain.proceed(target);
            // The provider is notified before the response is returned, using the rewritten URL
            // rather than the original one.
            this.hostUrlProvider.onResponse(response, target.url());
            return response;
        } catch (IOException e) {
            this.hostUrlProvider.onFailure(e, target.url());
            // Rethrown so that the failure still reaches the caller after the provider has seen
            // it.
            throw e;
        }
    }
}
