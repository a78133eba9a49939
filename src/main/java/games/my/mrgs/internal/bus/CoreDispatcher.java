package games.my.mrgs.internal.bus;

import games.my.mrgs.utils.optional.Consumer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands events between parts of the SDK that don't know each other: the push token.
 */
public final class CoreDispatcher {
    private static final List<Consumer<String>> pushTokenListeners = new CopyOnWriteArrayList<>();

    private CoreDispatcher() {
    }

    public static void addPushTokenListener(Consumer<String> listener) {
        pushTokenListeners.add(listener);
    }

    public static void dispatchFirebasePushToken(String token) {
        for (Consumer<String> listener : pushTokenListeners) {
            listener.accept(token);
        }
    }
}
