/*
 * Stand-in for the push services that reach the device (Firebase Cloud Messaging through Google
 * Play services, Huawei Push Kit): issues the app one token per service, kept by the service, and
 * hands a new token and each data message to the app's messaging service, found in the manifest by
 * the service's intent filter, as the push service would.
 */
package push;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class PushService {
    public static final String GOOGLE = "com.google.firebase.MESSAGING_EVENT";
    public static final String HUAWEI = "com.huawei.push.action.MESSAGING_EVENT";

    private PushService() {
    }

    /** The app's token for the service (its event action); a new one also goes to the app's service. */
    public static synchronized String token(String service) {
        SharedPreferences tokens = RuntimeEnvironment.getApplication().getSharedPreferences("push.service.tokens", Context.MODE_PRIVATE);
        String token = tokens.getString(service, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            tokens.edit().putString(service, token).commit();
            System.out.println("[push-service] new token for " + RuntimeEnvironment.getApplication().getPackageName() + ": " + token);
            Intent intent = new Intent(service).putExtra("token", token);
            new Handler(Looper.getMainLooper()).post(() -> deliver(intent));
        }
        return token;
    }

    /** Sends a data message to the app through the service (its event action). */
    public static void send(String service, Map<String, String> data) {
        System.out.println("[push-service] message: " + data);
        Intent intent = new Intent(service);
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        deliver(intent);
    }

    /** Starts the app's service that handles the intent's action; none: nothing happens. */
    private static void deliver(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(intent.setPackage(app.getPackageName()), 0);
        if (info == null) {
            System.out.println("[push-service] the app has no service for " + intent.getAction());
            return;
        }
        try {
            Class<? extends Service> cls = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
