/*
 * Sells and restores in-app products through the Facebook cloud-gaming InAppPurchaseLibrary and
 * reports every outcome to an optional MRGSBillingDelegate on the UI thread. Each library call is
 * made only after isBillingAvailable's onReady check succeeds. requestProductsInfo fills the
 * SKU-keyed products map, and buyItem then starts a purchase whose response reaches
 * onPurchasesUpdated and then purchaseComplete. A transaction already recorded as sent is reported
 * as successful at once. Any other purchase is stored as currentPurchaseResult and its receipt is
 * queued for server verification; the server answer comes back through requestSuccess or
 * requestFail, and success leads to consumption and then the success delegate. restoreTransaction
 * feeds owned purchases through the same path and counts them down in purchasesToBeRestored until
 * it reports that the restore is complete.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.facebook.OwnedPurchasesCollector;
import games.my.mrgs.billing.internal.facebook.Product;
import games.my.mrgs.billing.internal.facebook.ProductCollector;
import games.my.mrgs.billing.internal.facebook.Purchase;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come from newInstance, which binds the application context. The current request,
 * current result, verification list and restore queue each exist once per instance, so a second
 * purchase started before the first finishes replaces currentPurchaseRequest and
 * currentPurchaseResult.
 */
final class FacebookCloudBilling extends MRGSBilling implements OnPurchaseValidationListener {

    private static final String TAG = FacebookCloudBilling.class.getSimpleName();

    /**
     * Library error code that onPurchasesUpdated treats as a user cancellation. Responses carrying
     * it go to the cancel delegate and log a canceled metric, instead of going to the failed
     * delegate.
     */
    private static final int CODE_USER_CANCEL = 2581004;

    /**
     * Set by autoRestoreTransactions. When true, each successful product load is followed by
     * restoreTransaction, run on the UI thread after the delegate has received the product list.
     */
    private boolean autoRestoreTransactions;
    @NonNull
    private final Context context;
    /**
     * Empty until setDelegate is called with a non-null delegate. Every call*Delegate method
     * checks it, so with no delegate the events are dropped, but the restore countdown still runs.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();

    /**
     * Loaded products keyed by SKU, filled by addProductInfo after requestProductsInfo. Purchases,
     * purchase completions and server answers look products up here, and restoreTransaction does
     * nothing while the map is empty. A concurrent map lets library callbacks and background tasks
     * use it without outer locking.
     */
    private final Map<String, Product> products = new ConcurrentHashMap<>();
    /**
     * Purchases still pending in a running restore. Each finished success or failure removes the
     * head element, whichever purchase actually finished. For example, three owned purchases give
     * three results and three polls, and the restore completes after the third.
     */
    final ConcurrentLinkedQueue<Purchase> purchasesToBeRestored = new ConcurrentLinkedQueue<>();
    /**
     * True from the start of restoreTransaction until the queue drains, collection fails or
     * billing is unavailable. It blocks overlapping restores and tells
     * callTransactionRestoreCompleteIfNeed whether to count down.
     */
    volatile boolean isRestoreTransactionRunning;

    /**
     * Last request given to buyItemInternal. requestFail(int, ...) falls back to its product id
     * when the server answer carries no purchaseData.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * Set by purchaseComplete just before a receipt is sent for verification, and handed to the
     * success delegate by both consume paths. Nothing clears it, so it holds the most recently
     * sent purchase.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseResult> currentPurchaseResult = Optional.empty();

    /**
     * Records a transaction id together with the user id once a non-"cons" product is consumed.
     * purchaseComplete checks it to skip server verification for purchases already recorded.
     */
    private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();

    /**
     * Callbacks waiting for the pending onReady answer. Every callback that arrives while a query
     * is running receives that same answer.
     */
    private final List<MRGSBillingAvailableCallback> checkBillingCallbacks = new ArrayList<>();
    /**
     * Keeps at most one onReady query per batch of waiting callbacks. It is reset inside the lock
     * when the answer arrives.
     */
    private volatile boolean isBillingAvailableRunning = false;

    /**
     * SKUs whose receipt is queued for server verification. sendRequestToServer skips a SKU
     * already listed, so it is not sent twice. The server answer removes it, or clears the whole
     * list when the answer's SKU is unknown.
     */
    private final List<String> productsOnVerification =
        Collections.synchronizedList(new ArrayList<String>());
    /**
     * Developer payloads keyed by product id, written by buyItemInternal. Failures read them back
     * to put the payload into the result, and consumable receipts use them to find a user id.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    FacebookCloudBilling(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Replaces any earlier entry with the same SKU, so reloading products refreshes them in place.
     */
    final void addProductInfo(final @NonNull Product item) {
        MRGSLog.function();

        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    /**
     * Checks run in this order: SKU loaded, activity present, user known, payload size, then
     * billing availability. Only after all of them does the purchase call run, and each failure is
     * reported through requestFail. The activity is only null-checked; it is not passed to the
     * library.
     */
    private void buyItemInternal(@NonNull final MRGSBillingEntities.MRGSBankPurchaseRequest item) {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        currentPurchaseRequest = Optional.of(item);

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        // The lookup comes first, so an unknown SKU fails with a bare BillingProduct built from
        // the requested id.
        final Optional<Product> optional = getProductInfoInternal(item.getProductId());
        if (!optional.isPresent()) {
            requestFail(
                MRGSBillingError.MRGSBillingError(
                    3,
                    "Invalid SKU: " + item.getProductId()
                ),
                new BillingProduct(item.getProductId())
            );
            return;
        }
        final Product productInfo = optional.get();

        if (activity == null) {
            final String error = "[MRGS] BuyItem: activity is null";
            requestFail(MRGSBillingError.MRGSBillingError(
                    1, error), productInfo);
            return;
        }

        // Later steps key receipts and saved transactions by the current user id, so a purchase is
        // refused without one.
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            final String error = "[MRGS] BuyItem: current user is unknown! Payment is not available!";
            requestFail(MRGSBillingError.MRGSBillingError(
                    2, error), productInfo);
            return;
        }

        final String developerPayload = item.getDeveloperPayload().orElse(null);
        // The limit counts bytes in the platform default charset, not characters. With UTF-8, 100
        // Cyrillic characters take 200 bytes and pass, while 130 take 260 bytes and fail.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            final String error = "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)";
            requestFail(
                MRGSBillingError.MRGSBillingError(1, error),
                productInfo
            );
            return;
        }

        // Stored before the asynchronous steps so that any later requestFail for this SKU can put
        // the payload into the failed result.
        payloads.putPayload(item.getProductId(), developerPayload);

        isBillingAvailable(
            context,
            value -> {
                if (!value) {
                    isRestoreTransactionRunning = false;
                    final String errorText = "buyItem failed, case service unavailable";
                    requestFail(
                        MRGSBillingError.MRGSBillingError(
                            1,
                            errorText
                        ),
                        productInfo
                    );
                    return;
                }

                BillingMetrics.logPurchasingEvent();
                // Request body for the library: productID and, only when the request has one,
                // developerPayload.
                final JSONObject jPurchase = new JSONObject();
                try {
                    jPurchase.put("productID", productInfo.getSku());
                    if (item.hasDeveloperPayload()) {
                        jPurchase.put("developerPayload", item.getDeveloperPayload().get());
                    }
                } catch (JSONException err) {
                    final String errorText = "buyItem failed, can't create request: " + err;
                    requestFail(
                        MRGSBillingError.MRGSBillingError(1, errorText),
                        productInfo
                    );
                    return;
                }

                // The response is handled with the product resolved above, not with the SKU from
                // the response.
                InAppPurchaseLibrary.purchase(
                    context,
                    jPurchase,
                    (graphResponse) -> {
                        MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, onCompleted");
                        onPurchasesUpdated(productInfo, graphResponse);
                    }
                );
            }
        );
    }

    /**
     * Runs on the UI thread. The delegate receives the product list before an automatic restore
     * starts.
     */
    final void callLoadProductsFinishedDelegate(@NonNull final MRGSBillingEntities.MRGSBankProductsResponse productsResponse){
        MRGSThreadUtil.runOnUiThread(
            () -> {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveProductsResponse(productsResponse);
                }
                if (autoRestoreTransactions) {
                    restoreTransaction();
                }
            }
        );
    }

    /**
     * Reports a product-loading failure on the UI thread; it does not start a restore.
     */
    final void callLoadProductsFinishedFailedDelegate(@NonNull final MRGSBillingEntities.MRGSBankProductsResponse productsResponse) {
        MRGSThreadUtil.runOnUiThread(
            () -> {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveProductsError(productsResponse);
                }
            }
        );
    }

    /**
     * Cancellations do not touch the restore countdown, unlike success and failure.
     */
    private void callPurchaseCanceledDelegate(@NonNull final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
        MRGSThreadUtil.runOnUiThread(
            () -> {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveCancelledPurchase(purchaseResult);
                }
            }
        );
    }

    /**
     * Besides notifying the delegate, a failure counts as one finished purchase in a running
     * restore.
     */
    private void callPurchaseFailedDelegate(@NonNull final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
        MRGSThreadUtil.runOnUiThread(
            () -> {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveFailedPurchase(purchaseResult);
                }
                callTransactionRestoreCompleteIfNeed();
            }
        );
    }


    /**
     * An empty result does nothing at all, including no restore countdown.
     */
    private void callPurchaseSuccessfulDelegate(
        @NonNull final Optional<MRGSBillingEntities.MRGSBankPurchaseResult> optionalPurchaseResult
    ) {
        if (!optionalPurchaseResult.isPresent()) return;

        final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = optionalPurchaseResult.get();
        MRGSThreadUtil.runOnUiThread(
            () -> {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveSuccessfulPurchase(purchaseResult);
                }
                callTransactionRestoreCompleteIfNeed();
            }
        );
    }

    /**
     * Notifies the delegate on the UI thread; the restore state is reset by the callers.
     */
    final void callTransactionRestoreComplete() {
        MRGSThreadUtil.runOnUiThread(
            () -> {
                if(delegate.isPresent()) {
                    delegate.get().onTransactionsRestoreCompleted();
                }
            }
        );
    }

    /**
     * Runs inside the UI-thread tasks of the success and failure delegates. It removes one queued
     * purchase per finished result and, when the queue becomes empty, ends the restore and
     * notifies the delegate.
     */
    private void callTransactionRestoreCompleteIfNeed() {
        if (isRestoreTransactionRunning) {
            purchasesToBeRestored.poll();
            if (purchasesToBeRestored.isEmpty()) {
                isRestoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }

    /**
     * Lists unconsumed purchases, takes the first one whose SKU matches the product, and either
     * reports it as already consumed or consumes it. Entries that fail to parse are logged and
     * skipped. A null response, an error, a missing array or no match each fail the purchase.
     */
    private void consumeBoughtItemAsync(@NonNull final Product productInfo) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(
            () -> InAppPurchaseLibrary.getPurchases(
                context,
                null,
                (response) -> {
                    if (response == null) {
                        requestFail(
                            MRGSBillingError.facebookError(
                                1,
                                "InAppPurchaseLibrary.consumePurchase, failed: response is null"
                            ),
                            productInfo
                        );
                        return;
                    }

                    final FacebookRequestError err = response.getError();
                    if (err != null) {
                        MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + err);
                        requestFail(
                            MRGSBillingError.facebookError(err.getErrorCode(), err.getErrorMessage()),
                            productInfo
                        );
                        return;
                    }

                    Purchase unconsumedPurchase = null;
                    final JSONArray jUnconsumedPurchases = response.getJSONArray();
                    // A null array is treated as a failure, just like an array with no matching
                    // SKU.
                    if (jUnconsumedPurchases == null) {
                        requestFail(
                            MRGSBillingError.facebookError(
                                1,
                                "InAppPurchaseLibrary.getPurchases didn't have unconsumed purchases"
                            ),
                            productInfo
                        );
                        return;
                    } else {
                        for (int i = 0; i < jUnconsumedPurchases.length(); ++i) {
                            try {
                                final JSONObject jUnconsumedPurchase = jUnconsumedPurchases.getJSONObject(i);
                                final Purchase purchase = Purchase.from(jUnconsumedPurchase);
                                if (productInfo.getSku().equals(purchase.getSku())) {
                                    unconsumedPurchase = purchase;
                                    break;
                                }
                            } catch (Throwable err2) {
                                MRGSLog.d(TAG + " couldn't parse unconsumed purchase: " + err2);
                            }
                        }

                        if (unconsumedPurchase == null) {
                            requestFail(
                                MRGSBillingError.facebookError(
                                    1,
                                    "InAppPurchaseLibrary.getPurchases didn't contain expected purchase"
                                ),
                                productInfo
                            );
                            return;
                        }
                    }

                    // An already consumed purchase skips the consume call but is still recorded
                    // and reported, the same way as after a fresh consume.
                    if (unconsumedPurchase.isConsumed()) {
                        // Products of type "cons" are never recorded, so purchaseComplete always
                        // sends their receipts to the server again.
                        if (!productInfo.type.equals("cons")) {
                            final String transactionId = unconsumedPurchase.getPaymentId();
                            final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                            transactions.saveTransaction(
                                transactionId,
                                userId
                            );
                        }
                        callPurchaseSuccessfulDelegate(currentPurchaseResult);
                    } else {
                        consumeBoughtItemAsync(productInfo, unconsumedPurchase);
                    }
                }
            )
        );
    }

    /**
     * Sends the consume request with the token that purchaseComplete last copied onto the Product
     * for this SKU. On success it records non-"cons" transactions and reports
     * currentPurchaseResult.
     */
    private void consumeBoughtItemAsync(
        @NonNull final Product productInfo,
        @NonNull final Purchase unconsumedPurchase
    ) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(
            () -> {

                final JSONObject jpurchase = new JSONObject();

                try {
                    jpurchase.put(
                        "purchaseToken",
                        productInfo.purchaseToken
                    );
                } catch (JSONException err) {
                    final String errText = "consume purchase failed, can't create request: " + err;
                    requestFail(
                        MRGSBillingError.MRGSBillingError(1, errText),
                        productInfo
                    );
                    return;
                }

                InAppPurchaseLibrary.consumePurchase(
                    context,
                    jpurchase,
                    (response) -> {
                        if (response == null) {
                            requestFail(
                                MRGSBillingError.facebookError(
                                    1,
                                    "InAppPurchaseLibrary.consumePurchase, failed: response is null"
                                ),
                                productInfo
                            );
                            return;
                        }

                        final FacebookRequestError err = response.getError();
                        if (err != null) {
                            MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + err);
                            requestFail(
                                MRGSBillingError.facebookError(err.getErrorCode(), err.getErrorMessage()),
                                productInfo
                            );
                            return;
                        }

                        if (!productInfo.type.equals("cons")) {
                            final String transactionId = unconsumedPurchase.getPaymentId();
                            final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                            transactions.saveTransaction(
                                transactionId,
                                userId
                            );
                        }
                        callPurchaseSuccessfulDelegate(currentPurchaseResult);
                    }
                );
            }
        );
    }

    /**
     * A null id or a SKU not in the map gives an empty Optional; both branches log the outcome.
     */
    @NonNull
    private Optional<Product> getProductInfoInternal(@Nullable final String productId) {
        MRGSLog.function();
        final Product billingProduct;
        if (productId != null && products.containsKey(productId)) {
            billingProduct = products.get(productId);
            MRGSLog.d("getProductInfoInternal item is: " + billingProduct);
        } else {
            billingProduct = null;
            MRGSLog.d("getProductInfoInternal item is: " + billingProduct);
        }
        return Optional.ofNullable(billingProduct);
    }

    /**
     * Writes only verbose logs of the signed request and payload.
     */
    private void logPurchase(
        @NonNull final String dataSignature,
        @Nullable final String verifyToken
    ) {
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("payload = " + verifyToken);
    }

    @NonNull
    public static FacebookCloudBilling newInstance() {
        return new FacebookCloudBilling(MRGService.getAppContext());
    }

    /**
     * Shared entry point for fresh purchases from onPurchasesUpdated and for each restored
     * purchase.
     */
    final void proceedPurchase(@NonNull final Purchase purchase) {
        MRGSLog.function();
        purchaseComplete(purchase);
    }

    /**
     * Copies the transaction id, raw purchase JSON and token onto the shared Product from the map,
     * so a later purchase of the same SKU overwrites them. It then either reports a purchase that
     * was already sent or sends it for verification.
     */
    private void purchaseComplete(@NonNull final Purchase purchase) {
        MRGSLog.function();
        final String productId = purchase.getSku();
        final Optional<Product> productInfoOptional = getProductInfoInternal(productId);
        if (productInfoOptional.isPresent()) {
            final Product productInfo = productInfoOptional.get();
            productInfo.transactionId = purchase.getPaymentId();
            productInfo.rawPurchaseInfo = purchase.getOriginalPurchase().toString();
            productInfo.purchaseToken = purchase.getPurchaseToken();

            final String signedRequest = purchase.getSignedRequest();
            final String developerPayload = purchase.getDeveloperPayload();
            logPurchase(signedRequest, developerPayload);
            BankTransaction transactionResult = new BankTransaction();
            transactionResult.setTransactionId(purchase.getPaymentId());
            transactionResult.setRawPurchaseResult(purchase.getOriginalPurchase().toString());
            transactionResult.setSignature(signedRequest);

            Optional<MRGSBillingEntities.MRGSBankPurchaseResult> optionalPurchaseResult = Optional.of(
                new BankPurchaseResult(
                        productInfo.getSku(),
                        productInfo,
                        transactionResult,
                        developerPayload
                )
            );

            final String transactionId = transactionResult.getTransactionIdentifier();
            final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            final boolean isTransactionSent =
                transactions.isTransactionSent(transactionId, userId);
            // A transaction already recorded for this user is reported as successful directly,
            // with no server call and no consume. During a restore this also counts down the
            // queue.
            if (isTransactionSent) {
                callPurchaseSuccessfulDelegate(optionalPurchaseResult);
            } else {
                currentPurchaseResult = optionalPurchaseResult;
                sendRequestToServer(productInfo, purchase, developerPayload);
            }
        } else {
            // The failure carries whatever getProductInfo returns for the same SKU, which is null
            // unless the product was added in between.
            final String error = "[MRGS] purchaseComplete failed, case product item is null";
            requestFail(
                MRGSBillingError.MRGSBillingError(3, error),
                getProductInfo(productId)
            );
        }
    }

    /**
     * Central failure path: it logs the error, sends the pay log, and builds a failed result with
     * the stored payload, or "" if there is none. A null product gives the product id "". Delivery
     * goes through the failed delegate, which also counts down a running restore.
     */
    private void requestFail(
        @NonNull final MRGSError error,
        @Nullable final MRGSBillingProduct productInfo
    ) {
        MRGSLog.function(true);
        MRGSPayLog.log(
            "requestFail",
            "Answer from server " + error.getErrorText(),
            productInfo
        );
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        final String productId = productInfo == null ? "" : productInfo.getSku();
        MRGSBillingEntities.MRGSBankTransaction transactionResult = BillingUtils.toTransaction(productInfo);
        final Optional<String> payloadOptional = payloads.getPayload(productInfo != null ? productInfo.getSku() : null);
        Optional<MRGSBillingEntities.MRGSBankPurchaseResult> optionalPurchaseResult = Optional.of(
                new BankPurchaseResult(
                        productId,
                        productInfo,
                        transactionResult, error, payloadOptional.orElse("")
                )
        );
        callPurchaseFailedDelegate(optionalPurchaseResult.get());
    }

    /**
     * Starts the consume chain that ends in the success delegate.
     */
    private void requestSuccess(
        @NonNull final Product productInfo
    ) {
        MRGSLog.function(true);
        consumeBoughtItemAsync(productInfo);
    }

    /**
     * Does nothing while the SKU is already in productsOnVerification. Price is attached only when
     * non-empty, parsed with parseDouble, so "0.99" gives 0.99 together with the purchase
     * currency.
     */
    private void sendRequestToServer(
        @NonNull Product productInfo,
        @NonNull Purchase purchase,
        @Nullable String developerPayload
    ) {
        if (!productsOnVerification.contains(productInfo.getSku())) {
            final MRGSRequest.BankCheckReceipt bankCheckReceipt = new MRGSRequest.BankCheckReceipt(false);
            final String price = purchase.getPrice();
            if (MRGSStringUtils.isNotEmpty(price)) {
                bankCheckReceipt.setPrice(Double.parseDouble(price), purchase.getCurrency());
            }
            bankCheckReceipt
                .setProductDescription(productInfo.getDescription())
                .setProductTitle(productInfo.getTitle())
                .setProductSku(productInfo.getSku())
                .setTransactionReceipt(purchase.getSignedRequest())
                .setTransactionId(purchase.getPaymentId())
                .setDeveloperPayload(developerPayload)
                .setBilling(getBillingName());

            // For "cons" products the user id comes from the stored payload when it yields one,
            // otherwise from the current user, otherwise "".
            if (productInfo.type.equals("cons")) {
                final String developerAsUserId = payloads.retrieveUserFromPayload(purchase.getSku()).orElse(
                    MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
                bankCheckReceipt.setUserId(developerAsUserId);
            } else {
                bankCheckReceipt.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }

            bankCheckReceipt.setProductType(productInfo.getType());

            MRGSLog.vp("billing params2Send = " + bankCheckReceipt.build());
            // The SKU is marked before queueing, so a repeat for the same SKU is skipped until the
            // server answers.
            productsOnVerification.add(purchase.getSku());
            MRGSTransferManager.addToSendingBuffer(bankCheckReceipt);
            MRGSLog.d("Product info was send");
        }
    }

    /**
     * The canceled result has no transaction and takes the payload from the Product's
     * developerPayload field, not from payload storage.
     */
    private void userCanceledPurchases(@NonNull final Product productInfo, @NonNull final FacebookRequestError error) {
        MRGSLog.function();

        final MRGSError billingError = MRGSBillingError.facebookError(
            error.getErrorCode(),
            "User canceled purchase"
        );
        final Optional<MRGSBillingEntities.MRGSBankPurchaseResult> optionalPurchaseResult =
            Optional.of(
                    new BankPurchaseResult(
                            productInfo.getSku(),
                            productInfo,
                            billingError,
                            productInfo.developerPayload
                    )
            );
        callPurchaseCanceledDelegate(optionalPurchaseResult.get());
    }

    @Override
    public void autoRestoreTransactions(boolean enabled) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (enabled ? "enabled" : "disabled"));
        // Takes effect at the next successful product load.
        autoRestoreTransactions = enabled;
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest item) {
        // A null request fails with no product, so the result carries the product id "".
        if (item == null) {
            final String error = "MRGSBankPurchaseRequest can not be null";
            final int errorCode = 3;
            requestFail(MRGSBillingError.MRGSBillingError(errorCode, error), null);
            return;
        }
        buyItemInternal(item);
    }

    @Override
    public void buyItem(String productId) {
        MRGSLog.function();
        // Delegates with an empty payload, which passes the 255-byte check.
        buyItem(productId, "");
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        MRGSLog.function();
        if (productId == null) {
            final String error = "Sku can not be null";
            final int errorCode = 3;
            requestFail(MRGSBillingError.MRGSBillingError(errorCode, error), null);
            return;
        }

        // A null developerPayload is passed through unchanged.
        buyItemInternal(new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload));
    }

    @NonNull
    @Override
    public String getBillingName() {
        // Also sent as the billing name in every receipt check.
        return "facebook-cloud";
    }

    @Nullable
    @Override
    public MRGSBillingProduct getProductInfo(@Nullable final String productId) {
        return getProductInfoInternal(productId).orElse(null);
    }

    /**
     * A null callback returns without any query. The first caller starts onReady, and the answer
     * copies and clears the waiting list under the lock before calling each callback. Billing
     * counts as available only when there is no error and the JSON is an empty object: {} gives
     * true, while {"a":1} or no JSON gives false.
     */
    @AnyThread
    @Override
    public void isBillingAvailable(
        @NonNull Context context,
        @Nullable MRGSBillingAvailableCallback callback
    ) {
        MRGSLog.function();
        if (callback == null) {
            return;
        }

        synchronized (checkBillingCallbacks) {
            checkBillingCallbacks.add(callback);
        }

        if (!isBillingAvailableRunning) {
            isBillingAvailableRunning = true;
            InAppPurchaseLibrary.onReady(
                context,
                null,
                (response) -> {
                    MRGSLog.d(TAG + " isBillingAvailable response: " + response);
                    final List<MRGSBillingAvailableCallback> callbacks;
                    synchronized (checkBillingCallbacks) {
                        callbacks = new ArrayList<>(checkBillingCallbacks);
                        checkBillingCallbacks.clear();
                        isBillingAvailableRunning = false;
                    }
                    boolean isAvailable = false;
                    if (response.getError() != null) {
                        for (MRGSBillingAvailableCallback cb: callbacks) {
                            cb.onAvailable(false);
                        }
                    } else {
                        // An empty JSON object means the library is ready
                        final JSONObject json = response.getJSONObject();
                        if (json != null && json.length() == 0) {
                            isAvailable = true;
                        }
                        for (MRGSBillingAvailableCallback cb: callbacks) {
                            cb.onAvailable(isAvailable);
                        }
                    }
                }
            );
        }
    }

    /**
     * Only checks that the library class is present on the classpath; it does not ask whether the
     * library is ready.
     */
    @Override
    public boolean isBillingAvailable(@NonNull Context context) {
        try {
            Class.forName("com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * A null response fails with code 1. An error with the cancel code goes to the cancel path,
     * and any other error fails with the library's own code. A response without JSON fails with
     * code 0. Otherwise the purchase is parsed and continues through proceedPurchase, and a metric
     * is logged on each path.
     */
    public void onPurchasesUpdated(@NonNull Product productInfo, @Nullable GraphResponse response) {
        MRGSLog.function();

        if (response == null) {
            final String errText = "Purchase response is null";
            MRGSLog.d(TAG + " " + errText);
            requestFail(
                MRGSBillingError.facebookError(1, errText),
                productInfo
            );
            return;
        }

        final FacebookRequestError err = response.getError();
        if (err != null) {
            if (err.getErrorCode() == CODE_USER_CANCEL) {
                BillingMetrics.logCanceledEvent();
                userCanceledPurchases(productInfo, err);
            } else {
                MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, failed: " + err);
                BillingMetrics.logFailedEvent();
                requestFail(
                    MRGSBillingError.facebookError(err.getErrorCode(), err.getErrorMessage()),
                    productInfo
                );
            }
            return;
        }

        final JSONObject jPurchase = response.getJSONObject();
        if (jPurchase == null) {
            final String errText = "InAppPurchaseLibrary.purchase, jPurchase is null";
            MRGSLog.d(TAG + " " + errText);
            requestFail(
                MRGSBillingError.facebookError(0, "purchase response is null"),
                productInfo
            );
            return;
        }
        BillingMetrics.logPurchasedEvent();

        final Purchase purchaseInfo = Purchase.from(jPurchase);
        proceedPurchase(purchaseInfo);
    }

    @Override
    public void openSubscriptionManager(@Nullable Activity activity) {
        // Only logs; no delegate is called.
        MRGSLog.d("Not supported yet for facebook-cloud billing");
    }

    @Override
    public void redeemPromoCode(@Nullable String code) {
        // Not supported yet at facebook
    }

    @Override
    public void requestFail(int errorCode, @Nullable String errorText, @Nullable String purchaseData, @Nullable MRGSMap payload) {

        // The server answer's SKU, or the current request's product id when none was given.
        @Nullable String sku = purchaseData;
        if (sku == null) {
            sku = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : null;
        }
        final Optional<Product> optionalItem = getProductInfoInternal(sku);
        // A known SKU is freed for verification. An unknown one clears the whole list, so any
        // pending SKU may be sent again.
        if (optionalItem.isPresent()) {
            productsOnVerification.remove(sku);
        } else {
            productsOnVerification.clear();
        }
        requestFail(
            MRGSBillingError.MRGSBillingError(errorCode, errorText),
            optionalItem.isPresent() ? optionalItem.get() : null
        );

    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();

        final BillingDiagnostic integrationDiagnostics = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        integrationDiagnostics.loadProducts();

        // An empty request fails at once, without checking availability.
        if (productsRequest.isEmpty()) {
            final String error = "productsRequest with empty products";
            final int errorCode = 3;

            final MRGSBillingEntities.MRGSBankProductsResponse bankProductsResponse = BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(errorCode, error)
            );

            callLoadProductsFinishedFailedDelegate(bankProductsResponse);
            return;
        }

        isBillingAvailable(
            context,
            (value) -> {
                if (!value) {
                    final String errText = "requestProductsInfoWithRequest failed," +
                            " case service unavailable";
                    MRGSBillingEntities.MRGSBankProductsResponse bankProductsResponse =
                        BankProductsResponse.newInstance(
                            MRGSBillingError.MRGSBillingError(1, errText)
                        );

                    callLoadProductsFinishedFailedDelegate(bankProductsResponse);
                    return;
                }

                new ProductCollector(context, productsRequest).collect(
                    new Collector.ResultCallback<List<Product>>() {
                        @Override
                        public void onFailed(@NonNull MRGSError error) {
                            final MRGSBillingEntities.MRGSBankProductsResponse bankProductsResponse =
                                BankProductsResponse.newInstance(error);
                            callLoadProductsFinishedFailedDelegate(bankProductsResponse);
                        }

                        @Override
                        public void onSuccess(@NonNull List<Product> result) {
                            for (Product product : result) {
                                addProductInfo(product);
                            }

                            // Finds the requested ids that were not returned: a request for A, B
                            // and C with result A and C gives notFound [B].
                            final List<String> notFoundProductIds = new LinkedList<>();
                            final HashSet<String> foundProductIds = new HashSet<>();
                            for (Product foundProduct : result) {
                                foundProductIds.add(foundProduct.getSku());
                            }
                            for (MRGSPair<String, String> requestedProduct : productsRequest.getItems()) {
                                if (!foundProductIds.contains(requestedProduct.first)) {
                                    notFoundProductIds.add(requestedProduct.first);
                                }
                            }

                            final MRGSBillingEntities.MRGSBankProductsResponse bankProductsResponse =
                                BankProductsResponse.newInstance(
                                    result,
                                    notFoundProductIds
                                );
                            callLoadProductsFinishedDelegate(bankProductsResponse);
                        }
                    }
                );
            }
        );

    }

    @Override
    public void requestSuccess(
        @Nullable String requestId,
        @Nullable String productSku,
        @Nullable MRGSMap payload
    ) {
        MRGSLog.function(true);
        MRGSLog.d(TAG + " requestSuccess answer: " + requestId);
        // Server confirmation of a receipt: an unknown SKU clears the verification list and fails;
        // a known one is removed from the list and moves on to consumption.
        final Optional<Product> productInfoOptionalOptional = getProductInfoInternal(productSku);
        if (!productInfoOptionalOptional.isPresent()) {
            final String error = "Unknown sku" + ": " + productSku;
            final int errorCode = 3;
            productsOnVerification.clear();
            requestFail(
                MRGSBillingError.MRGSBillingError(errorCode, error),
                new BillingProduct(productSku)
            );
            return;
        }
        productsOnVerification.remove(productSku);
        requestSuccess(productInfoOptionalOptional.get());
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();

        // With no products loaded there is nothing to match owned purchases against. The call
        // returns without notifying the delegate.
        if (products.isEmpty()) {
            final String errText = "restoreTransaction called but products list is empty";
            MRGSLog.d(errText);
            return;
        }

        if (isRestoreTransactionRunning) {
            final String errText = "restoreTransaction is already running";
            MRGSLog.d(errText);
            return;
        } else {
            // Set before the asynchronous availability check, so a second call made meanwhile is
            // rejected.
            isRestoreTransactionRunning = true;
        }

        isBillingAvailable(
            context,
            (value) -> {
                if (!value) {
                    isRestoreTransactionRunning = false;
                    final String errText = "restoreTransaction failed," +
                            " case service unavailable";
                    MRGSLog.d(errText);
                    return;
                }

                // Clears leftovers from earlier restores before this run adds its purchases.
                purchasesToBeRestored.clear();

                // Collects owned purchases against a read-only view of the loaded products.
                new OwnedPurchasesCollector(context, Collections.unmodifiableMap(products)).collect(
                    new Collector.ResultCallback<List<Purchase>>() {
                        @Override
                        public void onFailed(@NonNull MRGSError error) {
                            // A collection failure only logs and resets the flag; the delegate is
                            // not told.
                            isRestoreTransactionRunning = false;
                            MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
                        }

                        @Override
                        public void onSuccess(@NonNull List<Purchase> result) {
                            purchasesToBeRestored.addAll(result);
                            if (purchasesToBeRestored.isEmpty()) {
                                MRGSLog.d("restoreTransaction list is empty");
                                isRestoreTransactionRunning = false;
                                callTransactionRestoreComplete();
                            } else {
                                // Each purchase goes through proceedPurchase, and every resulting
                                // success or failure removes one queue entry.
                                for (Purchase purchase : purchasesToBeRestored) {
                                    proceedPurchase(purchase);
                                }
                            }
                        }
                    }
                );
            }
        );
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        // A null delegate becomes empty, which silences all later events.
        this.delegate = Optional.ofNullable(delegate);
    }

}
