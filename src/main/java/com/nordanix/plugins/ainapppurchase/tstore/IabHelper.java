/*
 * Wraps the plugin's request-and-callback API in RxJava Observables so in-app purchase calls can
 * be chained. getPlugin emits the plugin. sendPaymentRequest and sendCommandRequest send a JSON
 * string built by buildRequest and emit the single IapResponse passed to IapCallback. They signal
 * an error instead if the returned Bundle reports a nonzero code or the callback reports an error.
 * Responses are then mapped through RESPONSE_PARSER into JSONResponse and filtered with
 * failUnlessErrorCode, so a typical chain is getPlugin, send, map(RESPONSE_PARSER),
 * map(failUnlessErrorCode(okCodes)).
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.content.Context;
import android.os.Bundle;

import com.nordanix.plugins.ainapppurchase.util.Common;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class IabHelper {
    /**
     * Shared, stateless mapper that delegates to parseResponse, meant for Observable.map.
     */
    public static final Func1<IapResponse, JSONResponse> RESPONSE_PARSER = new ResponseParser();

    // Plugin
    public static Observable<IapPlugin> getPlugin(final Context context,
                                                  final String pluginMode) {
        // Nothing runs until subscription, and each subscription looks the plugin up again. The
        // lookup is handed to Common.runOnUIThread, and the result is dropped if the subscriber
        // has unsubscribed by then.
        return Observable.create(new Observable.OnSubscribe<IapPlugin>() {
            @Override
            public void call(final Subscriber<? super IapPlugin> subscriber) {
                Common.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        IapPlugin plugin = IapPlugin.getPlugin(context, pluginMode);
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(plugin);
                            subscriber.onCompleted();
                        }
                    }
                });
            }
        });
    }

    public static Observable<IapResponse> sendPaymentRequest(final IapPlugin plugin,
                                                             final String request) {
        // These preconditions are checked when the Observable is built, not when it is subscribed.
        Common.require(plugin != null, "plugin == null");
        Common.require(request != null, "request == null");

        return Observable.create(new Observable.OnSubscribe<IapResponse>() {
            @Override
            public void call(final Subscriber<? super IapResponse> subscriber) {
                // Each subscription sends the request again. The later result arrives through
                // IapCallback, while the returned Bundle carries the immediate status.
                Bundle req = plugin.sendPaymentRequest(request,
                        new IapCallback(subscriber));
                handleRequestErrors(req, subscriber);
            }
        });
    }

    public static Observable<IapResponse> sendCommandRequest(final IapPlugin plugin,
                                                             final String request) {
        Common.require(plugin != null, "plugin == null");
        Common.require(request != null, "request == null");

        return Observable.create(new Observable.OnSubscribe<IapResponse>() {
            @Override
            public void call(final Subscriber<? super IapResponse> subscriber) {
                Bundle req = plugin.sendCommandRequest(request,
                        new IapCallback(subscriber));
                handleRequestErrors(req, subscriber);
            }
        });
    }

    // JSON
    public static JSONResponse parseResponse(IapResponse response) {
        // A JSON syntax error is rethrown with the raw content in the message so the bad payload
        // appears in logs.
        String content = response.getContentToString();
        JSONResponse ret;
        try {
            JSONObject json = new JSONObject(content);
            ret = JSONResponse.responseFromJson(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Failed to parse response " + content, e);
        }

        try {
            JSONResponse.validate(ret);
        } catch (IllegalArgumentException e) {
            // Validation failures get the raw content appended to their message, so the caller
            // sees which payload failed the check.
            throw new IllegalArgumentException(e.getMessage() + " in " + content);
        }

        return ret;
    }

    // Errors
    public static RuntimeException exceptionWithErrorCode(JSONResponse response) {
        // Produces a message of the form "code, message" from the response's result fields.
        return new RuntimeException(response.result.code + ", " + response.result.message);
    }

    public static JSONResponse failUnlessErrorCode(JSONResponse response, Collection<Integer> okCodes) {
        // For example, with okCodes {0} a response whose code parses to 0 is returned unchanged
        // and any other code throws.
        if (!okCodes.contains(response.result.getIntCode())) {
            throw exceptionWithErrorCode(response);
        }
        return response;
    }

    /**
     * Curried form for Observable.map; an exception thrown inside map reaches subscribers as
     * onError.
     */
    public static Func1<JSONResponse, JSONResponse> failUnlessErrorCode(final Collection<Integer> okCodes) {
        return new Func1<JSONResponse, JSONResponse>() {
            @Override
            public JSONResponse call(JSONResponse response) {
                return failUnlessErrorCode(response, okCodes);
            }
        };
    }

    // Request
    public static String buildRequest(String appId,
                                      String method,
                                      List<String> products) {
        // Same request without the "action" key.
        return buildRequest(appId, method, null, products);
    }

    public static String buildRequest(String appId,
                                      String method,
                                      String action,
                                      List<String> products) {

        Common.require(method != null, "method == null");
        Common.require(appId != null, "appId == null");

        // For example, appId "A", method "m", action "act" and products ["p1","p2"] give
        // {"method":"m","param":{"appid":"A","action":"act","product_id":["p1","p2"]}}. Null
        // products omit "product_id", while an empty list gives an empty array.
        try {
            JSONStringer stringer = new JSONStringer()
                    .object()
                    .key("method").value(method)
                    .key("param").object()
                    .key("appid").value(appId);
            if (action != null) {
                stringer.key("action").value(action);
            }
            if (products != null) {
                stringer.key("product_id").array();
                for (String product : products) {
                    stringer.value(product);
                }
                stringer.endArray();
            }
            stringer.endObject().endObject();
            return stringer.toString();
        } catch (JSONException e) {
            // JSONStringer only throws for misuse of its nesting, and that exception is rethrown
            // unchecked through Common.propagate.
            throw Common.propagate(e);
        }
    }

    // Privates
    private static void handleRequestErrors(Bundle req, Subscriber<? super IapResponse> subscriber) {
        // A missing code defaults to -1, so a Bundle without "req.rescode" counts as a failure.
        // Only 0 lets the subscriber wait for the callback.
        int code = req.getInt("req.rescode", -1);
        if (code != 0) {
            String msg = req.getString("req.resmsg");
            if (!subscriber.isUnsubscribed()) {
                subscriber.onError(new IllegalArgumentException("Request failed with (" + code
                        + ", " + msg + ")"));
            }
        }
    }

    // Internals
    private static class ResponseParser implements Func1<IapResponse, JSONResponse> {

        @Override
        public JSONResponse call(IapResponse response) {
            return parseResponse(response);
        }

    }

    /**
     * Bridges the plugin's callbacks to one subscriber, skipping delivery once it has
     * unsubscribed.
     */
    private static class IapCallback implements IapPlugin.RequestCallback {

        private final Subscriber<? super IapResponse> mSubscriber;

        public IapCallback(Subscriber<? super IapResponse> subscriber) {
            mSubscriber = subscriber;
        }

        @Override
        public void onError(final String requestId,
                            final String errCode,
                            final String errMsg) {
            if (!mSubscriber.isUnsubscribed()) {
                // The error code and message are joined into the exception text, in the same
                // "code, message" form as exceptionWithErrorCode.
                mSubscriber.onError(new RuntimeException(errCode + ", " + errMsg));
            }
        }

        @Override
        public void onResponse(IapResponse response) {
            if (!mSubscriber.isUnsubscribed()) {
                // Exactly one response is emitted before completion, so downstream operators see a
                // single-item stream.
                mSubscriber.onNext(response);
                mSubscriber.onCompleted();
            }
        }

    }

}
