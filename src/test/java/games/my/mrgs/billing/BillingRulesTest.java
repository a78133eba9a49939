/*
 * Checks the billing rules on a Robolectric device, where the bank check's answer to a purchase
 * receipt decides whether the purchase succeeds or fails. Each purchase test builds a game
 * activity, starts BillingSteps with service params, loads products and buys. It then reads the
 * first report that comes after the report count taken before the call. The MyGames substitution
 * replaces the store with a web payment page, and its transaction goes through the same bank
 * check. A separate test checks that sent transactions are saved per user in a file. tearDown
 * undoes the shared state that the tests change.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import com.huawei.hms.iap.IapClient;
import com.unity3d.player.UnityPlayerActivity;

import device.Device;
import device.WebEngine;
import device.jobs.BillingSteps;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGServiceImpl;
import server.MrgsServer;
import server.MyGamesBillingServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules the billing jobs rest on: the bank's answer to a paid purchase's receipt decides it,
 * and the transactions sent are remembered per user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BillingRulesTest {

    @After
    public void tearDown() throws Exception {
        // Each step undoes one thing set here: BillingJobsTest's reset, the paid flag that
        // huawei() raises, and the directory property that bankAccepts() sets. Without this, the
        // next test would inherit them.
        BillingJobsTest.reset();
        IapClient.setPaid(false);
        System.clearProperty("mrgs.server.dir");
    }

    /** The SDK's server stand-in whose bank accepts every receipt. */
    private static void bankAccepts() throws Exception {
        // Copies every file of MrgsServer.DEFAULT_DIR into a fresh temporary directory. Only
        // BankCheckReceipt.json is then replaced with an answer whose response status is ok, so
        // every other action keeps its default answer.
        Path dir = Files.createTempDirectory("mrgs");
        for (File f : new File(MrgsServer.DEFAULT_DIR).listFiles()) {
            Files.copy(f.toPath(), dir.resolve(f.getName()));
        }
        Files.writeString(dir.resolve("BankCheckReceipt.json"), "{\"action\":\"BankCheckReceipt\",\"sq\":\"7\",\"response\":{\"status\":\"ok\"}}");
        // Each accepting test calls this before it starts its steps or shop.
        System.setProperty("mrgs.server.dir", dir.toString());
    }

    private static BillingSteps huawei() throws Exception {
        // The store purchase is marked paid before the activity and the steps exist.
        IapClient.setPaid(true);
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The returned steps are closed by try-with-resources in each test that uses them.
        return BillingSteps.start(game, MRGServiceParams.init("1234", "app-secret", MRGSPlatform.HUAWEI));
    }

    private static String buyInStore(BillingSteps steps, String sku) throws Exception {
        // Taking the count first makes next(before) return the first report made after buyItem,
        // not an older one.
        int before = steps.count();
        steps.billing.buyItem(sku, "payload-1");
        // Handles the store screen that buyItem opened before the report is awaited.
        BillingSteps.screenForResult();
        return steps.next(before);
    }

    @Test
    public void bankRefusalFailsThePaidPurchaseOfItsProduct() throws Exception {
        try (BillingSteps steps = huawei()) {
            // gems_100 is loaded with type cons.
            steps.loadProducts("cons", "gems_100");
            String report = buyInStore(steps, "gems_100");
            // Only the HW- prefix of the transaction id is checked, not the rest of it.
            assertTrue(report, report.startsWith("purchase failed: {product=gems_100, transaction=BankTransaction{id=HW-"));
            // Without bankAccepts the default bank answer refuses the receipt, giving code 5 in
            // the MRGSBilling domain with the server's text.
            assertTrue(report, report.endsWith("error=MRGSError{domain=MRGSBilling, code=5, text=[SrvAns]The receipt is not valid: no payment was made.}, payload=payload-1}"));
            // The form body of the first bank check request names the bought SKU as productSku.
            assertTrue(MrgsServer.form(steps.server.requests("BankCheckReceipt").get(0).body).get("productSku").equals("gems_100"));
        }
    }

    @Test
    public void bankAcceptanceSucceedsAndARestoredNonConsumableIsNotSentAgain() throws Exception {
        // no_ads is bought as a noncons product, which the later restore reports again.
        bankAccepts();
        try (BillingSteps steps = huawei()) {
            steps.loadProducts("noncons", "no_ads");
            String bought = buyInStore(steps, "no_ads");
            assertTrue(bought, bought.startsWith("purchase succeeded: {product=no_ads, transaction=BankTransaction{id=HW-"));
            int before = steps.count();
            steps.billing.restoreTransaction();
            // Restore repeats the earlier purchase report unchanged and then reports completion. A
            // single BankCheckReceipt request shows that the restored item was not sent to the
            // bank a second time.
            assertEquals(bought, steps.next(before));
            assertEquals("restore completed", steps.next(before + 1));
            assertEquals(1, steps.server.requests("BankCheckReceipt").size());
        }
    }

    @Test
    public void myGamesPaidPageGoesThroughTheBank() throws Exception {
        bankAccepts();
        try (MyGamesBillingServer shop = MyGamesBillingServer.start()) {
            shop.setPaid(true);
            // The MyGames billing page is pointed at the local shop, whose page reports the
            // purchase as paid.
            System.setProperty("mygames.billing.url", shop.url());
            MRGServiceParams params = MRGServiceParams.init("1234", "app-secret");
            // With this substitution, buyItem opens a web page instead of the store.
            params.setBillingSubstitution(MRGSMyGamesBilling.BILLING_MY_GAMES);
            Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
            try (BillingSteps steps = BillingSteps.start(game, params)) {
                steps.loadProducts("cons", "gems_100");
                int before = steps.count();
                steps.billing.buyItem("gems_100", "payload-1");
                // startNext gives the activity that the purchase opened. Its WebView is found
                // under the decor view and loaded, which runs the payment page.
                WebEngine.load(BillingSteps.find(BillingSteps.startNext().getWindow().getDecorView(), WebView.class));
                assertEquals("purchase succeeded: {product=gems_100, transaction=BankTransaction{id=MG-1}, error=null, payload=payload-1}",
                        steps.next(before));
                String receipt = steps.server.requests("BankCheckReceipt").get(0).body;
                assertEquals("MG-1", MrgsServer.form(receipt).get("transactionId"));
                // A fresh MRGSBillingTransactions reads only what was saved, so this shows MG-1
                // was stored for player-1.
                assertTrue(new MRGSBillingTransactions().isTransactionSent("MG-1", "player-1"));
            }
        }
    }

    @Test
    public void sentTransactionsAreRememberedPerUserInTheirFile() throws Exception {
        // The SDK gets an application context before the transaction store is created.
        MRGServiceImpl.setAppContext(RuntimeEnvironment.getApplication());
        MRGSBillingTransactions transactions = new MRGSBillingTransactions();
        assertFalse(transactions.isTransactionSent("HW-1", "u1"));
        transactions.saveTransaction("HW-1", "u1");

        // A second instance can only know HW-1 through the saved file, so this checks persistence
        // rather than memory.
        MRGSBillingTransactions reloaded = new MRGSBillingTransactions();
        assertTrue(reloaded.isTransactionSent("HW-1", "u1"));
        // The same id under another user, or under an empty user, does not count as sent.
        assertFalse(reloaded.isTransactionSent("HW-1", "u2"));
        assertFalse(reloaded.isTransactionSent("HW-1", ""));
        File file = new File(reloaded.getTransactionsdPath());
        assertEquals("transactions.dat", file.getName());
        // The id does not appear as plain bytes in transactions.dat.
        assertFalse(new String(Files.readAllBytes(file.toPath())).contains("HW-1"));
    }
}
