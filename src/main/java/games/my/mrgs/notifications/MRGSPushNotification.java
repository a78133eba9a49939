package games.my.mrgs.notifications;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;

import java.util.Date;

/**
 * A notification: a local one that the game schedules for its date, or one that a click on a
 * shown notification hands back to the game's delegate. The options besides id, title, message
 * and date (icons, sound, badge, group, channel, custom views, payload) stay at their defaults:
 * the default icon and channel, no payload.
 */
public class MRGSPushNotification {
    private final int id;
    @Nullable private final String title;
    @NonNull private final String message;
    @NonNull private final Date date;

    public MRGSPushNotification(int id, @Nullable String title, @NonNull String message, @NonNull Date date) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.date = date;
    }

    public int getId() {
        return id;
    }

    /** Null: the app's name is shown. */
    @Nullable
    public String getTitle() {
        return title;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    /** When the notification is shown. */
    @NonNull
    public Date getDate() {
        return date;
    }

    /** The small icon's resource name; null: the module's push icon. */
    @Nullable
    public String getIcon() {
        return null;
    }

    @Nullable
    public String getLargeIcon() {
        return null;
    }

    @Nullable
    public String getSound() {
        return null;
    }

    public int getBadgeNumber() {
        return 0;
    }

    @Nullable
    public String getGroupId() {
        return null;
    }

    @Nullable
    public String getGroupTitle() {
        return null;
    }

    @Nullable
    public String getGroupMessage() {
        return null;
    }

    /** Notification.VISIBILITY_PRIVATE */
    public int getVisibility() {
        return 0;
    }

    @Nullable
    public MRGSMap getDeveloperPayload() {
        return null;
    }

    /** A layout's resource id; 0: none. */
    public int getCustomViewId() {
        return 0;
    }

    public int getCustomGroupCounterId() {
        return 0;
    }

    @NonNull
    public MRGSMap getCustomImage() {
        return new MRGSMap();
    }

    @NonNull
    public MRGSMap getCustomText() {
        return new MRGSMap();
    }

    @NonNull
    public MRGSMap getCustomTextStrings() {
        return new MRGSMap();
    }

    @Nullable
    public String getChannelId() {
        return null;
    }

    @Nullable
    public String getChannelName() {
        return null;
    }

    @Nullable
    public String getChannelGroupId() {
        return null;
    }

    @Nullable
    public String getChannelGroupName() {
        return null;
    }

    @Override
    public String toString() {
        return "MRGSPushNotification{id=" + id + ", title=" + title + ", message=" + message + ", date=" + date + "}";
    }
}
