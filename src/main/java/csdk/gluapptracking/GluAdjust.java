/*
 * Forwards app-tracking calls to the Adjust SDK. The constructor copies the event-name-to-token
 * mapping, and init configures and starts Adjust. Each logEvent or trackRevenueInUsd call looks up
 * the Adjust token for its event name and tracks an event only when a token exists. onPause and
 * onResume pass lifecycle changes straight to Adjust. init must run before any event is tracked,
 * and the factory calls it right after construction.
 */
package csdk.gluapptracking;

import android.content.Context;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.HashMap;
import java.util.Map;

public class GluAdjust implements IGluAppTracking {

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private final Context mApplicationContext;
    private final boolean mIsDebug;
    private final String mAppToken;
    private final Map<String, String> mEventNameToToken;

    public GluAdjust(Context applicationContext,
                     boolean isDebug,
                     String appToken,
                     Map<String, String> eventNameToToken) {

        YLoggers.ctor(mLog, applicationContext, isDebug, appToken, eventNameToToken);

        // Keeps the application context rather than the caller's context, which may be a
        // short-lived activity.
        mApplicationContext = applicationContext.getApplicationContext();
        mIsDebug = isDebug;
        mAppToken = appToken;
        // Copying into a new map means later changes to the caller's map do not change which
        // events are tracked.
        mEventNameToToken = new HashMap<>();
        mEventNameToToken.putAll(eventNameToToken);
    }

    public void init() {
        YLoggers.method(mLog);
        // The debug flag selects Adjust's sandbox environment; otherwise the production
        // environment is used.
        final AdjustConfig config = new AdjustConfig(mApplicationContext, mAppToken,
                mIsDebug ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION);
        if (mLog.isDebugEnabled()) {
            config.setLogLevel(LogLevel.VERBOSE);
        }
        Adjust.onCreate(config);
        Adjust.onResume();
    }

    @Override
    public void trackRevenueInUsd(double price) {
        YLoggers.method(mLog, price);
        // Revenue is sent under the event name "purchase", so it is recorded only when the mapping
        // has a "purchase" entry.
        logEventImpl("purchase", price, "USD");
    }

    @Override
    public void logEvent(String eventName) {
        YLoggers.method(mLog, eventName);
        logEventImpl(eventName, null, "");
    }

    @Override
    public void onPause() {
        YLoggers.method(mLog);
        Adjust.onPause();
    }

    @Override
    public void onResume() {
        YLoggers.method(mLog);
        Adjust.onResume();
    }

    /**
     * Event names without a token are dropped without notice. Revenue is attached only when both a
     * price and a non-empty currency are given, so logEvent's null price and "" currency produce a
     * plain event.
     */
    private void logEventImpl(String eventName, Double price, String currency) {
        String adjustEventToken = mEventNameToToken.get(eventName);
        if (adjustEventToken != null) {
            AdjustEvent event = new AdjustEvent(adjustEventToken);
            if (price != null && !TextUtils.isEmpty(currency)) {
                event.setRevenue(price, currency);
            }
            Adjust.trackEvent(event);
        }
    }

}
