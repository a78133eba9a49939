/*
 * Stand-in for the Play Games services on this machine (the other end of the Play Games client
 * stand-in, com.google.android.gms.games): the device's account, players and friends, the game's
 * achievements and leaderboards, saved games and gift/wish requests, kept in memory. A job or test
 * sets up the game's side (achievements, leaderboards) and what other players and devices do.
 */
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class PlayGamesServer {
    private static volatile PlayGamesServer sInstance = new PlayGamesServer();

    public static PlayGamesServer get() {
        return sInstance;
    }

    /** Forgets everything: a new service. */
    public static PlayGamesServer reset() {
        sInstance = new PlayGamesServer();
        return sInstance;
    }

    public static final class AchievementDef {
        public final String id;
        public final String name;
        /** 0 for a standard (unlock only) achievement. */
        public final int totalSteps;
        public final boolean hidden;

        AchievementDef(String id, String name, int totalSteps, boolean hidden) {
            this.id = id;
            this.name = name;
            this.totalSteps = totalSteps;
            this.hidden = hidden;
        }
    }

    public static final class ScoreEntry {
        public final String playerId;
        public final long score;
        public final long time;

        ScoreEntry(String playerId, long score, long time) {
            this.playerId = playerId;
            this.score = score;
            this.time = time;
        }
    }

    public static final class SnapshotRecord {
        public final byte[] data;
        public final String description;
        public final long modified;
        public final int version;
        public final long playedTime;
        public final long progress;

        SnapshotRecord(byte[] data, String description, long modified, int version) {
            this(data, description, modified, version, 0, 0);
        }

        SnapshotRecord(byte[] data, String description, long modified, int version, long playedTime, long progress) {
            this.data = data;
            this.description = description;
            this.modified = modified;
            this.version = version;
            this.playedTime = playedTime;
            this.progress = progress;
        }
    }

    public static final class RequestRecord {
        public final String id;
        public final String senderId;
        public final String recipientId;
        public final int type;
        public final byte[] data;
        public final long created;
        public final long expires;
        public volatile boolean accepted;

        RequestRecord(String id, String senderId, String recipientId, int type, byte[] data, long created, long expires) {
            this.id = id;
            this.senderId = senderId;
            this.recipientId = recipientId;
            this.type = type;
            this.data = data;
            this.created = created;
            this.expires = expires;
        }
    }

    private volatile String mDeviceAccount;
    private volatile boolean mOnline = true;
    private final Map<String, String> mNames = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> mFriends = new ConcurrentHashMap<>();
    private final Map<String, AchievementDef> mAchievements = new LinkedHashMap<>();
    private final Map<String, Integer> mSteps = new ConcurrentHashMap<>();
    private final Set<String> mUnlocked = ConcurrentHashMap.newKeySet();
    private final Set<String> mRevealed = ConcurrentHashMap.newKeySet();
    private final Map<String, String> mLeaderboards = new LinkedHashMap<>();
    private final Map<String, List<ScoreEntry>> mScores = new ConcurrentHashMap<>();
    private final Map<String, SnapshotRecord> mSnapshots = new ConcurrentHashMap<>();
    private final List<RequestRecord> mRequests = new CopyOnWriteArrayList<>();
    private final Map<String, Consumer<RequestRecord>> mListeners = new ConcurrentHashMap<>();
    private final AtomicInteger mIds = new AtomicInteger(500);

    // The game's side and the world around the device

    public PlayGamesServer addPlayer(String id, String displayName) {
        mNames.put(id, displayName);
        mFriends.putIfAbsent(id, ConcurrentHashMap.newKeySet());
        return this;
    }

    public PlayGamesServer befriend(String a, String b) {
        mFriends.get(a).add(b);
        mFriends.get(b).add(a);
        return this;
    }

    /** The account signed in on this device (null: none, sign-in fails). */
    public PlayGamesServer setDeviceAccount(String id) {
        mDeviceAccount = id;
        return this;
    }

    public synchronized PlayGamesServer defineAchievement(String id, String name, int totalSteps, boolean hidden) {
        mAchievements.put(id, new AchievementDef(id, name, totalSteps, hidden));
        return this;
    }

    public synchronized PlayGamesServer defineLeaderboard(String id, String name) {
        mLeaderboards.put(id, name);
        return this;
    }

    /** A saved game written by another device of the player. */
    public void writeSnapshotElsewhere(String playerId, String name, byte[] data, String description) {
        SnapshotRecord old = mSnapshots.get(playerId + "/" + name);
        mSnapshots.put(playerId + "/" + name, new SnapshotRecord(data, description, System.currentTimeMillis(), old == null ? 1 : old.version + 1));
    }

    /** Whether the device reaches the service; offline, saved games stay on the device. */
    public PlayGamesServer setOnline(boolean online) {
        mOnline = online;
        return this;
    }

    // What the client stand-in asks

    public boolean online() {
        return mOnline;
    }

    public String deviceAccount() {
        return mDeviceAccount;
    }

    public String displayName(String id) {
        return mNames.getOrDefault(id, id);
    }

    public Set<String> friends(String id) {
        return mFriends.getOrDefault(id, Set.of());
    }

    public synchronized List<AchievementDef> achievements() {
        return new ArrayList<>(mAchievements.values());
    }

    public synchronized AchievementDef achievement(String id) {
        return mAchievements.get(id);
    }

    public int steps(String playerId, String id) {
        return mSteps.getOrDefault(playerId + "/" + id, 0);
    }

    public boolean unlocked(String playerId, String id) {
        return mUnlocked.contains(playerId + "/" + id);
    }

    public boolean revealed(String playerId, String id) {
        AchievementDef def = achievement(id);
        return def != null && (!def.hidden || mRevealed.contains(playerId + "/" + id) || unlocked(playerId, id));
    }

    public void unlock(String playerId, String id) {
        if (achievement(id) != null) {
            mUnlocked.add(playerId + "/" + id);
        }
    }

    /** Steps only grow, up to the total; reaching it unlocks. Standard achievements take none. */
    public void setSteps(String playerId, String id, int steps) {
        AchievementDef def = achievement(id);
        if (def == null || def.totalSteps <= 0) {
            return;
        }
        int now = Math.max(steps(playerId, id), Math.min(def.totalSteps, steps));
        mSteps.put(playerId + "/" + id, now);
        if (now > 0) {
            mRevealed.add(playerId + "/" + id);
        }
        if (now >= def.totalSteps) {
            mUnlocked.add(playerId + "/" + id);
        }
    }

    public synchronized String leaderboard(String id) {
        return mLeaderboards.get(id);
    }

    public synchronized Map<String, String> leaderboards() {
        return new LinkedHashMap<>(mLeaderboards);
    }

    /** Keeps each player's best (highest) score with the time it was made. */
    public synchronized void submitScore(String leaderboardId, String playerId, long score, long time) {
        if (leaderboard(leaderboardId) == null) {
            return;
        }
        List<ScoreEntry> entries = mScores.computeIfAbsent(leaderboardId, k -> new CopyOnWriteArrayList<>());
        for (ScoreEntry e : entries) {
            if (e.playerId.equals(playerId)) {
                if (e.score >= score) {
                    return;
                }
                entries.remove(e);
            }
        }
        entries.add(new ScoreEntry(playerId, score, time));
    }

    public List<ScoreEntry> scores(String leaderboardId) {
        return new ArrayList<>(mScores.getOrDefault(leaderboardId, List.of()));
    }

    public SnapshotRecord snapshot(String playerId, String name) {
        return mSnapshots.get(playerId + "/" + name);
    }

    /** Stores a new version if base is still the latest; else keeps the latest and answers false. */
    public synchronized boolean commitSnapshot(String playerId, String name, int base, byte[] data, String description) {
        SnapshotRecord old = mSnapshots.get(playerId + "/" + name);
        int latest = old == null ? 0 : old.version;
        if (latest != base) {
            return false;
        }
        mSnapshots.put(playerId + "/" + name, new SnapshotRecord(data, description, System.currentTimeMillis(), latest + 1));
        return true;
    }

    /** Sends a request; the recipient's listener (if any) hears of it. */
    public RequestRecord sendRequest(String senderId, String recipientId, int type, byte[] data, int lifetimeDays) {
        long now = System.currentTimeMillis();
        RequestRecord r = new RequestRecord(String.valueOf(mIds.incrementAndGet()), senderId, recipientId, type, data,
                now, now + lifetimeDays * 86_400_000L);
        mRequests.add(r);
        Consumer<RequestRecord> listener = mListeners.get(recipientId);
        if (listener != null) {
            listener.accept(r);
        }
        return r;
    }

    public RequestRecord request(String id) {
        for (RequestRecord r : mRequests) {
            if (r.id.equals(id)) {
                return r;
            }
        }
        return null;
    }

    /** The pending requests that a player has received, oldest first. */
    public List<RequestRecord> inbox(String playerId) {
        List<RequestRecord> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (RequestRecord r : mRequests) {
            if (r.recipientId.equals(playerId) && !r.accepted && r.expires > now) {
                out.add(r);
            }
        }
        return out;
    }

    public void listen(String playerId, Consumer<RequestRecord> listener) {
        if (listener == null) {
            mListeners.remove(playerId);
        } else {
            mListeners.put(playerId, listener);
        }
    }

    // The v2 client's calls (com.google.android.gms.games.*Client)

    private final Map<String, String> mAuthCodes = new ConcurrentHashMap<>();
    private final Map<String, Long> mEvents = new ConcurrentHashMap<>();

    public void reveal(String playerId, String id) {
        if (achievement(id) != null) {
            mRevealed.add(playerId + "/" + id);
        }
    }

    /** A saved game with its played time and progress, written by another device of the player. */
    public void writeSnapshotElsewhere(String playerId, String name, byte[] data, String description, long playedTime, long progress) {
        SnapshotRecord old = mSnapshots.get(playerId + "/" + name);
        mSnapshots.put(playerId + "/" + name, new SnapshotRecord(data, description, System.currentTimeMillis(),
                old == null ? 1 : old.version + 1, playedTime, progress));
    }

    /** As commitSnapshot, with the played time and progress that resolution policies compare. */
    public synchronized boolean commitSnapshot(String playerId, String name, int base, byte[] data, String description, long playedTime, long progress) {
        SnapshotRecord old = mSnapshots.get(playerId + "/" + name);
        int latest = old == null ? 0 : old.version;
        if (latest != base) {
            return false;
        }
        mSnapshots.put(playerId + "/" + name, new SnapshotRecord(data, description, System.currentTimeMillis(), latest + 1, playedTime, progress));
        return true;
    }

    /** The names of the player's saved games, sorted. */
    public List<String> snapshotNames(String playerId) {
        List<String> names = new ArrayList<>();
        for (String key : mSnapshots.keySet()) {
            if (key.startsWith(playerId + "/")) {
                names.add(key.substring(playerId.length() + 1));
            }
        }
        java.util.Collections.sort(names);
        return names;
    }

    /** A one-time code that the game's server (clientId) exchanges for the player's access. */
    public String issueAuthCode(String playerId, String clientId) {
        String code = "4/" + java.util.UUID.randomUUID();
        mAuthCodes.put(code, playerId + " for " + clientId);
        return code;
    }

    /** Who a code was issued to and for which client, or null. */
    public String redeemAuthCode(String code) {
        return mAuthCodes.remove(code);
    }

    public void recordEvent(String playerId, String eventId, long increment) {
        mEvents.merge(playerId + "/" + eventId, increment, Long::sum);
    }
}
