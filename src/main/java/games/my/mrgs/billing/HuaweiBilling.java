/*
 * Runs in-app purchases through Huawei's IapClient. It connects with isEnvReady, loads product
 * details in typed batches, starts each purchase through a proxy activity, and sends each
 * completed purchase's receipt to the transfer buffer for checking. After the server approves a
 * purchase, the code consumes or acknowledges it and then tells the delegate on the UI thread.
 * Work asked for before setup ends waits in requestQueue and is replayed once isEnvReady succeeds
 * or fails. The products map, currentPurchaseRequest, currentPurchaseResult, payloads and
 * productsOnVerification carry state from the purchase callback through the server answer to the
 * store step. restoreTransaction sends each owned purchase it collects down the same path and
 * counts them down to signal completion.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProduct;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;
import games.my.mrgs.billing.internal.huawei.HuaweiHelper;
import games.my.mrgs.billing.internal.huawei.PurchasesUpdatedListener;
import games.my.mrgs.billing.internal.huawei.StatusFix;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSJson;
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
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One instance fills several roles: the store's purchase results come in through
 * onPurchasesUpdated, lifecycle events through onStart and onStop, and the overridden
 * requestSuccess and requestFail overloads that take a sku string bring outcomes from outside this
 * class.
 */
@SuppressWarnings("SpellCheckingInspection")
public final class HuaweiBilling extends MRGSBilling implements BillingStarter, PurchasesUpdatedListener, OnLifecycleListener, OnPurchaseValidationListener {
    private static final String TAG = HuaweiBilling.class.getSimpleName();
    /**
     * Largest number of product ids put into one ProductInfoReq. For example, 800 consumable skus
     * become three requests of 350, 350 and 100.
     */
    private static final int MAX_PRODUCT_BUTCH = 350;
    /**
     * Stays empty until setDelegate is called. Every call*Delegate helper checks for presence, so
     * events raised with no delegate reach no one.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Catalogue keyed by sku, filled only by successful product loads. Buying, purchase completion
     * and server answers all look products up here, so a sku that was never loaded fails as
     * invalid or unknown. purchaseComplete mutates the stored objects in place.
     */
    private final Map<String, HuaweiBillingProduct> products = new ConcurrentHashMap<>();
    /**
     * Owned purchases being replayed by restoreTransaction. Each successful, failed or pending
     * delegate callback removes one element, and when the queue empties, the restore-complete
     * event fires.
     */
    final ConcurrentLinkedQueue<PurchaseResultInfo> purchasesToBeRestored = new ConcurrentLinkedQueue<>();
    /**
     * Read and written from background and UI threads. While it is true, a second
     * restoreTransaction call returns at once, and delegate callbacks count purchasesToBeRestored
     * down.
     */
    volatile boolean restoreTransactionRunning;
    /**
     * connected becomes true only when isEnvReady returns code 0. connecting stops a second
     * isEnvReady from starting while one is still in flight.
     */
    private boolean connected;
    private boolean connecting;
    /**
     * When true, each successful product load starts restoreTransaction right after the delegate
     * hears about the products.
     */
    private boolean autoRestoreTransactions;
    /**
     * Holds the transaction ids already recorded for a user. Only requestSuccess saves into it,
     * and only for non-consumables, and purchaseComplete uses it to skip a second server check.
     */
    private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();
    /**
     * Work submitted while not connected. proceedRequestQueue drains it in order after setup
     * succeeds or fails.
     */
    private final ConcurrentLinkedQueue<Runnable> requestQueue = new ConcurrentLinkedQueue<>();
    private final IapClient billingClient;
    /**
     * Last isEnvReady result, kept even when its return code is not 0, so sendRequestToServer can
     * attach its carrier id. It stays null if setup only ever failed.
     */
    private IsEnvReadyResult envReadyResult = null;
    /**
     * Purchase most recently started by buyItemInternal. Later callbacks that carry no product id
     * (cancel, store error, parse failure) use it to name the product.
     */
    private Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * Result of the purchase now awaiting server approval. Both consume and acknowledge report
     * this value as the success, so purchaseComplete sets it before sending the receipt.
     */
    private Optional<MRGSBankPurchaseResult> currentPurchaseResult = Optional.empty();
    /**
     * Skus whose receipt was buffered for the server and not yet answered. sendRequestToServer
     * skips a sku listed here until requestSuccess or requestFail removes it.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<>());

    /**
     * Developer payloads stored by sku when a purchase starts. They are read back when the
     * purchase completes, fails or is pending, and for consumables the user saved with the payload
     * is read back too.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    /*package*/
    HuaweiBilling() {
        MRGSLog.d(TAG + " init");
        // The client is bound to the application context rather than an activity.
        // openSubscriptionManager builds its own client from the activity it is given.
        billingClient = Iap.getIapClient(MRGService.getAppContext());
    }

    /**
     * Used for non-consumables after the server approved the receipt. It re-reads the owned
     * purchases of the product's price type, parses each entry (skipping any that fail), and finds
     * the one whose product id equals item.sku. State 0 reports currentPurchaseResult as
     * successful, and any other state fails with that state as the error code.
     */
    private void acknowledgeBoughtItemAsync(final HuaweiBillingProduct item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> {
            OwnedPurchasesReq req = new OwnedPurchasesReq();
            req.setPriceType(HuaweiHelper.productTypeFrom(item.type));
            billingClient.obtainOwnedPurchases(req).addOnSuccessListener(result -> {
                if (result != null && result.getInAppPurchaseDataList() != null) {
                    List<InAppPurchaseData> purchaseDataList = new ArrayList<>();
                    for (String inAppPurchaseDataStr : result.getInAppPurchaseDataList()) {
                        try {
                            InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(inAppPurchaseDataStr);
                            purchaseDataList.add(inAppPurchaseData);
                        } catch (Exception e) {
                            MRGSLog.d(TAG + " acknowledgeBoughtItemAsync, parse purchaseData failed: " + e);
                        }
                    }
                    // Example: with owned entries for skus a and b and item.sku b, this finds b's
                    // data. With item.sku c it finds nothing, and the method returns without any
                    // delegate call.
                    final Optional<InAppPurchaseData> maybePurchaseData = MRGSCollections.find(purchaseDataList, item.sku, (it, sku) -> it.getProductId().equals(sku));
                    if (!maybePurchaseData.isPresent()) {
                        return;
                    }

                    final InAppPurchaseData purchaseData = maybePurchaseData.get();
                    final int purchaseState = purchaseData.getPurchaseState();
                    // State 0 is the same value that proceedPurchase routes to purchaseComplete.
                    if (purchaseState == 0) {
                        callPurchaseSuccessfulDelegate(currentPurchaseResult);
                    } else {
                        requestFail(MRGSBillingError.HuaweiError(purchaseData.getPurchaseState(),
                                "onAcknowledgePurchaseResponse, state: " + purchaseData.getPurchaseState()), item, false);
                    }
                } else {
                    // A null result or a null data list counts as a failure with code 1.
                    requestFail(MRGSBillingError.HuaweiError(1, "acknowledgeBoughtItemAsync, failed: result is empty"), item, false);
                }
            }).addOnFailureListener(e -> requestFail(MRGSBillingError.HuaweiError(1, "acknowledgeBoughtItemAsync, failed: " + e), item, false));
        });
    }

    @MainThread
    /*package*/
    final void addProductInfo(HuaweiBillingProduct product) {
        // Puts the product under its sku. Loading the same sku again replaces the earlier object,
        // including any transaction fields set on it.
        MRGSLog.function();
        MRGSLog.d("add item sku: " + product.getSku() + "; item: " + product);
        products.put(product.getSku(), product);
        MRGSLog.d("size: " + products.size());
    }

    @MainThread
    private void buyItemInternal(@NonNull MRGSBankPurchaseRequest request) {
        // Checks run in this order: the sku must be loaded (code 3), an activity must be current
        // (code 1), a user id must exist, and the payload must fit in 255 bytes. Each failure goes
        // through requestFail and stops the purchase. The store's answer to the purchase screen
        // later arrives in onPurchasesUpdated.
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        // Set before any check, so even a rejected request becomes the product that later cancel
        // or error callbacks refer to.
        currentPurchaseRequest = Optional.of(request);
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        final Optional<HuaweiBillingProduct> maybeProduct = getProductInfoInternal(request.getProductId());
        if (!maybeProduct.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.getProductId()),
                    new BillingProduct(request.getProductId()), false);
            return;
        }

        final HuaweiBillingProduct product = maybeProduct.get();
        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), product, false);
            return;
        }

        final Optional<String> maybeUserId = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!maybeUserId.isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), product, false);
            return;
        }

        String developerPayload = request.getDeveloperPayload().orElse(null);
        // The limit counts encoded bytes from getBytes(), which is UTF-8 on Android, not
        // characters. For example, 100 Cyrillic letters take 200 bytes and pass, while 130 take
        // 260 bytes and fail.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(1,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product, false);
            return;
        }

        // Stored before the intent is created, so purchaseComplete, purchasePending and
        // requestFail can find it by sku once the store answers.
        payloads.putPayload(request.getProductId(), developerPayload);

        // If not connected, this lambda waits in requestQueue until setup ends; otherwise it is
        // posted to the UI thread.
        executeServiceRequest(() -> {
            MRGSLog.vp(TAG + " call createPurchaseIntent");
            BillingMetrics.logPurchasingEvent();
            PurchaseIntentReq req = new PurchaseIntentReq();
            req.setProductId(product.sku);
            req.setPriceType(HuaweiHelper.productTypeFrom(product.type));
            // The payload goes on the store request only when the request reports one; otherwise
            // the field is left unset.
            if (request.hasDeveloperPayload()) {
                req.setDeveloperPayload(request.getDeveloperPayload().get());
            }

            billingClient.createPurchaseIntent(req).addOnSuccessListener(result -> {
                MRGSLog.d(TAG + " createPurchaseIntent, onSuccess");
                if (result == null) {
                    MRGSLog.d(TAG + " result is null");
                    requestFail(MRGSBillingError.HuaweiError(1, "result is null"), product, false);
                    return;
                }

                final Status status = result.getStatus();
                if (status == null) {
                    MRGSLog.d(TAG + " status is null");
                    requestFail(MRGSBillingError.HuaweiError(1, "status is null"), product, false);
                    return;
                }

                // A resolution is the store's purchase screen, and the proxy activity shows it
                // from the current activity. Without one there is nothing to show the user, so the
                // purchase fails with code 1.
                if (status.hasResolution()) {
                    HuaweiBillingProxyActivity.launchBilling(activity, new StatusFix(status));
                } else {
                    MRGSLog.d(TAG + " resolution intent is null");
                    requestFail(MRGSBillingError.HuaweiError(1, "resolution intent is null"), product, false);
                }
            }).addOnFailureListener(e -> {
                MRGSLog.d(TAG + " createPurchaseIntent, onFiled: " + e);
                requestFail(MRGSBillingError.HuaweiError(1, e.getMessage()), product, false);
            });
        });
    }

    /*package*/
    final void callLoadProductsFinishedDelegate(MRGSBankProductsResponse response) {
        // Notifies the delegate first, then starts the auto-restore in the same UI-thread task.
        // Restoring after the load matters because restoreTransaction returns early while products
        // is empty.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }

            if (autoRestoreTransactions) {
                restoreTransaction();
            }
        });
    }

    /*package*/
    final void callLoadProductsFinishedFailedDelegate(MRGSBankProductsResponse response) {
        // Unlike the success path, a failed load never starts an auto-restore.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    /**
     * Cancellation does not advance a running restore, unlike the failed, pending and successful
     * callbacks.
     */
    private void callPurchaseCanceledDelegate(MRGSBankPurchaseResult bankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(bankPurchaseResult);
            }
        });
    }

    /**
     * Each failure also advances a running restore, so a restored purchase that fails still counts
     * toward completion.
     */
    private void callPurchaseFailedDelegate(MRGSBankPurchaseResult bankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(bankPurchaseResult);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callPurchasePendingDelegate(MRGSBankPurchaseResult bankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceivePendingPurchase(bankPurchaseResult);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    /**
     * An empty result informs no one and does not advance a running restore. A present one is
     * unwrapped before posting, so the UI-thread task sees a fixed value.
     */
    private void callPurchaseSuccessfulDelegate(Optional<MRGSBankPurchaseResult> maybeBankPurchaseResult) {
        if (!maybeBankPurchaseResult.isPresent()) {
            return;
        }

        final MRGSBankPurchaseResult purchaseResult = maybeBankPurchaseResult.get();
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(purchaseResult);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    /**
     * Called directly when restore finds no owned purchases, and through
     * callTransactionRestoreCompleteIfNeed when the last pending one is reported.
     */
    final void callTransactionRestoreComplete() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    /**
     * Counts one purchase as handled by removing the queue head, whichever purchase actually
     * finished. Example: three owned purchases give three callbacks, and the third poll empties
     * the queue, so completion fires once. Outside a restore it does nothing.
     */
    private void callTransactionRestoreCompleteIfNeed() {
        if (restoreTransactionRunning) {
            purchasesToBeRestored.poll();
            if (purchasesToBeRestored.isEmpty()) {
                restoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }

    @UiThread
    private void connectToService() {
        // A call while connected or connecting returns at once. Both outcome handlers clear
        // connecting and replay requestQueue, so a new attempt can start after either one.
        MRGSLog.d(TAG + " connectToService: connected=" + connected + " connecting=" + connecting);
        if (connected || connecting) {
            return;
        }

        connecting = true;
        final HuaweiBilling parent = this;

        billingClient.isEnvReady(true)
                .addOnSuccessListener(result -> onBillingSetupFinished((IsEnvReadyResult) result))
                .addOnFailureListener(parent::onBillingSetupFailed);
    }

    /**
     * First step for a consumable after server approval. It fetches the owned purchases of the
     * product's price type, finds the matching sku in getItemList, and reads the data string at
     * the same position. It then hands the parsed data to the overload that consumes it.
     */
    private void consumeBoughtItemAsync(final HuaweiBillingProduct item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> {
            OwnedPurchasesReq req = new OwnedPurchasesReq();
            req.setPriceType(HuaweiHelper.productTypeFrom(item.type));
            billingClient.obtainOwnedPurchases(req).addOnSuccessListener(result -> {
                InAppPurchaseData inAppPurchaseData = null;
                if (result != null && result.getInAppPurchaseDataList() != null) {
                    for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                        if (item.sku.equals(result.getItemList().get(i))) {
                            try {
                                inAppPurchaseData = new InAppPurchaseData(result.getInAppPurchaseDataList().get(i));
                            } catch (Exception e) {
                                MRGSLog.d(TAG + " consumeBoughtItemAsync(item), parse purchaseData failed: " + e);
                            }
                            // The loop stops at the first matching sku even when parsing failed.
                            // That leaves the data null, so the "is null" failure below is
                            // reported.
                            break;
                        }
                    }

                    if (inAppPurchaseData != null) {
                        consumeBoughtItemAsync(item, inAppPurchaseData);
                    } else {
                        requestFail(MRGSBillingError.HuaweiError(1, "inAppPurchaseData, inAppPurchaseData is null "), item, false);
                    }
                } else {
                    requestFail(MRGSBillingError.HuaweiError(1, "consumeBoughtItemAsync(item), failed: result is empty"), item, false);
                }
            }).addOnFailureListener(e -> requestFail(MRGSBillingError.HuaweiError(1, "consumeBoughtItemAsync(item), failed: " + e), item, false));
        });
    }

    /**
     * Consumes by purchase token. Success reports currentPurchaseResult. Failure uses the
     * IapApiException status code as the error code when there is one, and 1 otherwise.
     */
    private void consumeBoughtItemAsync(final HuaweiBillingProduct item, @NonNull InAppPurchaseData inAppPurchaseData) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> {
            ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
            req.setPurchaseToken(inAppPurchaseData.getPurchaseToken());
            Task<ConsumeOwnedPurchaseResult> task = billingClient.consumeOwnedPurchase(req);
            task.addOnSuccessListener(consumeOwnedPurchaseResult -> {
                Log.i(TAG, "consumeOwnedPurchase success");
                callPurchaseSuccessfulDelegate(currentPurchaseResult);
            }).addOnFailureListener(e -> {
                MRGSLog.vp(TAG + " consumeOwnedPurchase failed: " + e.getMessage());
                if (e instanceof IapApiException) {
                    int returnCode = ((IapApiException) e).getStatusCode();
                    MRGSLog.vp(TAG + " consumeOwnedPurchase fail, returnCode: " + returnCode);
                    requestFail(MRGSBillingError.HuaweiError(returnCode, e.getMessage()), item, false);
                } else {
                    requestFail(MRGSBillingError.HuaweiError(1, e.getMessage()), item, false);
                }
            });
        });
    }

    /**
     * Either way the work runs once isEnvReady has answered, including after a failed setup, where
     * it then finds connected still false.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isBillingAvailable()) {
            MRGSThreadUtil.runOnUiThread(runnable);
        } else {
            requestQueue.add(runnable);
            connectToService();
        }
    }

    @MainThread
    private Optional<HuaweiBillingProduct> getProductInfoInternal(String sku) {
        MRGSLog.function();
        // The null check comes first because ConcurrentHashMap.containsKey throws
        // NullPointerException for a null key. A null or unknown sku gives an empty result.
        if (sku != null && products.containsKey(sku)) {
            final HuaweiBillingProduct productInfo = products.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + productInfo);
            return Optional.ofNullable(productInfo);
        }

        MRGSLog.d("getProductInfoInternal item is: " + null);
        return Optional.empty();
    }

    private boolean isBillingAvailable() {
        MRGSLog.d("isBillingAvailable: " + connected);
        return connected;
    }

    private void logPurchase(@NonNull String purchaseData, @NonNull String signature, @Nullable String payload) {
        MRGSLog.vp("purchaseData = " + purchaseData);
        MRGSLog.vp("dataSignature = " + signature);
        MRGSLog.vp("payload = " + payload);
    }

    @MainThread
    public static HuaweiBilling newInstance() {
        return new HuaweiBilling();
    }

    /**
     * Clears both flags and logs by status code; the message for 60054 says the region does not
     * support the service. It then replays the queue, so queued work runs unconnected. For
     * example, a pending isBillingAvailable callback receives false.
     */
    private void onBillingSetupFailed(Exception e) {
        MRGSLog.d(TAG + " onBillingSetupFailed");
        connecting = false;
        connected = false;

        if (e instanceof IapApiException) {
            Status status = ((IapApiException) e).getStatus();
            if (status.getStatusCode() == 60050) {
                MRGSLog.d(TAG + " connection failed, case: " + e);
            } else if (status.getStatusCode() == 60054) {
                MRGSLog.d(TAG + " connection failed, case: The current region does not support HUAWEI IAP.");
            } else {
                MRGSLog.d(TAG + " connection failed, case: " + e);
            }
        } else {
            MRGSLog.d(TAG + " connection failed, case: " + e);
        }

        proceedRequestQueue();
    }

    private void onBillingSetupFinished(@NonNull IsEnvReadyResult result) {
        connecting = false;
        // Return code 0 is the only success. Any other code leaves connected false but still
        // stores the result and drains the queue. A missing status is logged as code -1 with
        // "unknown error".
        connected = result.getReturnCode() == 0;
        envReadyResult = result;
        String message;
        if (!connected) {
            Status status = result.getStatus();
            int code = status != null ? status.getStatusCode() : -1;
            message = status != null ? status.getStatusMessage() : "unknown error";
            MRGSLog.d(TAG + String.format(" can not connect to billing service cause code=%d and message=%s ", code, message));
        } else {
            MRGSLog.d(TAG + " onBillingSetupFinished");
        }

        proceedRequestQueue();
    }

    @WorkerThread
    final void proceedPurchase(PurchaseResultInfo purchaseResultInfo) {
        // Parses the purchase JSON and routes it by purchase state: Integer.MIN_VALUE goes to
        // purchasePending, 0 to purchaseComplete, and any other state to a code 0 failure naming
        // that state. It serves both fresh purchases and each owned purchase during restore.
        MRGSLog.function();
        InAppPurchaseData inAppPurchaseData = null;
        try {
            inAppPurchaseData = new InAppPurchaseData(purchaseResultInfo.getInAppPurchaseData());
        } catch (Exception e) {
            MRGSLog.d(TAG + " proceedPurchase failed: " + e);
            // A parse failure has no product id of its own, so it reports code 3 against the
            // current request's sku, or an empty sku when there is no request.
            String productId = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : "";
            requestFail(MRGSBillingError.MRGSBillingError(3, "" + e), getProductInfo(productId), false);
            return;
        }
        switch (inAppPurchaseData.getPurchaseState()) {
            case -2147483648:
                purchasePending(inAppPurchaseData, purchaseResultInfo);
                break;
            case 0:
                purchaseComplete(inAppPurchaseData, purchaseResultInfo);
                break;
            default:
                requestFail(MRGSBillingError.MRGSBillingError(0, "proceedPurchase state: " + inAppPurchaseData.getPurchaseState()), getProductInfo(inAppPurchaseData.getProductId()), false);
                break;
        }
    }

    @WorkerThread
    private void proceedPurchasesAsync(final PurchaseResultInfo purchaseResultInfo) {
        MRGSLog.function();
        // Moves parsing off the thread that delivered the store result.
        MRGSThreadUtil.invokeInBackground(() -> proceedPurchase(purchaseResultInfo));
    }

    @WorkerThread
    private void proceedPurchasesError(int responseCode, String message) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + message);
        // The sku comes from the current request, so a store error is charged to the purchase last
        // started. An unknown sku passes a null product.
        final Optional<HuaweiBillingProduct> maybeItem = getProductInfoInternal(currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : "");
        requestFail(MRGSBillingError.HuaweiError(responseCode, message), maybeItem.isPresent() ? maybeItem.get() : null, false);
    }

    @UiThread
    private void proceedRequestQueue() {
        // Takes a snapshot and clears the queue before posting. Work added during the drain stays
        // in the live queue for a later drain instead of joining this pass. Tasks keep their
        // submission order.
        Queue<Runnable> tasks = new LinkedList<>(requestQueue);
        requestQueue.clear();
        while (!tasks.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(tasks.poll());
        }
    }

    private void purchaseComplete(@NonNull InAppPurchaseData inAppPurchaseData, @NonNull PurchaseResultInfo purchaseResultInfo) {
        MRGSLog.function();
        // Stores the transaction on the product and builds the result. It then reports success at
        // once if this transaction id is already recorded for the current user; otherwise it keeps
        // the result in currentPurchaseResult and sends the receipt for checking. An unloaded
        // product id fails with code 3.
        final String productId = inAppPurchaseData.getProductId();
        Optional<HuaweiBillingProduct> productOptional = getProductInfoInternal(productId);

        if (productOptional.isPresent()) {
            HuaweiBillingProduct product = productOptional.get();
            // This mutates the shared object in products, so later lookups of this sku see the
            // newest order id and token.
            product.transactionId = inAppPurchaseData.getOrderID();
            product.rawPurchaseInfo = purchaseResultInfo.getInAppPurchaseData();
            product.purchaseToken = inAppPurchaseData.getPurchaseToken();

            final String data = purchaseResultInfo.getInAppPurchaseData();
            final String signature = purchaseResultInfo.getInAppDataSignature();
            // Falls back to an empty string when no payload was stored for the sku.
            final String payload = payloads.getPayload(productId).orElse("");
            logPurchase(data, signature, payload);

            BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(inAppPurchaseData.getOrderID());
            transaction.setRawPurchaseResult(data);
            transaction.setSignature(signature);

            final Optional<MRGSBankPurchaseResult> maybeBankPurchaseResult = Optional.of(new BankPurchaseResult(product.getSku(), product, transaction, payload));
            // Example: a non-consumable already approved for this user comes back in a restore
            // with the same order id, so success is reported without a second server check.
            if (transactions.isTransactionSent(transaction.getTransactionIdentifier(), MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""))) {
                callPurchaseSuccessfulDelegate(maybeBankPurchaseResult);
            } else {
                currentPurchaseResult = maybeBankPurchaseResult;
                sendRequestToServer(inAppPurchaseData, purchaseResultInfo, product, payload);
            }
        } else {
            requestFail(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete. Ошибка при покупке item is null"), getProductInfo(productId), false);
        }
    }

    private void purchasePending(@NonNull InAppPurchaseData inAppPurchaseData, @NonNull PurchaseResultInfo purchaseResultInfo) {
        // Reports a pending purchase without any server check. The transaction gets only the order
        // id and signature, and an unloaded sku is wrapped in a bare BillingProduct so the
        // delegate still receives the id.
        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(inAppPurchaseData.getOrderID());
        transaction.setSignature(purchaseResultInfo.getInAppDataSignature());
        final String productId = inAppPurchaseData.getProductId();
        final Optional<HuaweiBillingProduct> maybeProduct = getProductInfoInternal(productId);
        final MRGSBillingProduct product = maybeProduct.isPresent() ? maybeProduct.get() : new BillingProduct(productId);
        final String payload = payloads.getPayload(productId).orElse("");
        callPurchasePendingDelegate(new BankPurchaseResult(productId, product, transaction, payload));
    }

    private void requestFail(MRGSError error, MRGSBillingProduct product, boolean forceDisableLog) {
        // Common failure path. It logs the error, sends the error text to the pay log server
        // unless forceDisableLog is set, builds a transaction from the product, and reports a
        // failed purchase with that sku's stored payload. A null product gives an empty sku and a
        // null payload key.
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);

        if (!forceDisableLog) {
            MRGSPayLog.instance().sendToServer(error.getErrorText());
        }

        final String productId = product != null ? product.getSku() : "";
        final MRGSBankTransaction transaction = BillingUtils.toTransaction(product);
        final Optional<String> payload = payloads.getPayload(product != null ? product.getSku() : null);
        callPurchaseFailedDelegate(new BankPurchaseResult(productId, product, transaction, error, payload.orElse("")));
    }

    @WorkerThread
    private void requestSuccess(@NonNull HuaweiBillingProduct product) {
        MRGSLog.function(true);
        // Runs after the server approved. "cons" products are consumed so they can be bought
        // again. Every other type is recorded as sent for the current user and then confirmed by
        // its owned state.
        if (product.getType().equals("cons")) {
            consumeBoughtItemAsync(product);
        } else {
            transactions.saveTransaction(product.transactionId, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            acknowledgeBoughtItemAsync(product);
        }
    }

    private void sendRequestToServer(InAppPurchaseData inAppPurchaseData, PurchaseResultInfo purchaseResultInfo, HuaweiBillingProduct product, String payload) {
        // Skipped entirely while this sku is still awaiting an answer.
        if (!productsOnVerification.contains(inAppPurchaseData.getProductId())) {
            // The receipt is a JSON object holding both the signature and the raw purchase data,
            // so the server can check one against the other.
            final String transactionReceipt = MRGSJson.stringWithMap(new MRGSMap().addObject("signature", purchaseResultInfo.getInAppDataSignature()).addObject("data", purchaseResultInfo.getInAppPurchaseData()));
            final long microsPrice = product.getProductInfo().getMicrosPrice();
            final String currency = product.getProductInfo().getCurrency();
            final MRGSRequest.BankCheckReceipt params2Send = new MRGSRequest.BankCheckReceipt(false);
            // Micros are used only with a positive value and a non-empty currency. For example,
            // 1990000 micros in RUB becomes 1.99; otherwise product.price is sent.
            if (microsPrice > 0 && !MRGSStringUtils.isEmpty(currency)) {
                params2Send.setPrice(microsPrice * 0.000001, currency);
            } else {
                params2Send.setPrice(product.price);
            }
            params2Send.setProductDescription(product.description)
                    .setProductTitle(product.title)
                    .setProductSku(product.sku)
                    .setTransactionReceipt(transactionReceipt)
                    .setTransactionId(inAppPurchaseData.getPurchaseToken())
                    .setDeveloperPayload(payload)
                    .setBilling(getBillingName());
            // Present only when isEnvReady returned a result with a non-empty carrier id.
            if (envReadyResult != null && MRGSStringUtils.isNotEmpty(envReadyResult.getCarrierId())) {
                params2Send.setCarrierId(envReadyResult.getCarrierId());
            }
            if (product.type.equals("cons")) {
                // для расходуемых берём пользователя, сохранённого вместе с payload
                params2Send.setUserId(payloads.retrieveUserFromPayload(product.getSku())
                        .orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
            } else {
                // Types other than "cons" use whoever is signed in now, or an empty id.
                params2Send.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }

            params2Send.setProductType(product.type);
            params2Send.setHuaweiPurchaseInfo(product.sku, inAppPurchaseData.getOrderID(), product.type, (int)microsPrice, product.getCurrency());

            MRGSLog.vp("billing params2Send = " + params2Send.build());
            // Marked before buffering, so a second completion of the same sku (for example, during
            // restore) is dropped until the server answer removes the mark.
            productsOnVerification.add(product.getSku());
            MRGSTransferManager.addToSendingBuffer(params2Send);
            MRGSLog.d("Product info was send");
        }
    }

    @WorkerThread
    private void userCanceledPurchases() {
        // Builds the cancel result from currentPurchaseRequest with error code 0. With no request,
        // the product is null, the sku is empty and the payload is an empty string. A request
        // without a payload also gives an empty string.
        MRGSLog.function();
        final MRGSBillingProduct product =
                currentPurchaseRequest.isPresent() ? new BillingProduct(currentPurchaseRequest.get().getProductId()) : null;
        final String productId = product != null ? product.getSku() : "";
        final MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
        final Optional<String> developerPayload = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getDeveloperPayload() : Optional.of("");
        final Optional<String> payload = developerPayload == null || !developerPayload.isPresent() ? Optional.of("") : developerPayload;
        callPurchaseCanceledDelegate(new BankPurchaseResult(productId, product, error, payload.get()));
    }

    @Override
    @MainThread
    public void autoRestoreTransactions(boolean autoRestore) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (autoRestore ? "enabled" : "disabled"));
        // Read only when a product load succeeds.
        this.autoRestoreTransactions = autoRestore;
    }

    @Override
    @MainThread
    public void buyItem(@Nullable MRGSBankPurchaseRequest request) {
        // A null request fails with code 3 and a null product, so the failure result carries an
        // empty sku.
        if (request == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null, false);
            return;
        }

        buyItemInternal(request);
    }

    @Override
    @MainThread
    public void buyItem(@Nullable String sku) {
        MRGSLog.function();
        // Passes an empty payload, which clears the 255-byte check.
        buyItem(sku, "");
    }

    @Override
    @MainThread
    public void buyItem(@Nullable String sku, @Nullable String devPayload) {
        MRGSLog.function();
        // A null sku fails here with code 3. A null payload is allowed through to buyItemInternal.
        if (sku == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null, false);
            return;
        }

        buyItemInternal(new MRGSBankPurchaseRequest(sku, devPayload));
    }

    @Override
    @NonNull
    @MainThread
    public String getBillingName() {
        // Also sent with each receipt as the billing name.
        return "huawei";
    }

    @Override
    @MainThread
    @Nullable
    public MRGSBillingProduct getProductInfo(@Nullable String sku) {
        // Null when the sku is null or was not loaded.
        return getProductInfoInternal(sku).orElse(null);
    }

    @Override
    @MainThread
    public void isBillingAvailable(@Nullable Context context, @Nullable MRGSBillingAvailableCallback callback) {
        // Answers at once when connected. Otherwise the answer waits behind a connection attempt,
        // so the callback reports that attempt's outcome, true or false.
        if (isBillingAvailable()) {
            if (callback != null) {
                callback.onAvailable(isBillingAvailable());
            }
        } else {
            executeServiceRequest(() -> MRGSThreadUtil.runOnUiThread(() -> {
                if (callback != null) {
                    callback.onAvailable(isBillingAvailable());
                }
            }));
        }
    }

    @Override
    @MainThread
    public boolean isBillingAvailable(@Nullable Context context) {
        MRGSLog.function();
        // Reports only the current flag; it does not start a connection.
        return isBillingAvailable();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, PurchaseResultInfo purchaseResultInfo) {
        MRGSLog.function();
        // Code 0 with data goes to background parsing, and 60000 is a cancellation. Anything else,
        // including code 0 with no data, becomes a failure carrying the store's message, or
        // "unknown" when there is none.
        if (responseCode == 0 && purchaseResultInfo != null) {
            BillingMetrics.logPurchasedEvent();
            proceedPurchasesAsync(purchaseResultInfo);
        } else if (responseCode == 60000) {
            // response code if user canceled purchase
            BillingMetrics.logCanceledEvent();
            userCanceledPurchases();
        } else {
            BillingMetrics.logFailedEvent();
            proceedPurchasesError(responseCode, "" + (purchaseResultInfo != null ? purchaseResultInfo.getErrMsg() : "unknown"));
        }
    }

    @Override
    @UiThread
    public void onStart() {
        MRGSLog.function();
        // Each lifecycle start tries to connect; connectToService ignores the call when already
        // connected or connecting.
        connectToService();
    }

    @Override
    @UiThread
    public void onStop() {
        MRGSLog.function();
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        // Asks the store for its management screen with type value 2 and starts it from the given
        // activity. A null result does nothing, and failures are only logged.
        StartIapActivityReq req = new StartIapActivityReq();
        int type = 2;
        req.setType(type);
        Task<StartIapActivityResult> task = Iap.getIapClient(activity).startIapActivity(req);
        task.addOnSuccessListener(result -> {
            if (result != null) {
                result.startActivity(activity);
            }
        }).addOnFailureListener(e -> MRGSLog.d("Huawei startIapActivity onFailure: " + e.getMessage()));
    }

    @Override
    public void redeemPromoCode(String promoCode) {}

    @Override
    public void requestFail(int code, String answer, String product, MRGSMap params) {
        // Takes the sku from the argument, or else from the current request.
        final String sku = product != null ? product : (currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : null);
        final Optional<HuaweiBillingProduct> maybeProduct = getProductInfoInternal(sku);
        // A known sku is removed from the verification list. An unknown one clears the whole list,
        // so no leftover entry can block a later receipt.
        if (maybeProduct.isPresent()) {
            productsOnVerification.remove(sku);
        } else {
            productsOnVerification.clear();
        }
        requestFail(MRGSBillingError.MRGSBillingError(code, answer), maybeProduct.isPresent() ? maybeProduct.get() : null, false);
    }

    @Override
    @MainThread
    public void requestProductsInfo(final MRGSBankProductsRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        // An empty request fails with code 3 without connecting.
        if (request.isEmpty()) {
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3,
                    "productsRequest with empty products")));
            return;
        }

        // Runs once connected. A single failed batch reports an error for the whole load, and
        // products from batches that had already succeeded are not stored.
        executeServiceRequest(() -> new SkuDetailsCollector(request, billingClient, new SkuDetailsCollector.MRGSSkuDetailsListener() {
            @Override
            public void onSkuDetailsError(MRGSError error) {
                callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(error));
            }

            @Override
            public void onSkuDetailsResponse(List<HuaweiBillingProduct> validItems) {
                for (HuaweiBillingProduct product : validItems) {
                    addProductInfo(product);
                }

                //вычисляем невалидные айтемы
                final LinkedList<String> invalidItems = new LinkedList<>();
                final HashSet<String> skuIds = new HashSet<>();
                for (HuaweiBillingProduct bp : validItems) {
                    skuIds.add(bp.getSku());
                }

                for (MRGSPair<String, String> sku : request.getItems()) {
                    if (!skuIds.contains(sku.first)) {
                        invalidItems.add(sku.first);
                    }
                }

                // notify
                final MRGSBankProductsResponse response = BankProductsResponse.newInstance(validItems, invalidItems);
                callLoadProductsFinishedDelegate(response);
            }
        }).collect());
    }

    @Override
    @MainThread
    public void requestSuccess(String answer, String product, MRGSMap params) {
        MRGSLog.function(true);
        MRGSLog.d(TAG + " requestSuccess answer: " + answer);
        // The server approved this sku. An unknown sku clears the verification list and fails with
        // code 3. Otherwise the sku is unmarked and the consume or acknowledge step starts.
        final Optional<HuaweiBillingProduct> maybeProduct = getProductInfoInternal(product);
        if (!maybeProduct.isPresent()) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + product);
            productsOnVerification.clear();
            requestFail(error, new BillingProduct(product), false);
            return;
        }
        productsOnVerification.remove(product);
        requestSuccess(maybeProduct.get());
    }

    @Override
    @AnyThread
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        // Needs a loaded catalogue and no restore in progress. The flag is set before queuing, so
        // a second call made while waiting for the connection also returns early.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if (restoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        restoreTransactionRunning = true;

        executeServiceRequest(() -> MRGSThreadUtil.invokeInBackground(() -> {
            // Runs in the background. Owned purchases of all three price types are collected
            // before any are replayed.
            purchasesToBeRestored.clear();

            new OwnedPurchasesCollector(billingClient, new OwnedPurchasesCollector.MRGSSkuDetailsListener() {
                @Override
                public void onSkuDetailsError(MRGSError error) {
                    // A collection error clears the flag but raises no delegate event.
                    restoreTransactionRunning = false;
                    MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
                }

                @Override
                public void onSkuDetailsResponse(List<PurchaseResultInfo> validItems) {
                    purchasesToBeRestored.addAll(validItems);
                    // With no owned purchases, completion fires at once.
                    if (purchasesToBeRestored.isEmpty()) {
                        MRGSLog.d("restoreTransaction list is empty");
                        restoreTransactionRunning = false;
                        callTransactionRestoreComplete();
                    } else {
                        // Each entry goes through the same state routing as a live purchase, so
                        // completed ones may start server checks whose answers count the queue
                        // down later.
                        for (final PurchaseResultInfo purchaseResultInfo : purchasesToBeRestored) {
                            proceedPurchase(purchaseResultInfo);
                        }
                    }
                }
            }).collect();
        }));
    }

    @Override
    @MainThread
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        // A null delegate empties the optional, and from then on events reach no one.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    @UiThread
    public void startConnection() {
        connectToService();
    }

    /**
     * Loads product details one batch at a time. The constructor queues the batches, collect sends
     * the head batch, and onSuccess adds the results and calls collect again. When the queue is
     * empty, the listener gets everything gathered, so requests are sequential.
     */
    static class SkuDetailsCollector implements OnSuccessListener<ProductInfoResult>, OnFailureListener {

        private final IapClient client;
        private final MRGSSkuDetailsListener listener;
        private final ArrayList<HuaweiBillingProduct> validItems;
        /**
         * Maps each requested sku to its type string, so results that come back by product id can
         * be tagged. A duplicated sku keeps the last type given.
         */
        private final TreeMap<String, String> skusWithTypes = new TreeMap<>();
        /**
         * Pending batches as (price type, sku slice): per the constructor, price type 0 holds
         * "cons", 1 "noncons" and 2 "subs".
         */
        private final Queue<MRGSPair<Integer, List<String>>> items = new LinkedList<>();

        /**
         * Сборщик продуктов. Разбивает запрос по типам продуктов
         * и на куски не больше 350 продуктов.
         */
        SkuDetailsCollector(@NonNull MRGSBankProductsRequest request, IapClient client, MRGSSkuDetailsListener listener) {
            this.client = client;
            this.listener = listener;
            validItems = new ArrayList<>(request.getItems().size());
            final List<String> consumable = new ArrayList<>();
            final List<String> nonConsumable = new ArrayList<>();
            final List<String> subscriptions = new ArrayList<>();

            for (MRGSPair<String, String> item : request.getItems()) {
                skusWithTypes.put(item.first, item.second);
                switch (item.second) {
                    case "cons":
                        consumable.add(item.first);
                        break;
                    case "noncons":
                        nonConsumable.add(item.first);
                        break;
                    case "subs":
                        subscriptions.add(item.first);
                        break;
                    // A sku with any other type string is logged and never requested, so
                    // requestProductsInfo lists it as invalid.
                    default:
                        MRGSLog.vp(TAG + " unknown product type: " + item.first);
                        break;
                }
            }

            if (!consumable.isEmpty()) {
                batchIds(0, consumable);
            }
            if (!nonConsumable.isEmpty()) {
                batchIds(1, nonConsumable);
            }
            if (!subscriptions.isEmpty()) {
                batchIds(2, subscriptions);
            }
        }

        private void batchIds(int type, List<String> items) {
            // Example: 351 skus of one type give the slices [0,350) and [350,351). subList returns
            // views over the local list, which is not changed after this.
            for (int i = 0; i < items.size(); i += MAX_PRODUCT_BUTCH) {
                this.items.add(new MRGSPair<>(type, items.subList(i, Math.min(i + MAX_PRODUCT_BUTCH, items.size()))));
            }
        }

        private void fillResult(List<ProductInfo> c) {
            for (ProductInfo p : c) {
                HuaweiBillingProduct prod = HuaweiBillingProduct.fromProductInfo(p);
                // The type comes from the request, not from the store's answer.
                prod.type = skusWithTypes.get(p.getProductId());
                validItems.add(prod);
            }
        }

        void collect() {
            // If the queue is empty on the first call, for example when every sku had an unknown
            // type, an empty list is reported right away.
            final MRGSPair<Integer, List<String>> batch = items.poll();
            if (batch != null) {
                ProductInfoReq req = new ProductInfoReq();
                req.setPriceType(batch.first);
                req.setProductIds(batch.second);
                Task<ProductInfoResult> task = client.obtainProductInfo(req);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                listener.onSkuDetailsResponse(validItems);
            }
        }

        @Override
        public void onFailure(Exception e) {
            // Stops the chain: no further batch is requested, and the results gathered so far are
            // not handed on.
            MRGSLog.error("Error loading skuDetails. Response message: " + e.getMessage());
            listener.onSkuDetailsError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        @Override
        public void onSuccess(ProductInfoResult result) {
            // A null result adds nothing but still moves on to the next batch.
            if (result != null) {
                fillResult(result.getProductInfoList());
            }
            collect();
        }

        public interface MRGSSkuDetailsListener {
            void onSkuDetailsError(MRGSError error);

            void onSkuDetailsResponse(List<HuaweiBillingProduct> validItems);
        }
    }

    /**
     * Сборщик оплаченных продуктов. Запрашивает покупки
     * отдельно для каждого типа продуктов.
     */
    static class OwnedPurchasesCollector implements OnSuccessListener<OwnedPurchasesResult>, OnFailureListener {

        private final IapClient client;
        private final MRGSSkuDetailsListener listener;
        /**
         * Price types are queued as 0, 1, 2. Each successful answer moves to the next, so
         * purchases of all three types gather in validItems before the listener is called.
         */
        private final Queue<Integer> types = new LinkedList<>();
        private final List<PurchaseResultInfo> validItems = new ArrayList<>();

        OwnedPurchasesCollector(IapClient billingClient, MRGSSkuDetailsListener listener) {
            this.client = billingClient;
            this.listener = listener;
            types.add(0);
            types.add(1);
            types.add(2);
        }

        private void fillResult(OwnedPurchasesResult ownedPurchasesResult) {
            // Pairs each data string with the signature at the same index in the same result.
            for (int i = 0; i < ownedPurchasesResult.getInAppPurchaseDataList().size(); i++) {
                PurchaseResultInfo p = new PurchaseResultInfo();
                p.setInAppPurchaseData(ownedPurchasesResult.getInAppPurchaseDataList().get(i));
                p.setInAppDataSignature(ownedPurchasesResult.getInAppSignature().get(i));
                validItems.add(p);
            }
        }

        void collect() {
            final Integer type = types.poll();
            if (type != null) {
                OwnedPurchasesReq req = new OwnedPurchasesReq();
                req.setPriceType(type);
                Task<OwnedPurchasesResult> task = client.obtainOwnedPurchases(req);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                listener.onSkuDetailsResponse(validItems);
            }
        }

        @Override
        public void onFailure(Exception e) {
            // A failure for any type ends the collection with an error; nothing gathered so far is
            // passed on.
            MRGSLog.error("Error restore transactions. Response message: " + e.getMessage());
            listener.onSkuDetailsError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        @Override
        public void onSuccess(OwnedPurchasesResult ownedPurchasesResult) {
            // A missing data list counts as no purchases of that type, and the chain still moves
            // on.
            if (ownedPurchasesResult != null && ownedPurchasesResult.getInAppPurchaseDataList() != null) {
                fillResult(ownedPurchasesResult);
            }
            collect();
        }

        public interface MRGSSkuDetailsListener {
            void onSkuDetailsError(MRGSError error);

            void onSkuDetailsResponse(List<PurchaseResultInfo> validItems);
        }
    }
}
