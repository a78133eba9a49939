/*
 * Runs MyGames billing on top of the web BillingClient. requestProductsInfo fills two sku-keyed
 * product caches, and buyItem checks those caches, the activity and the current user before
 * opening the payment flow. The client's answer arrives in onPurchasesUpdated. A paid purchase is
 * either reported at once (its order was already accepted for this user, or no listener takes it)
 * or parked in onVerification until requestSuccess or requestFail arrives. Most delegate calls are
 * posted to the UI thread, and every one is skipped while no delegate is set. Region availability
 * is a separate GET to the billing host's /region endpoint.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.mygames.BillingClient;
import games.my.mrgs.billing.internal.mygames.BillingUtils;
import games.my.mrgs.billing.internal.mygames.OnPurchasesUpdatedListener;
import games.my.mrgs.billing.internal.mygames.OperationResult;
import games.my.mrgs.billing.internal.mygames.Product;
import games.my.mrgs.billing.internal.mygames.ProductsParams;
import games.my.mrgs.billing.internal.mygames.Purchase;
import games.my.mrgs.billing.internal.mygames.PurchaseParams;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * MyGames web billing: products from the billing's server, payments on its payment page. A paid
 * purchase's receipt goes to the SDK's bank through the BillingListener; the bank's answer
 * (requestSuccess or requestFail) is what the delegate hears. Web purchases are checked when
 * made, so a restore has nothing to fetch.
 */
final class MyGamesBillingImpl extends MRGSMyGamesBilling implements OnPurchaseValidationListener, OnPurchasesUpdatedListener {

    private MRGSBillingDelegate delegate;
    /**
     * When onPurchased returns true, the purchase waits in onVerification for the bank's answer.
     * When it is unset or returns false, the purchase is reported as successful straight away.
     */
    private BillingListener billingListener;
    private BillingClient client;
    private boolean browserMode;
    /**
     * Holds the last request passed to buyItem. Cancel and failure results carry no purchase, so
     * onPurchasesUpdated takes their sku from this field.
     */
    private MRGSBillingEntities.MRGSBankPurchaseRequest currentRequest;
    /**
     * Store products by sku, kept across requests. buyItem needs them to build PurchaseParams, and
     * onPurchasesUpdated needs them for the price in micros.
     */
    private final Map<String, Product> products = new ConcurrentHashMap<>();
    /**
     * The product views handed to the game by sku. After a purchase, onPurchasesUpdated also
     * writes the order id, raw JSON and payload into them.
     */
    private final Map<String, BillingProduct> billingProducts = new ConcurrentHashMap<>();
    /**
     * Purchases sent to the bank and awaiting its answer, keyed by sku. A second purchase of the
     * same sku replaces the first entry.
     */
    private final Map<String, MRGSBillingEntities.MRGSBankPurchaseResult> onVerification = new ConcurrentHashMap<>();
    /**
     * Keeps each sku's developer payload from buyItem so that cancel and failure results can
     * return it.
     */
    private final PayloadStorage payloads = new PayloadStorage();
    /**
     * Records orders the bank has accepted, per user. It is created lazily by transactions().
     */
    private MRGSBillingTransactions transactions;

    void registerBillingListener(BillingListener listener) {
        billingListener = listener;
    }

    /**
     * The client is created and connected on first use. Holding the lock ensures a single client
     * is built and startConnection runs once. Passing this as the listener routes payment results
     * to onPurchasesUpdated.
     */
    private synchronized BillingClient client() {
        if (client == null) {
            client = BillingClient.newBuilder(MRGService.getAppContext())
                    .setRestClient(new RestClient())
                    .setHost(MRGServiceImpl.getInstance().getHost())
                    .setListener(this)
                    .build();
            client.startConnection();
        }
        return client;
    }

    private synchronized MRGSBillingTransactions transactions() {
        if (transactions == null) {
            transactions = new MRGSBillingTransactions();
        }
        return transactions;
    }

    @Override
    public String getBillingName() {
        return BILLING_MY_GAMES;
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
    }

    /**
     * Web purchases are checked when made, so a restore only counts the call and reports
     * completion.
     */
    @Override
    public void restoreTransaction() {
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate != null) {
                delegate.onTransactionsRestoreCompleted();
            }
        });
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        // An empty request fails with code 3 without contacting the server.
        if (request.isEmpty()) {
            productsError(MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products"));
            return;
        }
        // Maps each sku to the type the game gave it, so that loaded products can get their type.
        // Duplicate skus collapse, and the last type wins. Every sku and type must be non-null,
        // because ConcurrentHashMap rejects nulls.
        final Map<String, String> types = new ConcurrentHashMap<>();
        for (MRGSPair<String, String> item : request.getItems()) {
            types.put(item.first, item.second);
        }
        final ProductsParams params = ProductsParams.newBuilder()
                .setSkus(new ArrayList<>(types.keySet()))
                .setAppId(MRGSApplication.getInstance().getAppId())
                .setMyGameAuthToken(BillingUtils.retrieveMyGamesAuthToken())
                .build();
        client().queryProducts(params, (result, found) -> {
            // Any non-zero response code, or a missing list, is reported as a products error
            // carrying the client's code and message.
            if (result.getResponseCode() != 0 || found == null) {
                productsError(MRGSBillingError.MRGSBillingError(result.getResponseCode(), result.getResponseMessage()));
                return;
            }
            final List<BillingProduct> valid = new ArrayList<>();
            for (Product product : found) {
                // Both caches are filled before the delegate hears anything, so getProductInfo and
                // buyItem already see these skus.
                products.put(product.getSku(), product);
                BillingProduct billingProduct = new BillingProduct(product.getSku());
                billingProduct.type = types.get(product.getSku());
                billingProduct.title = product.getTitle();
                billingProduct.description = product.getDescription();
                billingProduct.price = product.getPrice();
                billingProduct.currency = product.getPriceCurrencyCode();
                billingProducts.put(product.getSku(), billingProduct);
                valid.add(billingProduct);
            }
            final List<String> invalid = new ArrayList<>();
            // Requested skus absent from the cache are reported as invalid. The cache also holds
            // skus from earlier requests, so a sku loaded earlier is not listed here.
            for (MRGSPair<String, String> item : request.getItems()) {
                if (!products.containsKey(item.first)) {
                    invalid.add(item.first);
                }
            }
            if (delegate != null) {
                delegate.onReceiveProductsResponse(BankProductsResponse.newInstance(valid, invalid));
            }
        });
    }

    private void productsError(MRGSError error) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate != null) {
                delegate.onReceiveProductsError(BankProductsResponse.newInstance(error));
            }
        });
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        return sku == null ? null : billingProducts.get(sku);
    }

    @Override
    public void buyItem(String sku) {
        buyItem(sku, "");
    }

    @Override
    public void buyItem(String sku, String developerPayload) {
        buyItem(new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload));
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        // Set before any check, so a later onPurchasesUpdated refers to this request even when it
        // failed early.
        currentRequest = request;
        final String sku = request.getProductId();
        final Product product = sku == null ? null : products.get(sku);
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(null);
        // An empty payload, such as the "" passed by buyItem(sku), becomes null here. putPayload
        // then removes any stored payload for the sku.
        final String payload = request.getDeveloperPayload().orElse(null);
        // The checks run in order (known product, then activity, then user), and the first one
        // that fails reports code 3, code 1 or the unknown-user error.
        if (product == null) {
            purchaseFailed(sku, MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + sku));
            return;
        }
        if (activity == null) {
            purchaseFailed(sku, MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"));
            return;
        }
        if (userId == null) {
            purchaseFailed(sku, MRGSBillingError.unknownUser());
            return;
        }
        final PurchaseParams params;
        // A RuntimeException thrown while building the params becomes a code 1 failure with the
        // exception's message, and the payment flow is not started.
        try {
            params = PurchaseParams.newBuilder()
                    .setProduct(product)
                    .setAppId(MRGSApplication.getInstance().getAppId())
                    .setUserId(userId)
                    .setDeveloperPayload(payload)
                    .setMyGameAuthToken(BillingUtils.retrieveMyGamesAuthToken())
                    .setDeviceId(DeviceUtils.getVendorId())
                    .setCountry(MRGSDevice.getInstance().getCountry())
                    .setLanguage(MRGSDevice.getInstance().getLanguage())
                    .setAppVersionName(MRGSApplication.getInstance().getApplicationVersion())
                    .setAppVersionCode(MRGSApplication.getInstance().getApplicationBuild())
                    .build();
        } catch (RuntimeException e) {
            purchaseFailed(sku, MRGSBillingError.MRGSBillingError(1, e.getMessage()));
            return;
        }
        // The payload is stored only after every check has passed and the params have been built,
        // just before the payment flow opens.
        payloads.putPayload(sku, payload);
        BillingMetrics.logPurchasingEvent();
        MRGSLog.d("MRGSMyGamesBilling buyItem " + sku + (browserMode ? " (browser mode)" : ""));
        client().purchase(activity, params);
    }

    /** How the payment page ended: paid purchases go to the bank, the rest to the delegate. */
    @Override
    public void onPurchasesUpdated(OperationResult result, List<Purchase> purchases) {
        final String requested = currentRequest != null ? currentRequest.getProductId() : null;
        // Response code 1 means the user cancelled. The delegate receives a cancel result with the
        // requested sku, its product if loaded, and the stored payload (or "" if none).
        if (result.getResponseCode() == 1) {
            BillingMetrics.logCanceledEvent();
            final BankPurchaseResult canceled = new BankPurchaseResult(requested, getProductInfo(requested),
                    MRGSBillingError.MRGSBillingError(1, result.getResponseMessage()), payloads.getPayload(requested).orElse(""));
            if (delegate != null) {
                delegate.onReceiveCancelledPurchase(canceled);
            }
            return;
        }
        if (result.getResponseCode() != 0 || purchases == null) {
            BillingMetrics.logFailedEvent();
            purchaseFailed(requested, MRGSBillingError.MRGSBillingError(result.getResponseCode(), result.getResponseMessage()));
            return;
        }
        BillingMetrics.logPurchasedEvent();
        final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        // Each purchase is handled separately. A sku missing from either cache is reported as
        // failed, and the loop moves on to the next purchase.
        for (Purchase purchase : purchases) {
            final Product product = products.get(purchase.getSku());
            final BillingProduct item = billingProducts.get(purchase.getSku());
            if (product == null || item == null) {
                purchaseFailed(purchase.getSku(), MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + purchase.getSku()));
                continue;
            }
            item.transactionId = purchase.getOrderId();
            item.rawPurchaseInfo = purchase.getOriginalJson();
            item.developerPayload = purchase.getDeveloperPayload();
            final BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(purchase.getOrderId());
            transaction.setRawPurchaseResult(purchase.getOriginalJson());
            final BankPurchaseResult purchaseResult = new BankPurchaseResult(item.sku, item, transaction, purchase.getDeveloperPayload());
            // An order already accepted for this user skips the bank and is reported as successful
            // again.
            if (transactions().isTransactionSent(purchase.getOrderId(), userId)) {
                purchaseSucceeded(purchaseResult);
                continue;
            }
            // The purchase is parked before the listener is called, so an answer that comes back
            // during the call still finds it.
            onVerification.put(item.sku, purchaseResult);
            final boolean answered = billingListener != null && billingListener.onPurchased(item,
                    product.getPriceAmountMicros() / 1_000_000d, product.getPriceCurrencyCode(), userId);
            // When no listener took the receipt, the parked entry is removed and the purchase
            // counts as successful.
            if (!answered) {
                onVerification.remove(item.sku);
                purchaseSucceeded(purchaseResult);
            }
        }
    }

    /** The bank accepted the receipt: the purchase is remembered as sent and reported. */
    @Override
    public void requestSuccess(String requestId, String productSku, MRGSMap payload) {
        // Takes the parked purchase for the sku. An unknown or null sku is reported as a failure
        // instead.
        final MRGSBillingEntities.MRGSBankPurchaseResult result = productSku == null ? null : onVerification.remove(productSku);
        if (result == null) {
            purchaseFailed(productSku, MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + productSku));
            return;
        }
        // Saving the order under the current user makes a repeated delivery of it skip the bank in
        // onPurchasesUpdated.
        transactions().saveTransaction(result.getTransaction().getTransactionIdentifier(),
                MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        purchaseSucceeded(result);
    }

    @Override
    public void requestFail(int errorCode, String errorText, String purchaseData, MRGSMap payload) {
        // The parked entry is looked up and removed using purchaseData as the key. If found, its
        // transaction and payload are kept and the bank's error is added to them.
        final MRGSBillingEntities.MRGSBankPurchaseResult pending = purchaseData == null ? null : onVerification.remove(purchaseData);
        final MRGSError error = MRGSBillingError.MRGSBillingError(errorCode, errorText);
        final BankPurchaseResult result = pending != null
                ? new BankPurchaseResult(pending.getProductIdentifier(), pending.getPurchaseItem(), pending.getTransaction(), error, pending.getDeveloperPayload())
                : new BankPurchaseResult(purchaseData, getProductInfo(purchaseData), error, payloads.getPayload(purchaseData).orElse(""));
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate != null) {
                delegate.onReceiveFailedPurchase(result);
            }
        });
    }

    private void purchaseSucceeded(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate != null) {
                delegate.onReceiveSuccessfulPurchase(result);
            }
        });
    }

    private void purchaseFailed(String sku, MRGSError error) {
        final BankPurchaseResult result = new BankPurchaseResult(sku, getProductInfo(sku), error, payloads.getPayload(sku).orElse(""));
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate != null) {
                delegate.onReceiveFailedPurchase(result);
            }
        });
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Availability depends only on whether MRGService has been initialized.
        return MRGService.getInstance().isInitialized();
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback completion) {
        if (completion != null) {
            completion.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        MRGSLog.d("MRGSMyGamesBilling: no subscription manager");
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.d("MRGSMyGamesBilling: promo codes are not supported");
    }

    @Override
    public void setBrowserModeEnabled(boolean enabled) {
        browserMode = enabled;
    }

    @Override
    public void requestRegionAvailability(MRGSMyGamesBillingRequestRegionParams params,
                                          BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError> callback) {
        // The country in params wins. Without params, or with a null country, the device country
        // is used.
        final String country = params != null && params.getCountry() != null ? params.getCountry() : MRGSDevice.getInstance().getCountry();
        // Builds the URL as the billing host plus /region?appId=…&country=….
        final String url = Uri.parse(MRGServiceImpl.getInstance().getHost().getMyGamesBilling() + "/region").buildUpon()
                .appendQueryParameter("appId", MRGSApplication.getInstance().getAppId())
                .appendQueryParameter("country", country).build().toString();
        MRGSThreadUtil.invokeInBackground(() -> {
            MRGSMyGamesBillingRequestRegionResult result = null;
            MRGSError error = null;
            try {
                HttpResponse response = new RestClient().newCall(new HttpRequest.Builder().url(url).get().build()).execute();
                // Exactly one of answer and failure ends up non-null. A non-2xx response yields
                // its HTTP status and body. Any exception yields code 6. A missing "country" in
                // the JSON falls back to the country that was asked about.
                if (response.isSuccessful()) {
                    JSONObject json = new JSONObject(response.body());
                    result = new MRGSMyGamesBillingRequestRegionResult(json.optBoolean("available"), json.optString("country", country));
                } else {
                    error = MRGSBillingError.MRGSBillingError(response.code(), response.body());
                }
            } catch (Exception e) {
                error = MRGSBillingError.MRGSBillingError(6, String.valueOf(e.getMessage()));
            }
            final MRGSMyGamesBillingRequestRegionResult answer = result;
            final MRGSError failure = error;
            MRGSThreadUtil.runOnUiThread(() -> callback.accept(answer, failure));
        });
    }

    @Override
    public void requestRegionAvailability(BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError> callback) {
        requestRegionAvailability(null, callback);
    }

    @Override
    @Deprecated
    public void isAvailableInCurrentRegion(BiConsumer<Boolean, MRGSError> callback) {
        // An error, or a missing result, is reported as false together with the error.
        requestRegionAvailability((result, error) -> callback.accept(result != null && result.isAvailable(), error));
    }
}
