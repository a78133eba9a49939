/*
 * Wraps the Google Play Games snapshots client to show the saved-games picker, list saved games,
 * open one, and start a save, reporting every outcome through the caller's callback. Each public
 * method gets a client from the given Activity, starts a Play Games Task, and attaches a success
 * listener and a failure listener. Failures are all turned into an MRGSError the same way: an
 * ApiException contributes its status code and message, and any other exception contributes only
 * its message. The class keeps no state between calls, so the methods can be called in any order.
 */
package games.my.mrgs.authentication.google.play.internal.snapshot

import android.app.Activity

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.Snapshot

import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.google.play.MRGSGpgResolutionPolicy
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesParams
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesResult
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadata
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadataChange
import games.my.mrgs.authentication.internal.AuthErrors
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

/**
 * Stateless, so one instance can serve every call.
 */
internal class GoogleSnapshotsClient {
    fun showSavedGames(
        activity: Activity,
        params: MRGSGpgShowSavedGamesParams,
        callback: Consumer<MRGSGpgShowSavedGamesResult>
    ) {
        val client = getClient(activity)
        val title = params.title
        val allowNewSave = params.isAddButtonAllowed
        val allowDelete = params.isDeleteAllowed
        val maxSnapshots = params.maxSnapshots
        // The three params flags and maxSnapshots are passed straight to the picker Intent
        // request. The resulting Intent, together with the activity and callback, goes to
        // showSavedGamesHandler.
        client.getSelectSnapshotIntent(title, allowNewSave, allowDelete, maxSnapshots)
            .addOnSuccessListener(showSavedGamesHandler(activity, callback))
            .addOnFailureListener {
                // The error text records whether the failure came from the Play Games API, with
                // its status code, or from some other Task exception.
                val error: MRGSError = if (it is ApiException) {
                    val code = it.statusCode
                    val message = it.message
                    AuthErrors.apiError("ApiException code: $code. Message: $message")
                } else AuthErrors.apiError("Task exception: " + it.message)
                callback.accept(ShowSavedGamesResult.error(error))
            }
    }

    fun loadAllSavedGames(
        activity: Activity,
        forceReload: Boolean,
        callback: BiConsumer<List<MRGSGpgSnapshotMetadata>, MRGSError>
    ) {
        // forceReload is passed to load unchanged.
        getClient(activity).load(forceReload)
            .addOnSuccessListener(loadAllSavedGamesHandler(callback))
            .addOnFailureListener {
                val error: MRGSError = if (it is ApiException) {
                    val code = it.statusCode
                    val message = it.message
                    AuthErrors.apiError("ApiException code: $code. Message: $message")
                } else AuthErrors.apiError("Task exception: " + it.message)
                // On failure the callback still gets an empty list rather than null, so the list
                // argument is always non-null on this path.
                callback.accept(emptyList(), error)
            }
    }

    fun loadSavedGame(
        activity: Activity,
        fileName: String,
        conflictPolicy: MRGSGpgResolutionPolicy,
        callback: BiConsumer<GoogleSnapshot?, MRGSError?>
    ) {
        // createIfNotFound is false here, so loading a name that does not exist fails instead of
        // creating an empty snapshot.
        getClient(activity)
            .open(fileName, false, getSnapshotsPolicy(conflictPolicy))
            .addOnSuccessListener { openResult: SnapshotsClient.DataOrConflict<Snapshot> ->
                if (openResult.isConflict) {
                    // A conflict can still come back even though a resolution policy was given. It
                    // is reported as an error, and no snapshot is returned.
                    callback.accept(
                        null,
                        AuthErrors.apiError("Couldn't load saved game because of conflicts")
                    )
                    return@addOnSuccessListener
                }
                // On success the callback gets exactly one of a GoogleSnapshot or an error, never
                // both.
                val snapshot: Snapshot? = openResult.data
                if (snapshot != null) {
                    callback.accept(GoogleSnapshot(snapshot), null)
                    return@addOnSuccessListener
                }
                // The Task succeeded but carried neither a conflict nor data, so this is still
                // treated as an error.
                callback.accept(
                    null,
                    AuthErrors.apiError("Google returned success result with not data")
                )
            }.addOnFailureListener {
                val error: MRGSError = if (it is ApiException) {
                    val code = it.statusCode
                    val message = it.message
                    AuthErrors.apiError("ApiException code: $code. Message: $message")
                } else {
                    AuthErrors.apiError("Task exception: " + it.message)
                }
                callback.accept(null, error)
            }
    }

    /**
     * Unlike loadSavedGame, the open call here passes true so that a new uniqueName creates a
     * snapshot. The resolution policy comes from the change rather than from a separate argument.
     */
    fun saveGame(
        activity: Activity,
        change: MRGSGpgSnapshotMetadataChange,
        callback: BiConsumer<Boolean, MRGSError>
    ) {
        val client = getClient(activity)
        val uniqueName = change.uniqueName
        val resolutionPolicy = change.resolutionPolicy
        // The same client is handed to saveGameHandler so that the follow-up steps on the opened
        // snapshot use it.
        client.open(uniqueName, true, getSnapshotsPolicy(resolutionPolicy))
            .addOnSuccessListener(saveGameHandler(callback, change, client))
            .addOnFailureListener {
                val error: MRGSError = if (it is ApiException) {
                    val code = it.statusCode
                    val message = it.message
                    AuthErrors.apiError("ApiException code: $code. Message: $message")
                } else {
                    AuthErrors.apiError("Task exception: " + it.message)
                }
                // A failure is reported as false together with the error.
                callback.accept(false, error)
            }
    }

    private fun getClient(activity: Activity): SnapshotsClient {
        // A fresh client is requested on every call and never cached.
        return PlayGames.getSnapshotsClient(activity)
    }

    /**
     * Maps the SDK policy enum to the SnapshotsClient integer constant expected by open.
     */
    private fun getSnapshotsPolicy(policy: MRGSGpgResolutionPolicy): Int {
        return when (policy) {
            MRGSGpgResolutionPolicy.LONGEST_PLAYTIME -> SnapshotsClient.RESOLUTION_POLICY_LONGEST_PLAYTIME
            MRGSGpgResolutionPolicy.LAST_KNOWN_GOOD -> SnapshotsClient.RESOLUTION_POLICY_LAST_KNOWN_GOOD
            MRGSGpgResolutionPolicy.HIGHEST_PROGRESS -> SnapshotsClient.RESOLUTION_POLICY_HIGHEST_PROGRESS
            else -> SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED
        }
    }
}
