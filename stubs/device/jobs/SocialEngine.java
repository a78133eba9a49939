/*
 * Part of the device stand-in: the engine's side of the social plugins. The engine's scripts hand
 * the plugins Java proxies of their callback interfaces (as the engine's Java proxies do); these
 * print each call that reaches the engine. Also the platform environment: the engine's current
 * activity.
 */
package device.jobs;

import android.app.Activity;

import com.facebook.FacebookException;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.SocialUser;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import device.Device;
import device.Logcat;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

public final class SocialEngine {
    private SocialEngine() {
    }

    /** The engine's current activity; when the start did not end on it, the job starts it. */
    public static ASocialPlatformEnvironment environment(final Activity game) throws Exception {
        // what the plugins log (through SLF4J to Android's log) is shown
        Logcat.start(true);
        if (UnityPlayer.currentActivity == null) {
            Device.follow(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
        }
        return () -> UnityPlayer.currentActivity != null ? UnityPlayer.currentActivity : game;
    }

    /** The calls that have reached the engine, as printed. */
    public static final List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** A proxy of the callback interface that prints "[engine] Interface.method(args)". */
    public static <T> T callbacks(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("toString") ? "engine:" + type.getSimpleName()
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : proxy == args[0];
            }
            List<String> shown = new ArrayList<>();
            for (Object arg : args == null ? new Object[0] : args) {
                shown.add(show(arg));
            }
            String call = type.getSimpleName() + "." + method.getName() + "(" + String.join(", ", shown) + ")";
            heard.add(call);
            System.out.println("[engine] " + call);
            return null;
        }));
    }

    public static String show(Object value) {
        if (value instanceof SocialUser) {
            SocialUser u = (SocialUser) value;
            return "SocialUser{id=" + u.id + ", alias=" + u.alias + ", avatarUrl=" + u.avatarUrl + "}";
        }
        if (value instanceof FacebookException) {
            return "FacebookException(" + ((FacebookException) value).getMessage() + ")";
        }
        if (value instanceof Object[]) {
            return Arrays.toString((Object[]) value);
        }
        if (value instanceof byte[]) {
            return "\"" + new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8) + "\"";
        }
        return String.valueOf(value);
    }

    /** Prints what a plugin call returned to the engine. */
    public static void returned(String call, Object value) {
        System.out.println("[engine] " + call + " -> " + show(value));
    }
}
