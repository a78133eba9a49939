/*
 * Runs the billing jobs for three backends through JobRun.run and checks the printed log: the
 * chosen backend, the products found and not found, the payment screen's unpaid answer and the
 * restore. Each job gets one known SKU, gems_100, and one unknown SKU, ruby, so every run lists
 * one product and one miss. After each test, reset clears the service's start, its host and the
 * chosen billing, so the next job starts fresh.
 */
package games.my.mrgs.billing;

import static device.JobRun.run;

import static org.junit.Assert.assertTrue;

import device.jobs.BillingFacebookJob;
import device.jobs.BillingHuaweiJob;
import device.jobs.BillingMygamesJob;

import games.my.mrgs.internal.MRGServiceImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The billing jobs: the engine's calls through the billing module to each store's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BillingJobsTest {

    @After
    public void tearDown() throws Exception {
        reset();
    }

    /** Forgets the SDK's start, its server's host, and the billing chosen (the next start chooses anew). */
    static void reset() throws Exception {
        // MRGServiceImpl's reset is called through reflection with setAccessible, as a static
        // method with no instance.
        Method reset = MRGServiceImpl.class.getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
        Field host = MRGServiceImpl.class.getDeclaredField("host");
        host.setAccessible(true);
        // The host is cleared on the instance, so the next run does not keep this run's server
        // host.
        host.set(MRGServiceImpl.getInstance(), null);
        ((BillingWrapper) MRGSBilling.getInstance()).setBase(new BillingStub());
        Field myGames = MRGSMyGamesBilling.class.getDeclaredField("instance");
        myGames.setAccessible(true);
        myGames.set(null, null);
    }

    @Test
    public void mygamesLoadsProductsAndThePaymentPageAnswersUnpaid() throws Exception {
        String out = run(new BillingMygamesJob(), "gems_100", "ruby");
        assertTrue(out.contains("[billing] backend: my-games"));
        assertTrue(out.contains("[billing] products: [BillingProduct{sku=gems_100, type=cons, price=$0.99 USD, title=100 gems}] not found: [ruby]"));
        // appId=1234 must appear in the payment request's parameters on that same line. [^\n]*
        // keeps the match from running onto the next line.
        assertTrue(out.matches("(?s).*\\[mygames-billing] GET /pay/gems_100 \\{[^\\n]*appId=1234.*"));
        // Each backend reports the unpaid purchase in its own error domain and code. Here it is
        // MRGSBilling code 5 with a null transaction, whereas Huawei and Facebook give a
        // BankTransaction with a null id.
        assertTrue(out.contains("[billing] purchase failed: {product=gems_100, transaction=null, error=MRGSError{domain=MRGSBilling, code=5, text=The payment was not made.}, payload=payload-1}"));
        assertTrue(out.contains("[billing] restore completed"));
    }

    @Test
    public void huaweiLoadsProductsAndTheStoreScreenAnswersUnpaid() throws Exception {
        String out = run(new BillingHuaweiJob(), "gems_100", "ruby");
        assertTrue(out.contains("[billing] backend: huawei"));
        assertTrue(out.contains("[billing] products: [HuaweiBillingProduct{sku=gems_100, type=cons, price=US$0.99 USD, title=100 gems}] not found: [ruby]"));
        // The dialog line holds the title, then the product and price with the reason on a new
        // line, then the OK button. Huawei writes the price as US$0.99.
        assertTrue(out.contains("[dialog] [HUAWEI IAP, 100 gems US$0.99\nThe payment was not made., OK]"));
        assertTrue(out.contains("[billing] purchase failed: {product=gems_100, transaction=BankTransaction{id=null}, error=MRGSError{domain=HuaweiBilling, code=-1, text=The payment was not made.}, payload=payload-1}"));
        assertTrue(out.contains("[billing] restore completed"));
    }

    @Test
    public void facebookLoadsProductsAndThePaymentDialogAnswersUnpaid() throws Exception {
        String out = run(new BillingFacebookJob(), "gems_100", "ruby");
        assertTrue(out.contains("[billing] backend: facebook-cloud"));
        assertTrue(out.contains("[billing] products: [Product{sku=gems_100, type=cons, price=$0.99 USD, title=100 gems}] not found: [ruby]"));
        assertTrue(out.contains("[dialog] [Facebook payment, 100 gems $0.99\nThe payment was not made., OK]"));
        assertTrue(out.contains("[billing] purchase failed: {product=gems_100, transaction=BankTransaction{id=null}, error=MRGSError{domain=FacebookCloudBilling, code=1, text=The payment was not made.}, payload=payload-1}"));
        assertTrue(out.contains("[billing] restore completed"));
    }
}
