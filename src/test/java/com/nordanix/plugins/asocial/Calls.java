package com.nordanix.plugins.asocial;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The engine's side in tests: a callbacks proxy that records "method(args)" of each call. */
public final class Calls {
    public final List<String> list = new CopyOnWriteArrayList<>();

    public <T> T of(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "calls";
            }
            List<String> shown = new ArrayList<>();
            for (Object arg : args == null ? new Object[0] : args) {
                shown.add(arg instanceof Object[] ? Arrays.toString((Object[]) arg)
                        : arg instanceof SocialUser ? ((SocialUser) arg).alias : arg instanceof Exception ? ((Exception) arg).getMessage() : String.valueOf(arg));
            }
            list.add(method.getName() + "(" + String.join(", ", shown) + ")");
            return null;
        }));
    }

    /** Runs the main looper until a call starting with prefix has come (or 5 s); fails if none came. */
    public String await(String prefix) throws InterruptedException {
        until(() -> last(prefix) != null);
        org.junit.Assert.assertNotNull("no call " + prefix, last(prefix));
        return last(prefix);
    }

    public String last(String prefix) {
        String found = null;
        for (String call : list) {
            if (call.startsWith(prefix)) {
                found = call;
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds (or 5 s). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Lets queued work (worker threads posting back) finish. */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
