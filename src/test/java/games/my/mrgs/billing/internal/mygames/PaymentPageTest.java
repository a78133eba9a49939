/*
 * Checks the two ends of the MyGames payment page. The first test builds the page link from a
 * bundle of market parameters and checks its hash. The second test turns the page's JSON answer
 * into a result code and a purchase JSON.
 */
package games.my.mrgs.billing.internal.mygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSApplicationImpl;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The MyGames payment page: its signed link, and how its answer is read. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PaymentPageTest {

    @Test
    public void linkKeepsTheMarketQueryUnderTheFixedKeysAndIsSignedOverIt() throws Exception {
        // start is private, so it is called by reflection to set up the SDK with app id 1234 and
        // the app-secret secret, which the hash below uses.
        Method start = MRGSApplicationImpl.class.getDeclaredMethod("start", android.content.Context.class, MRGServiceParams.class);
        start.setAccessible(true);
        start.invoke(MRGSApplicationImpl.getInstance(), RuntimeEnvironment.getApplication(), MRGServiceParams.init("1234", "app-secret"));
        Bundle params = new Bundle();
        // The market URL already has a query, and its shop and userId values must survive into the
        // link.
        params.putString("market_url", "https://billing.example/pay/gems?shop=web&userId=someone");
        params.putString("app_id", "1234");
        params.putString("user_id", "player-1");
        params.putString("developer_payload", "");
        params.putString("country", "US");

        String link = BillingUtils.makeMarketLink(params);
        Uri uri = Uri.parse(link);
        assertTrue(link.startsWith("https://billing.example/pay/gems?"));
        assertEquals("web", uri.getQueryParameter("shop"));
        assertEquals("player-1", uri.getQueryParameter("userId"));
        assertEquals("Android", uri.getQueryParameter("platform"));
        assertEquals("US", uri.getQueryParameter("country"));
        // An empty developer payload adds no developerPayload key.
        assertNull(uri.getQueryParameter("developerPayload"));
        // The signed part runs from after ? up to &hash=, so hash must be the last parameter.
        String query = link.substring(link.indexOf('?') + 1, link.indexOf("&hash="));
        // Expected hash: MD5 of the query, a fixed key and the app secret, joined by ampersands.
        assertEquals(MRGS.md5(query + "&<hidden:SERVER_ENCRYPT>&app-secret"), uri.getQueryParameter("hash"));
    }

    @Test
    public void pageResultsBecomeCodesAndThePurchase() throws Exception {
        // successfulPurchase gives code 0. failedPurchase gives 5, with its detail as the message
        // or a default message when there is none. Any other status, or text that is not JSON,
        // gives 6.
        assertEquals(0, BillingHelper.purchaseOperationResult("{\"status\":\"successfulPurchase\"}").getResponseCode());
        OperationResult refused = BillingHelper.purchaseOperationResult("{\"status\":\"failedPurchase\",\"detail\":\"No money\"}");
        assertEquals(5, refused.getResponseCode());
        assertEquals("No money", refused.getResponseMessage());
        assertEquals("An internal error occurred.",
                BillingHelper.purchaseOperationResult("{\"status\":\"failedPurchase\"}").getResponseMessage());
        assertEquals(6, BillingHelper.purchaseOperationResult("{\"status\":\"maybe\"}").getResponseCode());
        assertEquals(6, BillingHelper.purchaseOperationResult("not json").getResponseCode());

        Bundle product = new Bundle();
        product.putString("product_id", "gems_100");
        product.putString("developer_payload", "p");
        // The answer's fields are kept, such as orderId. productId and developerPayload come from
        // the bundle's product_id and developer_payload, and status is replaced by purchaseState.
        JSONObject purchase = new JSONObject(BillingHelper.createPurchaseResultJson(product,
                "{\"status\":\"successfulPurchase\",\"orderId\":\"MG-1\"}"));
        assertEquals(Purchase.PurchaseState.PURCHASED, purchase.getInt("purchaseState"));
        assertEquals("gems_100", purchase.getString("productId"));
        assertEquals("p", purchase.getString("developerPayload"));
        assertEquals("MG-1", purchase.getString("orderId"));
        assertFalse(purchase.has("status"));
        // A failed status leaves the purchase in UNSPECIFIED_STATE instead of PURCHASED.
        assertEquals(Purchase.PurchaseState.UNSPECIFIED_STATE, new JSONObject(BillingHelper.createPurchaseResultJson(product,
                "{\"status\":\"failedPurchase\"}")).getInt("purchaseState"));
    }
}
