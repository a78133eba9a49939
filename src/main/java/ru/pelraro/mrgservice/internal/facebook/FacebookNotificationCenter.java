/*
 * Implements the notification center for Facebook cloud gaming: local pushes are scheduled through
 * AppToUserNotificationSender, and the class itself is the GraphRequest callback that logs the
 * outcome. The constructor resolves the small and large icon names, then initializes the push
 * messaging singleton with the same options and starts the notification handler service.
 * Scheduling turns the push's date into a delay in seconds and attaches an image made by rendering
 * the first resolvable icon resource to a JPEG in the cache directory. Channels, delegates,
 * removal and enable or disable calls are not supported; they log or return fixed values.
 */
package ru.pelraro.mrgservice.internal.facebook;

import static ru.pelraro.mrgservice.utils.MRGSStringUtils.isEmpty;
import static ru.pelraro.mrgservice.utils.MRGSStringUtils.isNotEmpty;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.AppToUserNotificationSender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSNotificationCenter;
import ru.pelraro.mrgservice.MRGSPushNotification;
import ru.pelraro.mrgservice.MRGSPushNotification.MRGSPushNotificationChannel;
import ru.pelraro.mrgservice.MRGSPushNotification.MRGSPushNotificationChannelsGroup;
import ru.pelraro.mrgservice.MRGSPushNotificationHandler;
import ru.pelraro.mrgservice.MRGSPushNotificationHandler.MRGSPushNotificationExDelegate;
import ru.pelraro.mrgservice.MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.MRGSPushMessaging;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FacebookNotificationCenter implements MRGSNotificationCenter, GraphRequest.Callback {
    private static final String TAG                        = "FacebookNotificationCenter";
    /**
     * Manifest meta-data key, checked before the options bundle when resolving the small icon
     * name.
     */
    private static final String EXTRA_META_DATA_SMALL_ICON = "ru.pelraro.mrgservice.notifications.small_notification_icon";
    private static final String OPTION_PUSH_ICON_KEY       = "pushIcon";

    private static final String EXTRA_META_DATA_LARGE_ICON = "ru.pelraro.mrgservice.notifications.large_notification_icon";
    private static final String OPTION_PUSH_LARGE_ICON_KEY = "pushLargeIcon";

    /**
     * These hold icon resource names, not ids; updateOptions sets them once, and getMedia uses
     * them as its last fallbacks.
     */
    private String pushIcon;
    private String pushLargeIcon;

    public FacebookNotificationCenter(@Nullable Bundle options) {
        super();
        // Icons are resolved before the messaging setup below, which receives the same options
        // bundle.
        updateOptions(options);

        MRGSPushMessaging.init(options);
        MRGSPushMessaging.getInstance().initialize(MRGService.getAppContext());
        MRGSPushNotificationHandler.runService();
    }

    private void updateOptions(@Nullable Bundle options) {
        pushIcon = obtainSmallIcon(options);
        pushLargeIcon = obtainLargeIcon(options);
        // An empty large icon falls back to the small one, so getPushLargeIcon returns a value
        // whenever the small icon resolved.
        if (isEmpty(pushLargeIcon)) {
            pushLargeIcon = pushIcon;
        }

        // A null small icon is reported both to the integration check and to the error log.
        if (pushIcon == null) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "could not create push notification icon");
            MRGSLog.error(TAG + " could not create push notification icon");
        }
    }

    /**
     * Resolves the small icon name in this order: manifest meta-data, then the options' pushIcon,
     * then the entry name of the app's launcher icon.
     */
    private @NonNull String obtainSmallIcon(@Nullable Bundle options) {
        Context context = MRGService.getAppContext();

        String icon = null;
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            icon = appInfo.metaData.getString(EXTRA_META_DATA_SMALL_ICON);
        } catch (Throwable ex) {
            MRGSLog.d(TAG + " could not take small icon from manifest");
        }

        if (isEmpty(icon) && options != null) {
            icon = options.getString(OPTION_PUSH_ICON_KEY, null);
        }

        if (isEmpty(icon)) {
            // Example: a launcher icon declared as @mipmap/ic_launcher gives the name ic_launcher.
            int resId = context.getApplicationInfo().icon;
            icon = context.getResources().getResourceEntryName(resId);
        }

        return icon;
    }

    /**
     * Uses the same lookup as the small icon, with the pushLargeIcon option but no launcher
     * fallback, so it may return null.
     */
    private @Nullable String obtainLargeIcon(@Nullable Bundle options) {
        Context context = MRGService.getAppContext();

        String icon = null;
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            icon = appInfo.metaData.getString(EXTRA_META_DATA_LARGE_ICON);
        } catch (Throwable ex) {
            MRGSLog.d(TAG + " could not take large icon from manifest");
        }

        if (isEmpty(icon) && options != null) {
            icon = options.getString(OPTION_PUSH_LARGE_ICON_KEY, null);
        }

        return icon;
    }

    @Override
    public @Nullable String getPushIcon() {
        return pushIcon;
    }

    @Override
    public @Nullable String getPushLargeIcon() {
        return pushLargeIcon;
    }

    @Override
    public void setLocalDelegate(@Nullable MRGSPushNotificationExDelegate delegate) {
        // Delegates are ignored; only a debug line is logged.
        MRGSLog.d(TAG + "setLocalDelegate not supported");
    }

    @Override
    public void setRemoteDelegate(@Nullable MRGSPushNotificationExDelegate delegate) {
        MRGSLog.d(TAG + "setRemoteDelegate not supported");
    }

    @Override
    public void addLocalPush(@NonNull MRGSPushNotification push) {
        MRGSLog.function();

        String title = push.getTitle();
        String message  = push.getMessage();
        // The interval is the push date converted to unix seconds minus the current unix time.
        int interval = (int) (push.getDate().getTime() / 1000) - MRGS.timeUnix();
        // A date in the past is rejected before any image work starts.
        if (interval < 0) {
            MRGSLog.error(TAG + "addLocalPush failed, the notification date cannot be less than the current date");
            return;
        }

        // The developer payload goes to Facebook as a JSON string alongside the title and message.
        String payload = push.getDeveloperPayload().asJsonString();

        try {
            // If no icon resolves, getMedia returns null and Uri.fromFile throws; the catch below
            // logs it, so nothing is scheduled.
            File file = getMedia(MRGService.getAppContext(), push);
            Uri uri = Uri.fromFile(file);
            String scheme = uri.getScheme();
            String path = uri.getPath();
            String full = uri.toString();
            boolean exists = file.exists();
            long size = file.length();
            // Diagnostic text describing the attached image file.
            String info = "uri: " +
                    "scheme: " + scheme +"\n" +
                    "path: " + path +"\n" +
                    "full path: " + full + "\n" +
                    "file exists: " + exists +"\n" +
                    "file size: " + size +"\n";

            MRGSLog.vp(TAG + " " + info);

            MRGSLog.d(TAG + " addLocalPush with interval: " + interval);
            // Passing this as the callback routes the SDK's result to onCompleted.
            AppToUserNotificationSender.scheduleAppToUserNotification(title, message, uri , interval, payload, this);

        } catch (Throwable ex) {
            MRGSLog.d(TAG + " addLocalPush failed: " + ex);
        }
    }

    /**
     * Tries the push's own large icon, then its icon, then the center's large and small icons,
     * keeping the first that yields a non-empty file.
     */
    private @Nullable File getMedia(@NonNull Context context, @NonNull MRGSPushNotification notification) {
        File media = null;

        if (isNotEmpty(notification.getLargeIcon())) {
            media = decodeResource(context, notification.getLargeIcon());
        }

        if (media == null && isNotEmpty(notification.getIcon())) {
            media = decodeResource(context, notification.getIcon());
        }

        if (media == null && isNotEmpty(pushLargeIcon)) {
            media = decodeResource(context, pushLargeIcon);
        }

        if (media == null && isNotEmpty(pushIcon)) {
            media = decodeResource(context, pushIcon);
        }

        return media;
    }

    private @Nullable File decodeResource(@NonNull Context context, @NonNull String iconName) {
        // getBitmap looks the id up again; the id here only names the cache file.
        int id = getImageId(context, iconName);
        Bitmap icon = getBitmap(context, iconName);
        if (icon == null) {
            return null;
        }

        // Files are named by resource id, so every push using the same icon overwrites one file;
        // for example, id 42 gives 42.jpg.
        File path = new File(context.getCacheDir(), id + ".jpg");

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(path) ;
            // Writes JPEG at quality 100; write failures are only printed, and the size check
            // below turns them into a null result.
            icon.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returning null here lets getMedia try the next icon.
        if (path.exists() && path.length() > 0) {
            return path;
        }

        return null;
    }

    private @Nullable Bitmap getBitmap(@NonNull Context context, @NonNull String iconName) {
        int resId = getImageId(context, iconName);
        // An id of 0 means no drawable or mipmap matched, so no decode is attempted.
        return resId != 0 ? BitmapFactory.decodeResource(context.getResources(), resId) : null;
    }

    /**
     * Searches drawable resources first and mipmap second in the app's package, returning 0 when
     * neither has the name.
     */
    private @IdRes int getImageId(@NonNull Context context, @NonNull String iconName) {
        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(iconName, "drawable", packageName);
        if (resId == 0) {
            resId = context.getResources().getIdentifier(iconName, "mipmap", packageName);
        }

        return resId;
    }

    @Override
    public void onCompleted(@NonNull GraphResponse response) {
        if (response.getError() != null) {
            MRGSLog.d(TAG + " addLocalPush error: " + response.getError());
        } else {
            MRGSLog.d(TAG + " addLocalPush succeed");
        }
    }

    @Override
    public void removeLocalPush(int notificationId) {
        MRGSLog.d(TAG + " removeLocalPush not supported");
    }

    @Override
    public @NonNull MRGSList getAllLocalPushes() {
        // Returns a new empty list on each call, since scheduled pushes are not tracked here.
        return new MRGSList();
    }

    @Override
    public @Nullable MRGSPushNotification getLocalPush(int notificationId) {
        return null;
    }

    @Override
    public @NonNull MRGSPushNotificationExDelegate getLocalDelegate() {
        return null;
    }

    @Override
    public void setLocalGroupDelegate(@Nullable MRGSPushNotificationExGroupDelegate delegate) {
    }

    @Override
    public @NonNull MRGSPushNotificationExGroupDelegate getLocalGroupDelegate() {
        return null;
    }

    @Override
    public @NonNull MRGSPushNotificationExDelegate getRemoteDelegate() {
        return null;
    }

    @Override
    public boolean isNotificationsEnabled(int type) {
        // Reports enabled for every type, in line with enable and disable only logging.
        return true;
    }

    @Override
    public void enableNotifications(int type) {
        MRGSLog.d(TAG + " enableNotifications not supported");
    }

    @Override
    public void disableNotifications(int type) {
        MRGSLog.d(TAG + " disableNotifications not supported");
    }

    @Override
    public void createNotificationChannel(@NonNull Context context, @NonNull MRGSPushNotificationChannel channel) {
        MRGSLog.d(TAG + " createNotificationChannel not supported");
    }

    @Override
    public void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSPushNotificationChannelsGroup group) {
        MRGSLog.d(TAG + " createNotificationChannelGroup not supported");
    }

    @Override
    public boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId) {
        // Channels are not supported, so lookups report them absent and the list getters return
        // empty lists.
        return false;
    }

    @Override
    public @NonNull List<MRGSPushNotificationChannel> getNotificationChannels(@NonNull Context context) {
        return Collections.emptyList();
    }

    @Override
    public boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupId) {
        return false;
    }

    @Override
    public @NonNull List<MRGSPushNotificationChannelsGroup> getNotificationChannelGroups(@NonNull Context context) {
        return Collections.emptyList();
    }

    @Override
    public void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId) {
        MRGSLog.d(TAG + " deleteNotificationChannel not supported");
    }

    @Override
    public void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupId) {
        MRGSLog.d(TAG + " deleteNotificationChannelGroup not supported");
    }

    @Override
    public boolean areNotificationsEnabled(@NonNull Context context) {
        return true;
    }
}
