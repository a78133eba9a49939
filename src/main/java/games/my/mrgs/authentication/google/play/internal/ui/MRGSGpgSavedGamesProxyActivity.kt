/*
 * Launches an intent carried in its start extras and hands that activity's result code and data
 * back through a ResultReceiver supplied by the caller. The companion start method packs the
 * intent and receiver into one bundle stored under KEY_DATA. onCreate unpacks and checks each
 * part, then launches through the pre-registered launcher. The launcher callback or onDestroy
 * reports the outcome, with wasResultSent letting at most one of them send. A recreated instance
 * restores only the receiver and does not launch again.
 */
package games.my.mrgs.authentication.google.play.internal.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.BundleCompat
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Proxy activity that launches the given intent and forwards its result to a [ResultReceiver].
 */
internal class MRGSGpgSavedGamesProxyActivity : AppCompatActivity() {

    /**
     * Shared by the launcher callback and onDestroy: compareAndSet lets whichever runs first send,
     * and the other then does nothing.
     */
    private val wasResultSent = AtomicBoolean(false)

    private var extraData: Bundle? = null
    private var resultReceiver: ResultReceiver? = null

    /**
     * The result bundle holds the returned intent, possibly null, under KEY_RESULT_DATA, and the
     * activity finishes right after sending it.
     */
    private val launcher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (wasResultSent.compareAndSet(false, true)) {
            Bundle().apply { putParcelable(KEY_RESULT_DATA, result.data) }
                .also { resultBundle ->
                    resultReceiver?.send(result.resultCode, resultBundle)
                }
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MRGSLog.d("MRGSGpgSavedGamesProxyActivity#onCreate")
        // When the SDK is not initialized, resultReceiver is still null, so finishing here leaves
        // the caller with no callback at all.
        if (!MRGService.getInstance().isInitialized) {
            // The SDK has not been initialized yet.
            Log.d(LOG_TAG, "MRGService is not initialized yet")
            finish()
            return
        }

        // A null state means first creation, so the target is launched only once even if the
        // activity is later recreated.
        if (savedInstanceState == null) {
            extraData = intent?.getBundleExtra(KEY_DATA)
            // Each failed check finishes before a receiver is stored, so these failures also send
            // nothing to the caller.
            if (extraData == null || extraData!!.isEmpty) {
                MRGSLog.error("MRGSGpgSavedGamesProxyActivity extra data cannot be null or empty.")
                finish()
                return
            }

            val intentToLaunch = BundleCompat.getParcelable(extraData!!, KEY_INTENT_TO_LAUNCH, Intent::class.java)
            if (intentToLaunch == null) {
                MRGSLog.error("MRGSGpgSavedGamesProxyActivity intentToLaunch cannot be null.")
                finish()
                return
            }

            resultReceiver = BundleCompat.getParcelable(
                extraData!!,
                KEY_RESULT_RECEIVER,
                ResultReceiver::class.java
            )
            if (resultReceiver == null) {
                MRGSLog.error("MRGSGpgSavedGamesProxyActivity resultReceiver cannot be null.")
                finish()
                return
            }
            launcher.launch(intentToLaunch)
        } else {
            // A recreated instance has a fresh wasResultSent and a null extraData; only the
            // receiver is read back from the original intent, so the pending launcher result can
            // still be delivered.
            resultReceiver = intent?.getBundleExtra(KEY_DATA)?.let {
                BundleCompat.getParcelable(it, KEY_RESULT_RECEIVER, ResultReceiver::class.java)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A configuration change destroys this instance while the launched activity is still
        // pending, so no cancel is sent then. Otherwise an unsent result becomes RESULT_CANCELED
        // with a null bundle rather than one holding KEY_RESULT_DATA.
        if (!isChangingConfigurations && wasResultSent.compareAndSet(false, true)) {
            MRGSLog.error("MRGSGpgSavedGamesProxyActivity#onDestroy")
            resultReceiver?.send(Activity.RESULT_CANCELED, null)
        }
    }

    companion object {
        private const val LOG_TAG = "MRGSGpgSavedGamesProxyActivity"

        private const val KEY_DATA: String = "data"
        private const val KEY_INTENT_TO_LAUNCH: String = "intent_to_launch"
        private const val KEY_RESULT_RECEIVER: String = "result_receiver"
        /**
         * Keys the bundle sent to the receiver; KEY_DATA keys the start intent's extra, even
         * though both hold the same string.
         */
        private const val KEY_RESULT_DATA: String = "data"

        fun start(
            context: Context,
            intentToLaunch: Intent,
            resultReceiver: ResultReceiver
        ) {
            context.startActivity(Intent(context, MRGSGpgSavedGamesProxyActivity::class.java)
                .apply {
                    // The intent and receiver are nested in one bundle rather than passed as
                    // separate extras, and onCreate reads both back from it.
                    val data = Bundle().apply {
                        putParcelable(KEY_INTENT_TO_LAUNCH, intentToLaunch)
                        putParcelable(KEY_RESULT_RECEIVER, resultReceiver)
                    }
                    putExtra(KEY_DATA, data)
                })
        }
    }
}
