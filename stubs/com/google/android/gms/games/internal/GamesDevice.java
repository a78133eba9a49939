/* Stand-in for the Play Games services client v2 (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import server.PlayGamesServer;

/**
 * The device's side of the v2 clients: whether the SDK was initialized, which player signed in to
 * the game on this device, and the saved games that this device could not send yet. It starts
 * afresh with each new games service (PlayGamesServer.reset()).
 */
public final class GamesDevice {
    /** One connection to the service: calls are worked on in the order that they were made. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "play-games");
        t.setDaemon(true);
        return t;
    });
    private static GamesDevice sInstance;
    private static PlayGamesServer sServer;

    public volatile boolean initialized;
    /** The player signed in to the game on this device, or null. */
    public volatile String signedIn;
    /** Saved games committed while the service could not take them: player/name to the copy. */
    public final Map<String, LocalCopy> localCopies = new ConcurrentHashMap<>();

    public static final class LocalCopy {
        public final byte[] data;
        public final String description;
        public final long modified;
        public final long playedTime;
        public final long progress;
        /** The service's version that the copy was opened at. */
        public final int base;

        public LocalCopy(byte[] data, String description, long modified, long playedTime, long progress, int base) {
            this.data = data;
            this.description = description;
            this.modified = modified;
            this.playedTime = playedTime;
            this.progress = progress;
            this.base = base;
        }
    }

    public static synchronized GamesDevice get() {
        if (sInstance == null || sServer != PlayGamesServer.get()) {
            sServer = PlayGamesServer.get();
            sInstance = new GamesDevice();
        }
        return sInstance;
    }

    /** The player signed in to the game; else the call fails as the service does (SIGN_IN_REQUIRED). */
    public String player() throws ApiException {
        String me = signedIn;
        if (me == null || !me.equals(PlayGamesServer.get().deviceAccount())) {
            throw new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "The player is not signed in."));
        }
        return me;
    }

    /** Work that the service does: run on a worker thread; listeners hear of it on the main thread. */
    public static <T> Task<T> call(Callable<T> work) {
        return Tasks.call(WORKER, work);
    }
}
