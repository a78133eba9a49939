/* Stand-in for the Facebook SDK (com.facebook; one stand-in shared by all its callers, the served facebook artifacts are not used): a client of the Graph API stand-in on this machine. */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Sends app events to the Graph API: POST {app id}/activities. */
public class AppEventsLogger {
    private final String mApplicationId;

    private AppEventsLogger(String applicationId) {
        mApplicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(FacebookSdk.getApplicationId());
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        logPurchase(purchaseAmount, currency, null);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        try {
            JSONObject event = new JSONObject().put("_eventName", "fb_mobile_purchase")
                    .put("_valueToSum", purchaseAmount.doubleValue()).put("fb_currency", currency.getCurrencyCode());
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    event.put(key, String.valueOf(parameters.get(key)));
                }
            }
            Bundle form = new Bundle();
            form.putString("event", "CUSTOM_APP_EVENTS");
            form.putString("custom_events", new JSONArray().put(event).toString());
            new GraphRequest(AccessToken.getCurrentAccessToken(), mApplicationId + "/activities", form, HttpMethod.POST, null).executeAsync();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
