/*
 * Records notification delivery ("pending"), click and show-error events, either sending them at
 * once or saving them for later. When `MRGSApplication` has no app id yet, each event is written
 * to the private `pushNotifications` shared preferences under its own key. Callers can later read
 * each value back with a get method, test it with a has method and clear it with a remove method.
 * When an app id is set, delivery and click events are queued on `MRGSTransferManager`'s sending
 * buffer as GET/POST parameter maps. Show errors become an `MRGSMetrics` metric plus, if remote
 * config allows, an `MRGSTracker` event.
 */
package games.my.mrgs.notifications.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.tracker.MRGSTracker;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

class NotificationTracker {
    private static final String TAG = "NotificationTracker";

    private static final String SHARED_PREF_NAME = "pushNotifications";

    private static final String REMOTE_NOTIFICATION_ERROR_KEY = "remoteNotificationErrorKey";
    private static final String LOCAL_NOTIFICATION_ERROR_KEY = "localNotificationErrorKey";

    private static final String PENDING_NOTIFICATION_ID_KEY = "pending.notificationId";
    private static final String CLICK_NOTIFICATION_ID_KEY = "click.notificationId";

    private static final String ACTION_NAME = "action";
    private static final String ACTION_PENDING_PUSH_NOTIFICATION = "PushNotificationDidDelivered";
    private static final String ACTION_CLICK_PUSH_NOTIFICATION = "clickPushNotification";
    private static final String PUSH_ARTIKUL_ID_ACTION_NAME = "pushArtikulId";

    private static final int METRIC_CODE_NOTIFICATION_ERROR = -24;

    /**
     * True only when a latest remote config exists and enables notification logs; with no config
     * loaded yet (null) error events are not sent to the tracker.
     */
    private static boolean isSendNotificationErrorLogsEnabled() {
        @Nullable final MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();

        return config != null && config.isSendNotificationsLogsEnable();
    }

    /**
     * Uses the global application context, so callers must make sure it is non-null first, as
     * saveClickNotificationAction does.
     */
    private static SharedPreferences preferences() {
        return MRGService.getAppContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    /*
    ======================================================
        Pending actions
    ======================================================
     */

    static long getPendingNotification(Context context) {
        // Returns 0 when nothing is stored, which cannot be told apart from a saved id of 0, so
        // check hasPendingNotification first.
        return preferences(context).getLong(PENDING_NOTIFICATION_ID_KEY, 0);
    }

    static boolean hasPendingNotification(Context context) {
        return preferences(context).contains(PENDING_NOTIFICATION_ID_KEY);
    }

    static void removePendingNotification(Context context) {
        remove(context, PENDING_NOTIFICATION_ID_KEY);
    }

    @SuppressLint("ApplySharedPref")
    public static void trackPending(@NonNull Context context, long notificationId) {
        // An empty app id decides between saving locally and sending. Only one pending id is kept,
        // so a second delivery before the saved one is cleared overwrites the first.
        if (TextUtils.isEmpty(MRGSApplication.getInstance().getAppId())) {
            MRGSLog.d(TAG + " save " + ACTION_PENDING_PUSH_NOTIFICATION + " with id: " + notificationId);
            savePendingNotificationAction(context, notificationId);
        } else {
            // The request carries URI parameters under "GET" and body parameters under "POST"; for
            // id 42 that is GET {action: PushNotificationDidDelivered} and POST {pushArtikulId:
            // 42}.
            MRGSMap internalRequest = new MRGSMap();

            MRGSMap uriParameters = new MRGSMap(ACTION_NAME, ACTION_PENDING_PUSH_NOTIFICATION);
            internalRequest.put("GET", uriParameters);

            MRGSMap bodyParameters = new MRGSMap(PUSH_ARTIKUL_ID_ACTION_NAME, notificationId);
            internalRequest.put("POST", bodyParameters);

            MRGSLog.d(TAG + " send " + ACTION_PENDING_PUSH_NOTIFICATION + " with id: " + notificationId);

            MRGSTransferManager.addToSendingBuffer(internalRequest);
        }
    }

    private static void savePendingNotificationAction(@NonNull Context context, long notificationId) {
        @SuppressLint("CommitPrefEdits")
        SharedPreferences.Editor editor = preferences(context).edit();

        // apply() writes to disk asynchronously, so the call returns before the value is
        // persisted.
        editor.putLong(PENDING_NOTIFICATION_ID_KEY, notificationId).apply();
    }

    /*
    ======================================================
        Click actions
    ======================================================
     */

    @WorkerThread
    static long getClickedNotification(Context context) {
        // Returns 0 when no click is stored; use hasClickedNotification to tell that apart from an
        // id of 0.
        return preferences(context).getLong(CLICK_NOTIFICATION_ID_KEY, 0);
    }

    static boolean hasClickedNotification(Context context) {
        return preferences(context).contains(CLICK_NOTIFICATION_ID_KEY);
    }

    static void removeClickedNotificationAction(Context context) {
        remove(context, CLICK_NOTIFICATION_ID_KEY);
    }

    /**
     * Follows the same branching as trackPending but takes no context, so the local save goes
     * through the application context.
     */
    static void trackClick(long notificationId) {
        if (TextUtils.isEmpty(MRGSApplication.getInstance().getAppId())) {
            MRGSLog.d(TAG + " save " + ACTION_CLICK_PUSH_NOTIFICATION + " with id: " + notificationId);
            saveClickNotificationAction(notificationId);
        } else {
            MRGSMap internalRequest = new MRGSMap();

            MRGSMap uriParameters = new MRGSMap(ACTION_NAME, ACTION_CLICK_PUSH_NOTIFICATION);
            internalRequest.put("GET", uriParameters);

            MRGSMap bodyParameters = new MRGSMap(PUSH_ARTIKUL_ID_ACTION_NAME, notificationId);
            internalRequest.put("POST", bodyParameters);

            MRGSLog.d(TAG + " send " + ACTION_CLICK_PUSH_NOTIFICATION + " with id: " + notificationId);
            MRGSTransferManager.addToSendingBuffer(internalRequest);
        }
    }

    private static void saveClickNotificationAction(long notificationId) {
        // Without an application context the click is neither saved nor sent.
        if (MRGService.getAppContext() != null) {
            @SuppressLint("CommitPrefEdits")
            SharedPreferences.Editor editor = preferences().edit();

            editor.putLong(CLICK_NOTIFICATION_ID_KEY, notificationId).apply();
        }
    }

    /*
    ======================================================
        Notification show errors
    ======================================================
     */

    @Nullable
    static JSONObject getLocalNotificationShowError(Context context) {
        // Returns null when the key is missing, the stored string is empty, or it fails to parse
        // as JSON; a parse failure is only logged.
        String errorJson = preferences(context).getString(LOCAL_NOTIFICATION_ERROR_KEY, null);

        if (MRGSStringUtils.isEmpty(errorJson)) {
            return null;
        }

        try {
            return new JSONObject(errorJson);
        } catch (Exception e) {
            MRGSLog.error(TAG + " couldn't read local notification show error, cause: ", e);
        }

        return null;
    }

    static boolean hasLocalNotificationShowError(Context context) {
        return preferences(context).contains(LOCAL_NOTIFICATION_ERROR_KEY);
    }

    static void removeLocalNotificationShowError(Context context) {
        remove(context, LOCAL_NOTIFICATION_ERROR_KEY);
    }

    static void trackLocalNotificationShowError(Context context, @Nullable JSONObject error) {
        // A null error is ignored entirely, with nothing sent or saved.
        if (error != null) {
            if (MRGSStringUtils.isNotEmpty(MRGSApplication.getInstance().getAppId())) {
                MRGSLog.d(TAG + " send local notification show error to server: " + error);
                try {
                    // The metric is added before the JSON-to-map conversion, so it is counted even
                    // if that conversion throws. The last argument 0 marks a local notification,
                    // while the remote path passes 1.
                    MRGSMetrics.addMetric(METRIC_CODE_NOTIFICATION_ERROR, 0, 0, 0);

                    if (isSendNotificationErrorLogsEnabled()) {
                        MRGSTracker.trackEvent("notificationTrackingError", MRGSJson.toHashMap(error));
                    }
                } catch (JSONException e) {
                    MRGSLog.error(TAG + " couldn't send local notification show error to server, cause: ", e);
                }
            } else {
                // Overwrites any earlier saved local error, so only the latest one survives until
                // it is read.
                MRGSLog.d(TAG + " save local notification show error: " + error);
                saveLocalNotificationShowError(context, error);
            }
        }
    }

    private static void saveLocalNotificationShowError(@NonNull Context context, @NonNull JSONObject error) {
        @SuppressLint("CommitPrefEdits")
        SharedPreferences.Editor editor = preferences(context).edit();

        editor.putString(LOCAL_NOTIFICATION_ERROR_KEY, error.toString()).apply();
    }

    @Nullable
    static JSONObject getRemoteNotificationShowError(Context context) {
        String errorJson = preferences(context).getString(REMOTE_NOTIFICATION_ERROR_KEY, null);

        if (MRGSStringUtils.isEmpty(errorJson)) {
            return null;
        }

        try {
            return new JSONObject(errorJson);
        } catch (Exception e) {
            MRGSLog.error(TAG + " couldn't read remote notification show error, cause: ", e);
        }

        return null;
    }

    static boolean hasRemoteNotificationShowError(Context context) {
        return preferences(context).contains(REMOTE_NOTIFICATION_ERROR_KEY);
    }

    static void removeRemoteNotificationShowError(Context context) {
        remove(context, REMOTE_NOTIFICATION_ERROR_KEY);
    }

    public static void trackRemoteNotificationShowError(@NonNull Context context, @Nullable JSONObject error) {
        if (error != null) {
            if (MRGSStringUtils.isNotEmpty(MRGSApplication.getInstance().getAppId())) {
                MRGSLog.d(TAG + " send remote notification show error to server: " + error);
                try {
                    // Same metric code as the local path, with 1 as the last argument to mark a
                    // remote notification.
                    MRGSMetrics.addMetric(METRIC_CODE_NOTIFICATION_ERROR, 0, 0, 1);

                    if (isSendNotificationErrorLogsEnabled()) {
                        MRGSTracker.trackEvent("notificationTrackingError", MRGSJson.toHashMap(error));
                    }
                } catch (JSONException e) {
                    MRGSLog.error(TAG + " couldn't send remote notification show error to server, cause: ", e);
                }
            } else {
                MRGSLog.d(TAG + " save remote notification show error: " + error);
                saveRemoteNotificationShowError(context, error);
            }
        }
    }

    private static void saveRemoteNotificationShowError(@NonNull Context context, @NonNull JSONObject error) {
        // The old entry is removed in a separate apply() before the new string is written under
        // the same key.
        remove(context, REMOTE_NOTIFICATION_ERROR_KEY);

        @SuppressLint("CommitPrefEdits")
        SharedPreferences.Editor editor = preferences(context).edit();

        editor.putString(REMOTE_NOTIFICATION_ERROR_KEY, error.toString()).apply();
    }

    /**
     * Shared by every remove method; each call commits its own asynchronous edit.
     */
    private static void remove(@NonNull Context context, @NonNull String key) {
        @SuppressLint("CommitPrefEdits")
        SharedPreferences.Editor editor = preferences(context).edit();

        editor.remove(key).apply();
    }

}
