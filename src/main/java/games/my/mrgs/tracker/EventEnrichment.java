/*
 * Adds device, user, session, app, time and SDK fields to a tracker event, then passes the same
 * JSONObject to the callback. The fields are written only after MRGSDevice delivers the OpenUDID,
 * inside its callback, so the result may arrive after enrich returns. Existing keys with the same
 * names are overwritten. If any put throws JSONException, the error is logged and the callback is
 * never called.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.mygames.MyGamesUtils;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class EventEnrichment {

    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_IDFA = "idfa";
    private static final String KEY_IDFV = "idfv";
    private static final String KEY_MY_GAMES_USER_ID = "mygamesUserId";

    private static final String KEY_COUNTRY = "country";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_APP_BUILD = "appBuild";
    private static final String KEY_EVENT_TIME = "eventTime";
    private static final String KEY_SYSTEM_VERSION = "systemVersion";
    private static final String KEY_MRGS_SDK_VERSION = "mrgsSDKVersion";
    private static final String KEY_SESSION_ID = "sessionId";

    public static void enrich(@NonNull JSONObject event, @NonNull Consumer<JSONObject> callback) {
        // All reads of user, device and app state happen when the OpenUDID arrives, not when
        // enrich is called, so they reflect the state at that moment.
        MRGSDevice.getInstance().getOpenUDID(openudid -> {
            try {
                event.put(KEY_DEVICE_ID, openudid);
                // The casts to MRGSApplicationImpl and MRGServiceImpl assume those implementations
                // are installed; a ClassCastException here is not caught by the JSONException
                // handler.
                event.put(KEY_SESSION_ID, ((MRGSApplicationImpl) MRGSApplication.getInstance()).getSessionId());
                // In org.json, put with a null value removes the key, so any id that is null at
                // this point leaves its field absent rather than null.
                event.put(KEY_USER_ID, MRGSUsers.getInstance().getCurrentUserId());
                event.put(KEY_MY_GAMES_USER_ID, MyGamesUtils.retrieveUserId());
                event.put(KEY_IDFA, DeviceUtils.getAdvertisingId());
                event.put(KEY_IDFV, DeviceUtils.getVendorId());
                event.put(KEY_COUNTRY, MRGSDevice.getInstance().getCountry());
                event.put(KEY_LANGUAGE, MRGSDevice.getInstance().getLanguage());
                event.put(KEY_APP_VERSION, MRGSApplication.getInstance().getApplicationVersion());
                event.put(KEY_APP_BUILD, MRGSApplication.getInstance().getApplicationBuild());
                // The event time is stamped during enrichment, not when the caller built the
                // event.
                event.put(KEY_EVENT_TIME, MRGS.timeUnix());
                event.put(KEY_SYSTEM_VERSION, MRGSDevice.getInstance().getSystemVersion());
                event.put(KEY_MRGS_SDK_VERSION, "6.37.0:11437");

                String appsFlyerId = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
                // The appsflyerId key is added only for a non-empty id; otherwise the event
                // carries no such key at all.
                if (MRGSStringUtils.isNotEmpty(appsFlyerId)) {
                    event.put("appsflyerId", appsFlyerId);
                }

                callback.accept(event);
            } catch (JSONException e) {
                // Only JSONException is caught. When it fires, the partly enriched event is
                // dropped because callback.accept is skipped.
                MRGSLog.error("MRGSTracker#enrich event failed, cause: " + e);
            }
        });
    }
}
