/*
 * Gets the push token from Firebase Cloud Messaging and reports it as a token of the "google"
 * provider. The result arrives through the task's completion listener, so getToken returns before
 * the callback runs.
 */
package games.my.mrgs.notifications.internal.google;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessaging;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.PushMessaging;
import games.my.mrgs.notifications.internal.PushTokenInfo;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Firebase Cloud Messaging's client: the token is Firebase's registration token.
 */
public class GooglePushMessaging implements PushMessaging {
    private static final String TAG = "GooglePushMessaging";

    @Override
    public void initialize(@NonNull Context context) {
        // Firebase starts with the app; nothing to do.
        MRGSLog.function();
    }

    @Override
    public void getToken(@NonNull Consumer<PushTokenInfo> callback) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed task and a successful one with no token both give the callback null after
            // logging the exception, which is null in the second case.
            if (task.isSuccessful() && task.getResult() != null) {
                callback.accept(new PushTokenInfo("google", task.getResult()));
            } else {
                MRGSLog.vp(TAG + " getToken failed: " + task.getException());
                callback.accept(null);
            }
        });
    }
}
