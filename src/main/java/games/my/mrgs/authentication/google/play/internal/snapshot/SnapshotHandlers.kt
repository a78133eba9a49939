/*
 * Builds the success listeners that the Play Games snapshot tasks use. One launches the
 * saved-games picker through a proxy activity and routes its answer to a main-thread receiver. One
 * copies a loaded metadata buffer into a list of SDK metadata and releases the buffer. One writes
 * the game's data into an opened snapshot and commits it. Each listener answers the game's
 * callback itself.
 */
package games.my.mrgs.authentication.google.play.internal.snapshot

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.google.android.gms.games.AnnotatedData
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.google.android.gms.tasks.OnSuccessListener

import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesResult
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadata
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadataChange
import games.my.mrgs.authentication.google.play.internal.ui.MRGSGpgSavedGamesProxyActivity
import games.my.mrgs.authentication.internal.AuthErrors
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

/**
 * The picker's intent is run through the proxy activity; its result comes back to the receiver,
 * which answers the callback on the main thread.
 */
internal fun showSavedGamesHandler(
    activity: Activity,
    callback: Consumer<MRGSGpgShowSavedGamesResult>
): OnSuccessListener<Intent> = OnSuccessListener { intent ->
    MRGSGpgSavedGamesProxyActivity.start(
        activity,
        intent,
        ShowSavedGamesResultReceiver(Handler(Looper.getMainLooper()), callback)
    )
}

/** The loaded saved games as SDK metadata, in the service's order. */
internal fun loadAllSavedGamesHandler(
    callback: BiConsumer<List<MRGSGpgSnapshotMetadata>, MRGSError>
): OnSuccessListener<AnnotatedData<SnapshotMetadataBuffer>> = OnSuccessListener { data ->
    val buffer = data.get()
    // A null buffer still gives the callback a non-null empty list together with the error, so
    // callers can iterate without a null check.
    if (buffer == null) {
        callback.accept(emptyList(), AuthErrors.apiError("SnapshotMetadataBuffer is null."))
        return@OnSuccessListener
    }
    // Presized to the buffer's count. Each entry is copied into SDK metadata before release, since
    // the buffer's entries are backed by the data that release frees.
    val list = ArrayList<MRGSGpgSnapshotMetadata>(buffer.count)
    for (i in 0 until buffer.count) {
        list.add(GoogleSnapshot.toMetadata(buffer.get(i)))
    }
    // Released after copying and before the callback, so the game never receives anything that
    // still points into the buffer.
    buffer.release()
    callback.accept(list, null)
}

/**
 * Writes the change's contents into the opened saved game and commits it with the change's
 * description, played time and progress.
 */
internal fun saveGameHandler(
    callback: BiConsumer<Boolean, MRGSError>,
    change: MRGSGpgSnapshotMetadataChange,
    client: SnapshotsClient
): OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>> = OnSuccessListener { openResult ->
    val snapshot = openResult.data
    // With a conflict the open result holds no snapshot to write, so either case ends the save
    // with false and an API error, and nothing is committed.
    if (openResult.isConflict || snapshot == null) {
        callback.accept(false, AuthErrors.apiError("Couldn't save game because of conflicts"))
        return@OnSuccessListener
    }
    // The bytes are written into the open snapshot first; only the commit below stores them
    // together with the metadata.
    snapshot.snapshotContents.writeBytes(change.data)
    // Only description, played time and progress are set on the change.
    val metadataChange = SnapshotMetadataChange.Builder()
        .setDescription(change.description)
        .setPlayedTimeMillis(change.playedTimeMillis)
        .setProgressValue(change.progressValue)
        .build()
    // The callback answers once: true after a successful commit, or false with the failure's
    // message.
    client.commitAndClose(snapshot, metadataChange)
        .addOnSuccessListener { callback.accept(true, null) }
        .addOnFailureListener { callback.accept(false, AuthErrors.apiError("Couldn't commit saved game: " + it.message)) }
}
