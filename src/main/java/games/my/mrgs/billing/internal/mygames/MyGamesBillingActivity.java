/*
 * Hosts the payment page in a WebView and turns its end into one broadcast. The page's JavaScript
 * callback, the invalid-parameters hook of BillingWebViewClient and the back key all route into
 * finishWith. finishWith sends ACTION_PURCHASE_RESULT with a code, a message and, on success,
 * purchase data, then finishes. The done flag makes the first of these win.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The payment page in a web view. The page tells the result through the JavaScript interface
 * "MRGSBilling" (onPurchaseResult with the status JSON); the invalid-params page and the back key
 * end the payment too. The result goes back to the billing client as a local broadcast.
 */
public final class MyGamesBillingActivity extends Activity {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_PRODUCT = "product";
    private static final String EXTRA_TITLE = "title";

    /**
     * Set by the first finishWith call, so a later result, such as a page callback arriving after
     * back, sends no second broadcast.
     */
    private boolean done;

    /**
     * Package-private; BillingClientImpl.purchase supplies the built URL, the product bundle and
     * the optional title.
     */
    static void start(Activity activity, String url, Bundle productData, String title) {
        activity.startActivity(new Intent(activity, MyGamesBillingActivity.class)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_PRODUCT, productData)
                .putExtra(EXTRA_TITLE, title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String title = getIntent().getStringExtra(EXTRA_TITLE);
        // A null title keeps the activity's default label.
        if (title != null) {
            setTitle(title);
        }
        final WebView webView = new WebView(this);
        // JavaScript must be enabled for the page to reach the MRGSBilling interface.
        webView.getSettings().setJavaScriptEnabled(true);
        // Code 5 reports invalid payment parameters, with no purchase data.
        webView.setWebViewClient(new BillingWebViewClient(() -> finishWith(OperationResult.newBuilder()
                .setResponseCode(5).setResponseMessage("Invalid payment parameters.").build(), null)));
        // Registered before loadUrl so the object is present when the page's scripts first run.
        webView.addJavascriptInterface(new PaymentPage(), "MRGSBilling");
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    /** What the payment page calls with its result. */
    public final class PaymentPage {
        @JavascriptInterface
        public void onPurchaseResult(String json) {
            // JavascriptInterface methods are called on a WebView background thread, so the work
            // moves to the UI thread before reading the intent or finishing.
            runOnUiThread(() -> {
                OperationResult result = BillingHelper.purchaseOperationResult(json);
                // Purchase data is built only when the status JSON yields code 0; any other code
                // sends the result alone.
                finishWith(result, result.getResponseCode() == 0
                        ? BillingHelper.createPurchaseResultJson(getIntent().getBundleExtra(EXTRA_PRODUCT), json) : null);
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not navigate within the web view and does not call super. It ends the payment
        // as canceled with code 1, or does nothing once a result was already sent.
        finishWith(OperationResult.newBuilder().setResponseCode(1).setResponseMessage("User canceled purchase").build(), null);
    }

    private void finishWith(OperationResult result, String purchaseData) {
        if (done) {
            return;
        }
        done = true;
        Intent intent = new Intent(BillingClientImpl.ACTION_PURCHASE_RESULT)
                .putExtra(BillingHelper.EXTRA_RESPONSE_CODE, result.getResponseCode())
                .putExtra(BillingHelper.EXTRA_RESPONSE_MESSAGE, result.getResponseMessage());
        if (purchaseData != null) {
            intent.putExtra(BillingHelper.EXTRA_INAPP_PURCHASE_DATA, purchaseData);
        }
        // Goes through LocalBroadcastManager, so only receivers in this process see it, such as
        // BillingClientImpl's while connected. With none registered, nothing hears the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }
}
