/*
 * Implements the MyGames web billing client. queryProducts builds a GET to the billing host's
 * /products endpoint, runs it on a background thread and reports an OperationResult plus the
 * parsed products on the UI thread. purchase packs link fields and product data into Bundles and
 * opens MyGamesBillingActivity. That activity's outcome returns as a local broadcast, which the
 * receiver registered by startConnection turns into an onPurchasesUpdated call. startConnection
 * must therefore run before a purchase for its result to be heard.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The MyGames web billing: products come from the billing's server ("/products"), a purchase
 * opens the signed payment page in MyGamesBillingActivity, whose result comes back as a local
 * broadcast.
 */
final class BillingClientImpl extends BillingClient {

    /**
     * Shared with MyGamesBillingActivity.finishWith; both sides must use this exact string or
     * purchase results are never received.
     */
    static final String ACTION_PURCHASE_RESULT = "games.my.mrgs.billing.mygames.PURCHASE_RESULT";

    private final Context context;
    private final RestClient client;
    private final MRGSHost host;
    private final OnPurchasesUpdatedListener listener;
    /**
     * Decodes the broadcast's extras through BillingHelper and forwards them to the purchases
     * listener, but only while registered between startConnection and endConnection.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            listener.onPurchasesUpdated(BillingHelper.retrieveResult(intent),
                    BillingHelper.retrievePurchases(intent.getExtras()));
        }
    };
    /**
     * Makes start and end idempotent: repeated calls of either do nothing until the other has run.
     */
    private boolean connected;

    BillingClientImpl(Context context, RestClient client, MRGSHost host, OnPurchasesUpdatedListener listener) {
        // The application context is held when available, so this client does not keep an Activity
        // alive. The same context serves both register and unregister.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.client = client;
        this.host = host;
        this.listener = listener;
    }

    @Override
    public void startConnection() {
        if (!connected) {
            connected = true;
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_PURCHASE_RESULT));
        }
    }

    @Override
    public void endConnection() {
        if (connected) {
            connected = false;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    @Override
    public void purchase(@NonNull Activity activity, @NonNull PurchaseParams params) {
        // Each purchase parameter goes into the bundle that BillingUtils.makeMarketLink turns into
        // the payment page's URL.
        final Bundle link = new Bundle();
        link.putString("market_url", params.getProduct().getMarketLink());
        link.putString("app_id", params.getAppId());
        link.putString("user_id", params.getUserId());
        link.putString("developer_payload", params.getDeveloperPayload());
        link.putString("mygames_auth_token", params.getMyGamesAuthToken());
        link.putString("device_id", params.getDeviceId());
        link.putString("country", params.getCountry());
        link.putString("language", params.getLanguage());
        link.putString("app_version_name", params.getAppVersionName());
        link.putString("app_version_code", params.getAppVersionCode());

        // Product id and payload travel separately to the activity, which combines them with the
        // page's status JSON only when the payment succeeds.
        final Bundle productData = new Bundle();
        productData.putString("product_id", params.getProduct().getSku());
        productData.putString("developer_payload", params.getDeveloperPayload());

        MyGamesBillingActivity.start(activity, BillingUtils.makeMarketLink(link), productData, params.getStoreTitle());
    }

    @Override
    public void queryProducts(@NonNull ProductsParams params, @NonNull OnProductResponseListener listener) {
        // For example, appId "42" and skus ["a","b"] give <billing
        // host>/products?appId=42&skus=a%2Cb, since the builder encodes the comma. An empty sku
        // list gives an empty skus value.
        final Uri.Builder url = Uri.parse(host.getMyGamesBilling() + "/products").buildUpon()
                .appendQueryParameter("appId", params.getAppId())
                .appendQueryParameter("skus", String.join(",", params.getSkus()));
        // The token is added only when present; without it the request carries just appId and
        // skus.
        if (params.getMyGamesAuthToken() != null) {
            url.appendQueryParameter("mygamesAccessToken", params.getMyGamesAuthToken());
        }
        // The network call runs off the main thread. Inside, listener means this method's
        // parameter, which shadows the purchases listener field.
        MRGSThreadUtil.invokeInBackground(() -> {
            OperationResult result;
            List<Product> products = null;
            try {
                HttpResponse response = client.newCall(new HttpRequest.Builder().url(url.build().toString()).get().build()).execute();
                if (response.isSuccessful()) {
                    // A successful body must be a JSON object with a products array. A malformed
                    // body throws and is reported as code 6 by the catch below.
                    JSONArray array = new JSONObject(response.body()).getJSONArray("products");
                    products = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        products.add(new Product(array.getJSONObject(i).toString()));
                    }
                    // Code 0 with message OK marks success, and products is then non-null,
                    // possibly empty.
                    result = OperationResult.newBuilder().setResponseCode(0).setResponseMessage("OK").build();
                } else {
                    // An unsuccessful reply gives code 6, with the HTTP status and body in the
                    // message, and products stays null.
                    result = OperationResult.newBuilder().setResponseCode(6)
                            .setResponseMessage("HTTP " + response.code() + ": " + response.body()).build();
                }
            } catch (Exception e) {
                MRGSLog.error("BillingClient#queryProducts: " + e);
                result = OperationResult.newBuilder().setResponseCode(6).setResponseMessage(String.valueOf(e.getMessage())).build();
            }
            // Copied into effectively final locals because the lambda posted below cannot capture
            // the reassigned variables.
            final OperationResult answer = result;
            final List<Product> found = products;
            // The listener is called on the UI thread in both the success and the failure case.
            MRGSThreadUtil.runOnUiThread(() -> listener.onProductResponse(answer, found));
        });
    }
}
