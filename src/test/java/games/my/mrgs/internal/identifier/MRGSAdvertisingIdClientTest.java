/*
 * Checks that MRGSAdvertisingIdClient chooses its client from the "billing" option. Huawei's
 * client is used for "huawei", Facebook Cloud's for "facebook-cloud", and Google's for any other
 * value. infoFor sets the option and the app context, then asks for the info on a new
 * single-thread executor and blocks on the future.
 */
package games.my.mrgs.internal.identifier;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.identifier.facebook.FacebookCloudAdvertisingIdClient;
import games.my.mrgs.internal.identifier.google.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.identifier.huawei.HuaweiAdvertisingIdClient;

import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The billing type chooses the advertising id client: Huawei's, Facebook Cloud's, else Google's. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MRGSAdvertisingIdClientTest {

    /**
     * init must get the option before getAdvertisingIdInfo runs; each call re-inits, so the three
     * asserts are independent.
     */
    private static AdvertisingIdClient.Info infoFor(String billing) throws Exception {
        Bundle options = new Bundle();
        options.putString("billing", billing);
        MRGSAdvertisingIdClient.init(options);
        Context context = RuntimeEnvironment.getApplication();
        MRGServiceImpl.setAppContext(context);
        return Executors.newSingleThreadExecutor().submit(() -> MRGSAdvertisingIdClient.getAdvertisingIdInfo(context)).get();
    }

    @Test
    public void billingTypeChoosesTheClient() throws Exception {
        assertTrue(infoFor("huawei") instanceof HuaweiAdvertisingIdClient.InfoImpl);
        assertTrue(infoFor("facebook-cloud") instanceof FacebookCloudAdvertisingIdClient.InfoImpl);
        // "samsung" matches neither named type and falls back to Google's.
        assertTrue(infoFor("samsung") instanceof GoogleAdvertisingIdClient.GoogleInfo);
    }
}
