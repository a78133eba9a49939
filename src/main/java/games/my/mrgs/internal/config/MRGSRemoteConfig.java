package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.utils.ThreadUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The latest config from the SDK's server (null until one came), and who hears of new ones.
 */
public final class MRGSRemoteConfig {

    public interface OnUpdateConfigListener {
        void onConfigUpdated(@NonNull MRGSConfig config);
    }

    private static final MRGSRemoteConfig instance = new MRGSRemoteConfig();

    private final List<OnUpdateConfigListener> listeners = new CopyOnWriteArrayList<>();
    private volatile MRGSConfig latestConfig;

    public static MRGSRemoteConfig getInstance() {
        return instance;
    }

    private MRGSRemoteConfig() {
    }

    @Nullable
    public MRGSConfig getLatestConfig() {
        return latestConfig;
    }

    public void addListener(@NonNull OnUpdateConfigListener listener) {
        listeners.add(listener);
    }

    public void removeListener(@NonNull OnUpdateConfigListener listener) {
        listeners.remove(listener);
    }

    /** Takes a new config from the server's answer and tells the listeners on the main thread. */
    public MRGSConfig update(@NonNull JSONObject json) {
        final MRGSConfig config = MRGSConfig.from(json);
        latestConfig = config;
        for (OnUpdateConfigListener listener : listeners) {
            ThreadUtils.runOnUiThread(() -> listener.onConfigUpdated(config));
        }
        return config;
    }
}
