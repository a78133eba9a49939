/*
 * Builds an IGluAppTracking from a JSON config string: the string is parsed into nested maps, then
 * dotted-path lookups choose between a no-op DummyGluAppTracking and an initialized GluAdjust. The
 * no-op object is returned when "csdk.disabled.gluAppTracking" is true or when the app token is
 * missing or empty. Otherwise a non-empty event mapping is required. The debug flag comes from
 * "csdk.gluAppTracking.debug.all", falls back to "build.development", and then falls back to
 * false.
 */
package csdk.gluapptracking;

import android.content.Context;
import android.text.TextUtils;

import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.JsonUtil;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.Map;

import org.json.JSONException;

/**
 * Creates {@link IGluAppTracking} objects.
 */
public class GluAppTrackingFactory {

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final Context mApplicationContext;

    public GluAppTrackingFactory(Context context) {
        Common.require(context != null, "context == null");
        mApplicationContext = context.getApplicationContext();
        YLoggers.sdkVersion(mLog, "GluAppTracking", BuildConfig.VERSION_NAME);
    }

    public IGluAppTracking createAppTracking(String jsonConfig) {

        final Map<String, Object> config;
        try {
            config = JsonUtil.parseJsonObject(jsonConfig);
        } catch (JSONException e) {
            // propagate wraps the checked parse error in an unchecked RuntimeException and throws
            // it itself. The throw keyword here only lets Java see that config is assigned on
            // every path that continues.
            throw Common.propagate(e);
        }

        // A missing key reads as false, so tracking stays on unless it is explicitly disabled. A
        // non-Boolean value throws ClassCastException.
        final boolean disabled = ConfigUtil.getBoolean(config, "csdk.disabled.gluAppTracking");
        final IGluAppTracking tracking;
        if (disabled) {
            tracking = new DummyGluAppTracking();
        } else {

            final String appToken =
                    ConfigUtil.getString(config, "csdk.gluAppTracking.adjust.appToken");
            if (TextUtils.isEmpty(appToken)) {
                tracking = new DummyGluAppTracking();
            } else {

                final Map<String, Object> eventMappings =
                        ConfigUtil.getMap(config, "csdk.gluAppTracking.adjust.eventMapping");
                // Once a usable token is present, a missing or empty mapping is treated as a
                // configuration error, not as a reason to fall back to the no-op object.
                if (eventMappings == null || eventMappings.isEmpty()) {
                    throw new IllegalArgumentException("Adjust event mapping is empty.");
                }
                final Map<String, String> eventNameToToken = Common.createMap();
                for (Map.Entry<String, Object> kv : eventMappings.entrySet()) {
                    // A mapping value that is not a string, such as a number, throws
                    // ClassCastException here.
                    eventNameToToken.put(kv.getKey(), (String) kv.getValue());
                }

                // Example: with debug.all absent and build.development true, isDebug is true;
                // debug.all false overrides build.development true.
                final boolean isDebug = ConfigUtil.getBoolean(config,
                        "csdk.gluAppTracking.debug.all",
                        ConfigUtil.getBoolean(config, "build.development"));
                final GluAdjust adjust = new GluAdjust(
                        mApplicationContext, isDebug, appToken, eventNameToToken);
                adjust.init();
                tracking = adjust;
            }
        }

        return tracking;
    }

}
