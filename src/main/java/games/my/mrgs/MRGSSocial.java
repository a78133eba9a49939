/*
 * Reports social-network events by putting requests into MRGSTransferManager's sending buffer.
 * Each request is a map whose "GET" part names the action and whose "POST" part carries the data.
 */
package games.my.mrgs;

import android.os.Bundle;

import games.my.mrgs.internal.MRGSTransferManager;

import java.util.List;

/**
 * Sign-ins through social networks, reported to the SDK's server.
 */
public final class MRGSSocial {
    private MRGSSocial() {
    }

    public interface ShareCallback {
        void onSuccess();

        void onError(MRGSError error);
    }

    public interface GameRequestResultCallback {
        void onSuccess(List<String> users);

        void onError(MRGSError error);
    }

    public interface GameRequestCallback {
        void onSuccess(MRGSList requests);

        void onError(MRGSError error);
    }

    /** Reports a sign-in through the named network (e.g. "google_games"). */
    public static void onLogin(String social) {
        MRGSLog.d("MRGSSocial onLogin " + social);
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "socialLogin"))
                .addObject("POST", new MRGSMap("social", social)));
    }

    /** Reports the signed-in user's profile (the bundle's string values). */
    public static void setUserInfo(Bundle info) {
        // With no bundle, nothing is sent.
        if (info == null) {
            return;
        }
        MRGSMap post = new MRGSMap();
        // Every non-null value is sent as its string form, so numbers and booleans arrive as text:
        // an int 25 becomes "25". Null values are left out.
        for (String key : info.keySet()) {
            Object value = info.get(key);
            if (value != null) {
                post.put(key, String.valueOf(value));
            }
        }
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "socialUserInfo"))
                .addObject("POST", post));
    }
}
