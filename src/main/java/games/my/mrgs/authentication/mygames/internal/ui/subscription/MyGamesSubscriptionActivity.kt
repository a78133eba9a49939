/*
 * Shows a web page in a WebView and reports what the page and the user do back to an optional
 * OnSubscriptionEvent. start packs the url and, when a callback is given, a ResultReceiver into
 * one Bundle extra. onCreate unpacks them, leaves early if the SDK is not initialized or the url
 * is missing, then sets up cookies, JavaScript and a bridge named MRGS before loading the page.
 * Bridge calls and back or up navigation become result codes sent through the receiver, which
 * replays them as callback methods on the main thread.
 */
package games.my.mrgs.authentication.mygames.internal.ui.subscription

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.BundleCompat
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.authentication.R
import games.my.mrgs.authentication.internal.utils.LogcatWebChromeClient
import games.my.mrgs.internal.utils.DefaultDarkScrim
import games.my.mrgs.internal.utils.SystemBarStyle
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.internal.utils.enableEdgeToEdge
import java.util.concurrent.atomic.AtomicBoolean

internal class MyGamesSubscriptionActivity : AppCompatActivity(R.layout.mrgs_activty_my_games_subscription) {

    private lateinit var webView: WebView
    /**
     * Set by whichever of dismiss or dismissByUser runs first, so at most one of RESULT_CLOSED and
     * RESULT_CLOSED_BY_USER is sent even if the page and the user both close the window.
     */
    private val isSendWindowCloseEvent = AtomicBoolean(false)
    /**
     * Null when start was called without a callback; every send is then skipped.
     */
    private var receiver: ResultReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(DefaultDarkScrim),
        )
        super.onCreate(savedInstanceState)

        // Both early exits finish without sending any result, so the caller's callback never gets
        // a close event in these cases.
        if (!MRGService.getInstance().isInitialized) {
            Log.d("MRGService", "MRGSMyGamesSubscriptionActivity closed, cause: MRGService is not initialized")
            finish()
            return
        }

        val args = intent.getBundleExtra(EXTRA_DATA)
        val url = args?.getString(ARG_URL)
        if (url.isNullOrEmpty()) {
            MRGSLog.error("MRGSMyGamesSubscriptionActivity couldn't start Activity, cause: url cannot be null or empty")
            finish()
            return
        }

        // BundleCompat gives a typed read of the parcelable across API levels, including those
        // where the getParcelable signature differs.
        receiver = args?.let { BundleCompat.getParcelable(it, ARG_RECEIVER, ResultReceiver::class.java) }

        webView = findViewById<WebView>(R.id.web_view)!!
        setUpToolbar()
        setUpWebView()
        webView.loadUrl(url)
    }

    private fun setUpToolbar() {
        title = ""
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }
    }

    private fun setUpWebView() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.acceptCookie()
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = false
        webView.webChromeClient = LogcatWebChromeClient("MRGSMyGamesSubscriptionActivity")
        // Page script reaches the two callbacks as window.MRGS.onContinuePressed() and
        // window.MRGS.closeWindow(). The bridge is added before loadUrl in onCreate, so it is
        // available to the first page.
        webView.addJavascriptInterface(JSInterface(::onContinuePressed, ::dismiss), "MRGS")
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
    }

    override fun onSupportNavigateUp(): Boolean {
        dismissByUser()
        return true
    }

    /**
     * If super.onBackPressed has already started finishing the activity, dismissByUser skips
     * finish but still sends the close event.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        dismissByUser()
    }

    private fun onContinuePressed() {
        // Not guarded by isSendWindowCloseEvent, so the page can report this any number of times,
        // including after a close.
        receiver?.send(RESULT_CONTINUE_PRESSED, null)
    }

    private fun dismiss() {
        // getAndSet returns the old value, so only the first caller across both dismiss paths sees
        // false and sends. For example, a page closeWindow followed by a back press sends only
        // RESULT_CLOSED.
        if (isSendWindowCloseEvent.getAndSet(true) == false) {
            receiver?.send(RESULT_CLOSED, null)
        }
        if (!isFinishing) {
            finish()
        }
    }

    private fun dismissByUser() {
        if (isSendWindowCloseEvent.getAndSet(true) == false) {
            receiver?.send(RESULT_CLOSED_BY_USER, null)
        }
        if (!isFinishing) {
            finish()
        }
    }

    /**
     * onClosed means the page asked to close and onClosedByUser means back or up navigation; at
     * most one of the two arrives per activity instance.
     */
    interface OnSubscriptionEvent {
        fun onContinuePressed()

        fun onClosed()

        fun onClosedByUser()
    }

    private class JSInterface(
        private val onContinuePressed: () -> Unit,
        private val onClose: () -> Unit
    ) {
        /**
         * WebView calls bridge methods on a background thread, so each one hops to the UI thread
         * before touching the activity.
         */
        @JavascriptInterface
        fun onContinuePressed() {
            ThreadUtils.runOnUiThread {
                MRGSLog.d("$TAG [JS] onContinuePressed")
                onContinuePressed.invoke()
            }
        }

        @JavascriptInterface
        fun closeWindow() {
            ThreadUtils.runOnUiThread {
                MRGSLog.d("$TAG [JS] closeWindow")
                onClose.invoke()
            }
        }
    }

    /**
     * Travels inside the Intent as a Parcelable. Its main-looper Handler makes onReceiveResult,
     * and so every callback method, run on the main thread.
     */
    private class CallbackReceiver(private val callback: OnSubscriptionEvent) :
        ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            // Any code other than 100, 101 or 102 is only logged.
            when (resultCode) {
                RESULT_CONTINUE_PRESSED -> callback.onContinuePressed()
                RESULT_CLOSED -> callback.onClosed()
                RESULT_CLOSED_BY_USER -> callback.onClosedByUser()
                else -> MRGSLog.error("$TAG unknown result code: $resultCode")
            }
        }
    }

    companion object {

        private const val TAG = "MRGSMyGamesAuth"
        /**
         * Private codes shared by the activity's sends and CallbackReceiver; the only requirement
         * is that they stay distinct.
         */
        private const val RESULT_CONTINUE_PRESSED = 100
        private const val RESULT_CLOSED = 101
        private const val RESULT_CLOSED_BY_USER = 102
        private const val EXTRA_DATA = "my.games.auth.data"
        private const val ARG_URL = "url"
        private const val ARG_RECEIVER = "receiver"

        /**
         * The url is checked again in onCreate, where an empty string makes the activity finish at
         * once.
         */
        @Suppress("unused")
        @JvmStatic
        fun start(context: Context, url: String, callback: OnSubscriptionEvent? = null) {
            val data = Bundle()
            data.putString(ARG_URL, url)
            // With a null callback no receiver is packed, so the activity runs and closes without
            // reporting any event.
            if (callback != null) {
                val receiver = CallbackReceiver(callback)
                data.putParcelable(ARG_RECEIVER, receiver)
            }
            val intent = Intent(context, MyGamesSubscriptionActivity::class.java)
            intent.putExtra(EXTRA_DATA, data)
            context.startActivity(intent)
        }
    }
}
