/*
 * The engine's part shared by the billing jobs: starts the SDK's server stand-in and the SDK with
 * the game's user, sets a delegate on MRGSBilling.getInstance() that prints what the billing
 * reports, and waits for each report.
 */
package device.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import device.Device;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSPair;
import server.MrgsServer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public final class BillingSteps implements MRGSBillingDelegate, AutoCloseable {
    public final MrgsServer server;
    public final MRGSBilling billing;
    private final List<String> reports = new ArrayList<>();

    private BillingSteps(MrgsServer server) {
        this.server = server;
        this.billing = MRGSBilling.getInstance();
    }

    /** Starts the server stand-in and the SDK with the params, as the game "player-1". */
    public static BillingSteps start(Activity game, MRGServiceParams params) throws Exception {
        BillingSteps steps = new BillingSteps(MrgsServer.start());
        System.setProperty(MRGSHost.PROPERTY, steps.server.url());
        MRGSUsers.getInstance().setUserId("player-1");
        MRGService.service(game, params);
        MrgsJob.await(() -> MRGServiceImpl.getInstance().areModulesStarted());
        steps.billing.setDelegate(steps);
        System.out.println("[billing] backend: " + steps.billing.getBillingName());
        return steps;
    }

    public String loadProducts(String type, String... skus) throws Exception {
        List<MRGSPair<String, String>> items = new ArrayList<>();
        for (String sku : skus) {
            items.add(new MRGSPair<>(sku, type));
        }
        int before = count();
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest(items));
        return next(before);
    }

    public String restore() throws Exception {
        int before = count();
        billing.restoreTransaction();
        return next(before);
    }

    /** Waits for the next report after the given count and returns it. */
    public String next(int before) throws Exception {
        MrgsJob.await(() -> count() > before);
        synchronized (reports) {
            return reports.size() > before ? reports.get(before) : "(no report)";
        }
    }

    public int count() {
        synchronized (reports) {
            return reports.size();
        }
    }

    private void report(String line) {
        System.out.println("[billing] " + line);
        synchronized (reports) {
            reports.add(line);
        }
    }

    /** The device's part: starts the next activity that the app started, and shows its screen. */
    public static Activity startNext() throws Exception {
        Device.settle(3000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            throw new IllegalStateException("no activity started");
        }
        System.out.println("[device] activity started: " + next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        Device.settle(2000);
        Device.print(activity);
        return activity;
    }

    /** The device's part: the user presses the positive button of the dialog on the screen. */
    public static void pressDialogButton() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            System.out.println("[device] presses " + alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Device.settle(2000);
        }
    }

    /**
     * The device's part for a screen opened for a result: starts the activity that the app
     * started and the one that it started for a result, presses the dialog's button on the
     * latter, and gives its result back.
     */
    public static void screenForResult() throws Exception {
        Activity caller = startNext();
        Activity screen = startNext();
        pressDialogButton();
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Device.settle(2000);
    }

    /** The first view of the class under a view. */
    public static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
        report("products: " + response.getProducts() + " not found: " + response.getInvalidProductIds());
    }

    @Override
    public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
        report("products error: " + response.getError());
    }

    @Override
    public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        report("purchase succeeded: " + result);
    }

    @Override
    public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        report("purchase failed: " + result);
    }

    @Override
    public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        report("purchase cancelled: " + result);
    }

    @Override
    public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        report("purchase pending: " + result);
    }

    @Override
    public void onTransactionsRestoreCompleted() {
        report("restore completed");
    }

    @Override
    public void close() {
        server.close();
    }
}
