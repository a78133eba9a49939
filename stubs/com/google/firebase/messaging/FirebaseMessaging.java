/*
 * Stand-in for Firebase Cloud Messaging's client (com.google.firebase:firebase-messaging). The
 * served AAR needs some twenty more Firebase, transport and Play services artifacts and gets its
 * token only from the device's Google Play services app and Google's own hosts; here the token
 * comes from the push service stand-in, push.PushService.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import push.PushService;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** The app's registration token, asked for off the main thread. */
    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                source.setResult(PushService.token(PushService.GOOGLE));
            } catch (RuntimeException e) {
                source.setException(e);
            }
        }, "FirebaseMessaging").start();
        return source.getTask();
    }
}
