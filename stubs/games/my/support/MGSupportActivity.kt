/*
 * Stand-in for the support widget library (games.my.support, outside code that no registry
 * serves): the widget's screen, a web view showing the widget page. A page that fails to load
 * answers the opening with WEB_VIEW_ERROR and closes the screen.
 */
package games.my.support

import android.app.Activity
import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient

class MGSupportActivity : Activity() {

    private var opening: MGSupport.Opening? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val opening = MGSupport.getInstance().opening
        if (opening == null) {
            finish()
            return
        }
        this.opening = opening
        if (opening.fullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                opening.answer(null)
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                opening.answer(MGException(MGSupportErrors.WEB_VIEW_ERROR.code, "The page didn't load: $description"))
                finish()
            }
        }
        setContentView(webView)
        webView.loadUrl(opening.url)
    }

    override fun finish() {
        if (opening != null && MGSupport.getInstance().opening === opening) {
            MGSupport.getInstance().onWidgetClosed()
        }
        super.finish()
    }
}
