/*
 * Turns the result of the saved-games picker into exactly one ShowSavedGamesResult delivered to
 * the callback. Checks run in this order: cancellation, missing bundle, missing Intent under
 * "data", the new-save extra, the metadata extra, and finally an unknown result. When metadata is
 * present, only the snapshot's unique name is passed on.
 */
package games.my.mrgs.authentication.google.play.internal.snapshot

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

import androidx.core.content.IntentCompat
import androidx.core.os.BundleCompat

import com.google.android.gms.games.snapshot.SnapshotMetadata

import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesResult
import games.my.mrgs.authentication.internal.AuthErrors
import games.my.mrgs.utils.optional.Consumer

/**
 * ResultReceiver delivers onReceiveResult through the given handler, which sets the thread the
 * callback runs on.
 */
class ShowSavedGamesResultReceiver(
    handler: Handler,
    private val _callback: Consumer<MRGSGpgShowSavedGamesResult>
) : ResultReceiver(handler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        // Cancellation is checked first, so a cancel that comes with no bundle is reported as
        // canceled rather than as an error.
        if (resultCode == Activity.RESULT_CANCELED) {
            _callback.accept(ShowSavedGamesResult.canceled())
            return
        }
        if (resultData == null) {
            val error: MRGSError = AuthErrors.apiError("Result bundle is null")
            _callback.accept(ShowSavedGamesResult.error(error))
            return
        }
        // The picker's result Intent is expected in the bundle under the key "data". BundleCompat
        // reads it type-safely on every API level.
        val data = BundleCompat.getParcelable(
            resultData,
            "data",
            Intent::class.java
        )
        if (data == null) {
            val error: MRGSError = AuthErrors.apiError("Result intent is null")
            _callback.accept(ShowSavedGamesResult.error(error))
        } else if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {
            _callback.accept(ShowSavedGamesResult.new_())
        } else if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
            // The extra can exist while failing to parse as SnapshotMetadata, which gives null
            // here.
            val metadata = IntentCompat.getParcelableExtra(
                data,
                "com.google.android.gms.games.SNAPSHOT_METADATA",
                SnapshotMetadata::class.java
            )
            if (metadata != null) _callback.accept(
                ShowSavedGamesResult.metadata(
                    metadata.getUniqueName()
                )
            ) else {
                val error: MRGSError = AuthErrors.apiError("Metadata is null")
                _callback.accept(ShowSavedGamesResult.error(error))
            }
        } else {
            // Reached when the Intent has neither the new-save extra nor the metadata extra.
            val error: MRGSError = AuthErrors.apiError("Unknown result")
            _callback.accept(ShowSavedGamesResult.error(error))
        }
    }
}
