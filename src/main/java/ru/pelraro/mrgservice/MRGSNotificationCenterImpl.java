/*
 * A single process-wide notification center that forwards every call to a backend chosen at
 * initialization. getInstance creates the instance lazily with double-checked locking on the
 * class, and the volatile field makes other threads see it fully built. initialize(Bundle) picks
 * the Facebook notification center when the billing option equals facebook-cloud and the default
 * center otherwise, returning false if construction throws. The no-argument overload first reads
 * the options from the app's settings file. Every interface method delegates to base, so
 * initialize must succeed before any of them is called.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.mrgservice.internal.facebook.FacebookNotificationCenter;

public class MRGSNotificationCenterImpl implements MRGSNotificationCenter {

    private static final String TAG = "MRGSNotification";
    /**
     * Declared with the interface type, but the only value ever stored is an instance of this
     * class, which initialize and isInitialized cast back to reach base.
     */
    private static volatile MRGSNotificationCenter instance;
    /**
     * Backend that every delegating method calls; it is null until initialize succeeds and is
     * replaced on each later successful call, while a constructor that throws leaves the previous
     * backend in place.
     */
    private MRGSNotificationCenter base;

    public static MRGSNotificationCenter getInstance() {
        if (instance == null) {
            synchronized (MRGSNotificationCenterImpl.class) {
                if (instance == null) {
                    instance = new MRGSNotificationCenterImpl();
                }
            }
        }
        return instance;
    }

    /**
     * A null bundle selects the default center, which is constructed with that null.
     */
    public static boolean initialize(@Nullable Bundle notificationParams) {
        MRGSNotificationCenterImpl mrgsNotificationCenter = (MRGSNotificationCenterImpl) getInstance();
        try {
            if (notificationParams != null && "facebook-cloud".equals(notificationParams.getString("billing"))) {
                mrgsNotificationCenter.base = new FacebookNotificationCenter(notificationParams);
            } else {
                mrgsNotificationCenter.base = new NotificationCenterDefault(notificationParams);
            }
        } catch (Throwable e) {
            MRGSLog.d(TAG + " Initialized failed: " + e);
            return false;
        }
        return true;
    }

    static boolean initialize() {
        Context context = MRGService.getAppContext();
        // Without an app context there is no settings file to read, so nothing is initialized and
        // false is returned.
        if (context != null) {
            MRGSSettings settings = new MRGSSettings();
            settings.readSettingFile(context);
            return initialize(settings.getOptions());
        }
        return false;
    }

    /**
     * Also requires both push icons to be set; the && checks stop at a null base, so the icon
     * getters are never called on a missing backend.
     */
    static boolean isInitialized() {
        MRGSNotificationCenterImpl mrgsNotificationCenter = (MRGSNotificationCenterImpl) getInstance();
        return (mrgsNotificationCenter.base != null
                && mrgsNotificationCenter.getPushIcon() != null
                && mrgsNotificationCenter.getPushLargeIcon() != null);
    }

    /**
     * Private so getInstance is the only way to obtain the object.
     */
    private MRGSNotificationCenterImpl() {
    }

    @Override
    @Nullable
    public String getPushIcon() {
        // Calls through base, so this throws NullPointerException until initialize has succeeded;
        // the same holds for every method below.
        return base.getPushIcon();
    }

    @Override
    @Nullable
    public String getPushLargeIcon() {
        return base.getPushLargeIcon();
    }

    @Override
    @NonNull
    public MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getLocalDelegate() {
        return base.getLocalDelegate();
    }

    @Override
    public void setLocalDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate) {
        base.setLocalDelegate(delegate);
    }

    @Override
    public @NonNull
    MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate getLocalGroupDelegate() {
        return base.getLocalGroupDelegate();
    }

    @Override
    public void setLocalGroupDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate delegate) {
        base.setLocalGroupDelegate(delegate);
    }

    @Override
    @NonNull
    public MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getRemoteDelegate() {
        return base.getRemoteDelegate();
    }

    @Override
    public void setRemoteDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate) {
        base.setRemoteDelegate(delegate);
    }

    @Override
    public void addLocalPush(@NonNull MRGSPushNotification pushNotification) {
        base.addLocalPush(pushNotification);
    }

    @Override
    public void removeLocalPush(int id) {
        base.removeLocalPush(id);
    }

    @Override
    @Nullable
    public MRGSPushNotification getLocalPush(int id) {
        return base.getLocalPush(id);
    }

    @Override
    @NonNull
    public MRGSList getAllLocalPushes() {
        return base.getAllLocalPushes();
    }

    /**
     * The int argument is passed unchanged, and its meaning is left to the backend.
     */
    @Override
    public void enableNotifications(int context) {
        base.enableNotifications(context);
    }

    @Override
    public void disableNotifications(int context) {
        base.disableNotifications(context);
    }


    @Override
    public boolean isNotificationsEnabled(int context) {
        return base.isNotificationsEnabled(context);
    }

    @Override
    public boolean areNotificationsEnabled(@NonNull Context context) {
        return base.areNotificationsEnabled(context);
    }

    @Override
    public void createNotificationChannel(@NonNull Context context, @NonNull MRGSPushNotification.MRGSPushNotificationChannel channel) {
        base.createNotificationChannel(context, channel);
    }

    @Override
    public void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSPushNotification.MRGSPushNotificationChannelsGroup group) {
        base.createNotificationChannelGroup(context, group);
    }

    @Override
    public boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId) {
        return base.isNotificationChannelExists(context, channelId);
    }

    @Override
    public boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupId) {
        return base.isNotificationGroupExists(context, groupId);
    }

    @Override
    @NonNull
    public List<MRGSPushNotification.MRGSPushNotificationChannel> getNotificationChannels(@NonNull Context context) {
        return base.getNotificationChannels(context);
    }

    @Override
    @NonNull
    public List<MRGSPushNotification.MRGSPushNotificationChannelsGroup> getNotificationChannelGroups(@NonNull Context context) {
        return base.getNotificationChannelGroups(context);

    }

    @Override
    public void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId) {
        base.deleteNotificationChannel(context, channelId);
    }

    @Override
    public void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupId) {
        base.deleteNotificationChannelGroup(context, groupId);
    }
}
