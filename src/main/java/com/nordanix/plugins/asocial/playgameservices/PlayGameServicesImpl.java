/*
 * Each request goes to the Play Games API as an asynchronous call whose result callback stores
 * what came back in this object's maps and fields, then reports to the static
 * PlayGameServicesCallbacks. The engine then pulls details through the getters, keyed by
 * leaderboard id, achievement id or request id. setPlatformEnvironmentAndCallbacks must run before
 * Init and before any result arrives, since both static fields are dereferenced without checks.
 * Achievement totals come from LoadAchievements, which runs after every successful sign-in, and
 * UpdateAchievement relies on them. A conflicting saved game is held in mConflict until
 * resolveConflict picks a side.
 */
package com.nordanix.plugins.asocial.playgameservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.basegameutils.BaseGameImpl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Play Games work behind PlayGameServicesGlu: sign-in through the GameHelper, leaderboards,
 * achievements, one saved game ("cloudsave") and gift/wish requests. Results reach the engine
 * through PlayGameServicesCallbacks; the getters read what the last results left.
 */
public class PlayGameServicesImpl extends BaseGameImpl {
    private static final Logger sLog = LoggerFactory.getLogger(PlayGameServicesImpl.class);

    /**
     * Used for the leaderboard and achievement screens; onActivityResult takes no action of its
     * own for it.
     */
    static final int RC_UNUSED = 5001;
    /**
     * The accepted requests this screen returns are read into mPendingAccepted in
     * onActivityResult.
     */
    static final int RC_INBOX = 5002;
    /**
     * onActivityResult reports only whether this screen returned RESULT_OK.
     */
    static final int RC_SEND_REQUEST = 5003;
    /**
     * Both loading and saving open this one name with the create flag set, so the first open
     * creates it.
     */
    static final String SNAPSHOT_NAME = "cloudsave";
    /**
     * Passed to getSendIntent as the request lifetime in days.
     */
    static final int REQUEST_LIFETIME_DAYS = 7;

    /**
     * Static, so every instance shares one environment and one callback target; the last call to
     * setPlatformEnvironmentAndCallbacks wins.
     */
    private static ASocialPlatformEnvironment sPlatformEnvironment;
    private static PlayGameServicesCallbacks sCallbacks;

    /** Set once the "not available" dialog has been shown, so it shows only once. */
    public boolean hasDisplayedWarning = false;

    /**
     * Each successful load replaces the list for its leaderboard; a failed load leaves the earlier
     * list in place.
     */
    private final Map<String, List<LeaderboardScore>> mRetrievedScores = new HashMap<>();
    private final Map<String, Float> mAchievementProgress = new HashMap<>();
    /**
     * 0 marks a standard achievement. An id missing before LoadAchievements is also treated as
     * standard by UpdateAchievement.
     */
    private final Map<String, Integer> mAchievementTotalSteps = new HashMap<>();
    /**
     * Insertion order keeps the id arrays in arrival order; a repeated id replaces its entry
     * without moving it.
     */
    private final Map<String, GameRequest> mPendingAccepted = new LinkedHashMap<>();
    private final Map<String, GameRequest> mNewGifts = new LinkedHashMap<>();
    private final Map<String, GameRequest> mNewWishes = new LinkedHashMap<>();
    /**
     * Null until the first successful load, save or conflict resolution.
     */
    private byte[] mCloudSave = null;
    private String mDescriptor = null;
    /**
     * A later conflict overwrites an unresolved one.
     */
    private Snapshots.OpenSnapshotResult mConflict = null;

    public static void setPlatformEnvironmentAndCallbacks(ASocialPlatformEnvironment platformEnvironment, PlayGameServicesCallbacks callbacks) {
        sPlatformEnvironment = platformEnvironment;
        sCallbacks = callbacks;
    }

    /**
     * Builds the helper for the current activity. It signs in by itself only when the last
     * sign-in the player asked for was not followed by a sign-out (the "GGS_AutoLogin" flag that
     * PlayGameServicesGlu keeps).
     */
    public void Init(int clients) {
        Activity activity = sPlatformEnvironment.getCurrentActivity();
        // Defaults to false, so a first run does not sign in by itself.
        boolean autoLogin = activity.getSharedPreferences("asocial", Context.MODE_PRIVATE).getBoolean("GGS_AutoLogin", false);
        onCreate(clients, activity, false);
        if (!autoLogin) {
            setSignInCancelledToMax();
        }
    }

    @Override
    public void onStart() {
        // The lifecycle calls do nothing until Init has set mHelper.
        if (mHelper != null) super.onStart();
    }

    @Override
    public void onStop() {
        if (mHelper != null) super.onStop();
    }

    @Override
    public void onResume() {
        if (mHelper != null) super.onResume();
    }

    @Override
    public void onDestroy() {
        if (mHelper != null) super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null) return;
        // The base class handles its own result codes first; this method then handles the inbox
        // and send screens.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_INBOX && resultCode == Activity.RESULT_OK) {
            // Adds the requests accepted in the inbox, keyed by id; the count reported includes
            // earlier ones still waiting.
            for (GameRequest request : Games.Requests.getGameRequestsFromInboxResponse(data)) {
                mPendingAccepted.put(request.getRequestId(), request);
            }
            sCallbacks.onPendingAcceptedRequests(mPendingAccepted.size());
        } else if (requestCode == RC_SEND_REQUEST) {
            sCallbacks.onGiftingRequestSent(resultCode == Activity.RESULT_OK);
        }
    }

    // Sign-in

    public void SignIn() {
        if (mHelper != null) beginUserInitiatedSignIn();
    }

    @Override
    public void signOut() {
        if (mHelper == null) return;
        // Request maps belong to the signed-out player and are emptied; scores, achievements and
        // the cloud save stay.
        super.signOut();
        mNewGifts.clear();
        mNewWishes.clear();
        mPendingAccepted.clear();
    }

    public boolean isGoogleApiClientConnected() {
        // Checks mHelper first so that isSignedIn is never reached before Init.
        return mHelper != null && isSignedIn();
    }

    @Override
    public void onSignInSucceeded() {
        sLog.debug("onSignInSucceeded()");
        sCallbacks.onSignInSucceeded();
        // Registered on each successful sign-in. Any request that is not a wish goes to the gift
        // map. onRequestRemoved updates the maps without any callback.
        Games.Requests.registerRequestListener(getApiClient(), new OnRequestReceivedListener() {
            @Override
            public void onRequestReceived(GameRequest request) {
                (request.getType() == GameRequest.TYPE_WISH ? mNewWishes : mNewGifts).put(request.getRequestId(), request);
                sCallbacks.onNewRequestsUpdated(mNewGifts.size(), mNewWishes.size());
            }

            @Override
            public void onRequestRemoved(String requestId) {
                mNewGifts.remove(requestId);
                mNewWishes.remove(requestId);
            }
        });
        // Inbound gifts and wishes are frozen so that they stay readable after result.release();
        // the counts are reported only once both maps are filled.
        Games.Requests.loadRequests(getApiClient(), Requests.REQUEST_DIRECTION_INBOUND, GameRequest.TYPE_GIFT | GameRequest.TYPE_WISH,
                Requests.SORT_ORDER_EXPIRING_SOON_FIRST).setResultCallback(result -> {
            for (GameRequest request : result.getRequests(GameRequest.TYPE_GIFT)) mNewGifts.put(request.getRequestId(), request.freeze());
            for (GameRequest request : result.getRequests(GameRequest.TYPE_WISH)) mNewWishes.put(request.getRequestId(), request.freeze());
            result.release();
            sCallbacks.onNewRequestsUpdated(mNewGifts.size(), mNewWishes.size());
        });
        // Loads totals after every sign-in so that UpdateAchievement can turn percentages into
        // steps.
        LoadAchievements();
    }

    @Override
    public void onSignInFailed() {
        sLog.debug("onSignInFailed({})", mHelper.getSignInError());
        sCallbacks.onSignInFailed();
    }

    public String GetCurrentPlayerID() {
        // Both player getters need a connected client.
        return Games.Players.getCurrentPlayerId(getApiClient());
    }

    public String GetDisplayName() {
        return Games.Players.getCurrentPlayer(getApiClient()).getDisplayName();
    }

    // Leaderboards

    public void LoadTopScores(final String leaderboardId, int timeSpan, int collection, int maxResults) {
        // Both score loads end in onScoresLoaded under the requested leaderboard id.
        Games.Leaderboards.loadTopScores(getApiClient(), leaderboardId, timeSpan, collection, maxResults)
                .setResultCallback(result -> onScoresLoaded(leaderboardId, result));
    }

    public void PlayerCenteredScores(final String leaderboardId, int timeSpan, int collection, int maxResults) {
        Games.Leaderboards.loadPlayerCenteredScores(getApiClient(), leaderboardId, timeSpan, collection, maxResults)
                .setResultCallback(result -> onScoresLoaded(leaderboardId, result));
    }

    /**
     * For example, ten scores with STATUS_OK store ten frozen copies and report (id, 10,
     * STATUS_OK); any other status releases the result and reports (id, -1, status).
     */
    private void onScoresLoaded(String leaderboardId, Leaderboards.LoadScoresResult result) {
        int status = result.getStatus().getStatusCode();
        if (status != GamesStatusCodes.STATUS_OK) {
            result.release();
            sCallbacks.onLeaderboardScoresLoaded(leaderboardId, -1, status);
            return;
        }
        List<LeaderboardScore> scores = new ArrayList<>();
        // Each score is frozen before release, because the buffer's entries become unusable after
        // result.release().
        for (LeaderboardScore score : result.getScores()) scores.add(score.freeze());
        result.release();
        mRetrievedScores.put(leaderboardId, scores);
        sCallbacks.onLeaderboardScoresLoaded(leaderboardId, scores.size(), status);
    }

    public void LoadPlayerLeaderboardScore(final String leaderboardId, int timeSpan, int collection) {
        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(getApiClient(), leaderboardId, timeSpan, collection).setResultCallback(result -> {
            LeaderboardScore score = result.getScore();
            // No score for the player is reported as -1 and -1.
            sCallbacks.onPlayerLeaderboardScoreLoaded(leaderboardId, score == null ? -1 : score.getRawScore(), score == null ? -1 : score.getRank());
        });
    }

    public int GetCountForRetrievedLeaderboards(String leaderboardId) {
        List<LeaderboardScore> scores = mRetrievedScores.get(leaderboardId);
        // 0 for a leaderboard with no successful load yet.
        return scores == null ? 0 : scores.size();
    }

    /** "rank|name|score|playerId" of one retrieved score, or "" outside the retrieved ones. */
    public String GetLeaderboardInfoForIndex(String leaderboardId, int index) {
        List<LeaderboardScore> scores = mRetrievedScores.get(leaderboardId);
        if (scores == null || index < 0 || index >= scores.size()) return "";
        LeaderboardScore s = scores.get(index);
        // For example, rank 1, score 5000 gives "1|<name>|5000|<id>".
        return s.getRank() + "|" + s.getScoreHolderDisplayName() + "|" + s.getRawScore() + "|" + s.getScoreHolder().getPlayerId();
    }

    public void onShowLeaderboardsRequested() {
        // Opened with RC_UNUSED, so its result changes nothing here.
        sPlatformEnvironment.getCurrentActivity().startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), RC_UNUSED);
    }

    // Achievements

    /**
     * Sets an incremental achievement to the steps that percentComplete gives (rounded down), and
     * unlocks a standard one at 100 percent.
     */
    public void UpdateAchievement(String achievementId, float percentComplete) {
        // For example, with 10 total steps, 45 percent sends 4 steps and stores 40; 150 is capped
        // at 100 and sends 10. A standard achievement below 100 returns without any service call
        // or stored change.
        Integer total = mAchievementTotalSteps.get(achievementId);
        float progress = Math.min(100f, percentComplete);
        if (total != null && total > 0) {
            int steps = (int) Math.floor(progress / 100f * total);
            Games.Achievements.setSteps(getApiClient(), achievementId, steps);
            // Recomputed from the whole steps, so the stored value matches what was sent rather
            // than what was asked for.
            progress = 100f * steps / total;
        } else if (progress >= 100f) {
            Games.Achievements.unlock(getApiClient(), achievementId);
        } else {
            return;
        }
        // Stored progress never goes down: a lower update keeps the earlier, higher value.
        mAchievementProgress.put(achievementId, Math.max(progress, GetAchievementProgress(achievementId)));
    }

    public void LoadAchievements() {
        Games.Achievements.load(getApiClient(), false).setResultCallback(result -> {
            AchievementBuffer buffer = result.getAchievements();
            for (Achievement a : buffer) {
                boolean incremental = a.getType() == Achievement.TYPE_INCREMENTAL;
                mAchievementTotalSteps.put(a.getAchievementId(), incremental ? a.getTotalSteps() : 0);
                // Unlocked gives 100; incremental gives current over total, for example 3 of 8
                // steps gives 37.5; a locked standard achievement gives 0.
                mAchievementProgress.put(a.getAchievementId(), a.getState() == Achievement.STATE_UNLOCKED ? 100f
                        : incremental ? 100f * a.getCurrentSteps() / a.getTotalSteps() : 0f);
            }
            // The count is read before release because the buffer cannot be used afterwards.
            int count = buffer.getCount();
            result.release();
            sCallbacks.onAchievementsLoaded(count);
        });
    }

    /** Progress in percent as last loaded or updated; 0 for an achievement not known. */
    public float GetAchievementProgress(String achievementId) {
        Float progress = mAchievementProgress.get(achievementId);
        return progress == null ? 0f : progress;
    }

    public void onShowAchievementsRequested() {
        sPlatformEnvironment.getCurrentActivity().startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), RC_UNUSED);
    }

    // Cloud save

    /** Opens the saved game; a conflict waits for resolveConflict. */
    public void loadFromCloud() {
        // Fails at once, with no service call, when not signed in.
        if (!isGoogleApiClientConnected()) {
            sCallbacks.onCloudLoadComplete(false);
            return;
        }
        Games.Snapshots.open(getApiClient(), SNAPSHOT_NAME, true).setResultCallback(result -> {
            int status = result.getStatus().getStatusCode();
            if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
                // No load result is reported until resolveConflict ends the conflict.
                mConflict = result;
                sCallbacks.onCloudConflict();
            } else if (status == GamesStatusCodes.STATUS_OK) {
                keep(result.getSnapshot());
                sCallbacks.onCloudLoadComplete(true);
            } else {
                sCallbacks.onCloudLoadComplete(false);
            }
        });
    }

    public byte[] GetcloudSave() {
        return mCloudSave;
    }

    public String getDescriptor() {
        return mDescriptor;
    }

    /**
     * Saves the first length bytes of data with the descriptor as the saved game's description;
     * more than maxSize bytes are refused. The indices (the engine's offsets into the data) are
     * not needed to store it.
     */
    public void saveToCloud(final String descriptor, final byte[] data, final int[] indices, final int length, final int maxSize) {
        // For example, length 300 with 200 bytes of data is refused, and so is length 100 with
        // maxSize 64.
        if (!isGoogleApiClientConnected() || data == null || length < 0 || length > data.length || length > maxSize) {
            sLog.error("saveToCloud(): not signed in or {} of {} bytes (max {})", length, data == null ? 0 : data.length, maxSize);
            sCallbacks.onCloudSaveComplete(false);
            return;
        }
        // The copy is what gets written and, after a successful commit, what GetcloudSave returns.
        final byte[] bytes = Arrays.copyOf(data, length);
        Games.Snapshots.open(getApiClient(), SNAPSHOT_NAME, true).setResultCallback(result -> {
            int status = result.getStatus().getStatusCode();
            // On a conflict the bytes are not written; the save is reported as failed and then the
            // conflict, and resolveConflict later reports only through onCloudLoadComplete.
            if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
                mConflict = result;
                sCallbacks.onCloudSaveComplete(false);
                sCallbacks.onCloudConflict();
                return;
            }
            if (status != GamesStatusCodes.STATUS_OK) {
                sCallbacks.onCloudSaveComplete(false);
                return;
            }
            Snapshot snapshot = result.getSnapshot();
            snapshot.getSnapshotContents().writeBytes(bytes);
            // mCloudSave and mDescriptor change only after a successful commit, so the getters
            // show the last confirmed save.
            Games.Snapshots.commitAndClose(getApiClient(), snapshot, new SnapshotMetadataChange.Builder().setDescription(descriptor).build())
                    .setResultCallback(commit -> {
                        boolean ok = commit.getStatus().isSuccess();
                        if (ok) {
                            mCloudSave = bytes;
                            mDescriptor = descriptor;
                        }
                        sCallbacks.onCloudSaveComplete(ok);
                    });
        });
    }

    /**
     * Ends the conflict: currentIsValid keeps this device's saved game, else the one on the service.
     */
    public void resolveConflict(boolean currentIsValid) {
        // mConflict is taken and cleared before the asynchronous call, so a second call logs an
        // error instead of resolving twice.
        final Snapshots.OpenSnapshotResult conflict = mConflict;
        if (conflict == null) {
            sLog.error("resolveConflict(): no conflict to resolve");
            return;
        }
        mConflict = null;
        // true picks getConflictingSnapshot and false picks getSnapshot.
        Snapshot chosen = currentIsValid ? conflict.getConflictingSnapshot() : conflict.getSnapshot();
        Games.Snapshots.resolveConflict(getApiClient(), conflict.getConflictId(), chosen).setResultCallback(result -> {
            boolean ok = result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK;
            if (ok) keep(result.getSnapshot());
            // On success the resolved snapshot's data becomes what GetcloudSave and getDescriptor
            // return.
            sCallbacks.onCloudLoadComplete(ok);
        });
    }

    private void keep(Snapshot snapshot) {
        mCloudSave = snapshot.getSnapshotContents().readFully();
        mDescriptor = snapshot.getMetadata().getDescription();
        // Closed with discardAndClose because the snapshot was only read.
        Games.Snapshots.discardAndClose(getApiClient(), snapshot);
    }

    // Gifts and wishes

    public void viewGiftingInbox() {
        // Requests accepted in this screen reach mPendingAccepted through onActivityResult.
        sPlatformEnvironment.getCurrentActivity().startActivityForResult(Games.Requests.getInboxIntent(getApiClient()), RC_INBOX);
    }

    public void acceptPendingRequest(final String requestId) {
        Games.Requests.acceptRequest(getApiClient(), requestId).setResultCallback(result -> {
            // Success removes the id from the new-gift and new-wish maps but leaves it in
            // mPendingAccepted.
            boolean ok = result.getRequestOutcome(requestId) == Requests.OUTCOME_SUCCESS;
            result.release();
            if (ok) {
                mNewGifts.remove(requestId);
                mNewWishes.remove(requestId);
            }
            sCallbacks.onRequestAccepted(requestId, ok);
        });
    }

    /**
     * Opens the service's send screen for a gift (type 1) or wish (type 2) carrying the payload;
     * the player picks the recipients there. The older API takes no recipient limit or exclusions,
     * so maxRecipients and excludeRecipients are only logged.
     */
    public void sendGiftingRequest(int giftType, String payload, String maxRecipients, String[] excludeRecipients, int excludeRecipientsCount) {
        sLog.debug("sendGiftingRequest({}, {}, max {}, excluding {} of {})", giftType, payload, maxRecipients, excludeRecipientsCount,
                Arrays.toString(excludeRecipients));
        // The payload travels as UTF-8 bytes, which payload() splits on the receiving side.
        Intent intent = Games.Requests.getSendIntent(getApiClient(), giftType, payload.getBytes(StandardCharsets.UTF_8),
                REQUEST_LIFETIME_DAYS, null, payload);
        // Whether it was sent is reported from onActivityResult under RC_SEND_REQUEST.
        sPlatformEnvironment.getCurrentActivity().startActivityForResult(intent, RC_SEND_REQUEST);
    }

    /**
     * Ids come out in arrival order; the getters on the following lines take a request id, not a
     * position.
     */
    public String[] getPendingAcceptedRequestIds() { return mPendingAccepted.keySet().toArray(new String[0]); }
    public boolean getPendingAcceptedRequestisConsumedForIndex(String requestId) { return isConsumed(mPendingAccepted.get(requestId)); }
    public int getPendingAcceptedRequestTypeForIndex(String requestId) { return type(mPendingAccepted.get(requestId)); }
    public String getPendingAcceptedRequestRequestIdForIndex(String requestId) { return id(mPendingAccepted.get(requestId)); }
    public String[] getPendingAcceptedRequestPayloadForIndex(String requestId) { return payload(mPendingAccepted.get(requestId)); }
    public String getPendingAcceptedRequestSenderDisplayNameForIndex(String requestId) { return senderName(mPendingAccepted.get(requestId)); }
    public String getPendingAcceptedRequestSenderPlayerIdForIndex(String requestId) { return senderId(mPendingAccepted.get(requestId)); }
    public long getPendingAcceptedRequestCreationTimestampForIndex(String requestId) { return created(mPendingAccepted.get(requestId)); }
    public long getPendingAcceptedRequestExpirationTimestampForIndex(String requestId) { return expires(mPendingAccepted.get(requestId)); }

    /**
     * New gifts in arrival order, including those added by the request listener after sign-in.
     */
    public String[] getNewGiftRequestIds() { return mNewGifts.keySet().toArray(new String[0]); }
    public boolean getNewGiftisConsumedForRequestID(String requestId) { return isConsumed(mNewGifts.get(requestId)); }
    public int getNewGiftTypeForRequestID(String requestId) { return type(mNewGifts.get(requestId)); }
    public String getNewGiftRequestRequestIdForRequestID(String requestId) { return id(mNewGifts.get(requestId)); }
    public String[] getNewGiftRequestPayloadForRequestID(String requestId) { return payload(mNewGifts.get(requestId)); }
    public String getNewGiftRequestSenderDisplayNameForRequestID(String requestId) { return senderName(mNewGifts.get(requestId)); }
    public String getNewGiftRequestSenderPlayerIdForRequestID(String requestId) { return senderId(mNewGifts.get(requestId)); }
    public long getNewGiftCreationTimestampForRequestID(String requestId) { return created(mNewGifts.get(requestId)); }
    public long getNewGiftExpirationTimestampForRequestID(String requestId) { return expires(mNewGifts.get(requestId)); }

    /**
     * New wishes in arrival order, kept in the same way as the gifts.
     */
    public String[] getNewWishRequestIds() { return mNewWishes.keySet().toArray(new String[0]); }
    public boolean getNewWishisConsumedForRequestID(String requestId) { return isConsumed(mNewWishes.get(requestId)); }
    public int getNewWishTypeForRequestID(String requestId) { return type(mNewWishes.get(requestId)); }
    public String getNewWishRequestRequestIdForRequestID(String requestId) { return id(mNewWishes.get(requestId)); }
    public String[] getNewWishRequestPayloadForRequestID(String requestId) { return payload(mNewWishes.get(requestId)); }
    public String getNewWishRequestSenderDisplayNameForRequestID(String requestId) { return senderName(mNewWishes.get(requestId)); }
    public String getNewWishRequestSenderPlayerIdForRequestID(String requestId) { return senderId(mNewWishes.get(requestId)); }
    public long getNewWishCreationTimestampForRequestID(String requestId) { return created(mNewWishes.get(requestId)); }
    public long getNewWishExpirationTimestampForRequestID(String requestId) { return expires(mNewWishes.get(requestId)); }

    // An unknown request id reads as false, 0, "" or an empty array.

    private boolean isConsumed(GameRequest r) {
        // Checked against the current player id, which needs a connected client; an unknown id
        // gives false.
        return r != null && r.isConsumed(GetCurrentPlayerID());
    }

    private static int type(GameRequest r) {
        return r == null ? 0 : r.getType();
    }

    private static String id(GameRequest r) {
        return r == null ? "" : r.getRequestId();
    }

    /** The payload's text split at each '|'. */
    private static String[] payload(GameRequest r) {
        // For example, "coins|50" gives ["coins", "50"]; split drops trailing empty parts, so
        // "coins|" gives ["coins"], and missing data gives an empty array.
        return r == null || r.getData() == null ? new String[0] : new String(r.getData(), StandardCharsets.UTF_8).split("\\|");
    }

    private static String senderName(GameRequest r) {
        return r == null ? "" : r.getSender().getDisplayName();
    }

    private static String senderId(GameRequest r) {
        return r == null ? "" : r.getSender().getPlayerId();
    }

    private static long created(GameRequest r) {
        return r == null ? 0L : r.getCreationTimestamp();
    }

    private static long expires(GameRequest r) {
        return r == null ? 0L : r.getExpirationTimestamp();
    }
}
