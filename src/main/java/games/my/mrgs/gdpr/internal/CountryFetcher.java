package games.my.mrgs.gdpr.internal;

import android.text.TextUtils;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.data.Country;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide country lookup. Once a request succeeds, the Country is cached and reused for the
 * rest of the process.
 */
public class CountryFetcher {
    private static final int MAX_TRIES = 3;
    private static final long RETRY_DELAY;
    private static final String TAG = CountryFetcher.class.getSimpleName();
    private static final CountryFetcher INSTANCE = new CountryFetcher();
    /**
     * Volatile so the lock-free check in fetchCountryInternal sees a value written by the
     * background thread. A null result is never cached, so a failed lookup is tried again on the
     * next call.
     */
    private volatile Country country = null;

    static {
        // 3000 ms. This is the base unit for the linear back-off in fetchCountry.
        RETRY_DELAY = TimeUnit.SECONDS.toMillis(3L);
    }

    CountryFetcher() {
    }

    /**
     * A null callback makes the call do nothing at all: no request is made and nothing is cached.
     */
    public static void fetchCountry(Consumer<Country> callback) {
        MRGSLog.function();
        if (callback != null) {
            INSTANCE.fetchCountryInternal(callback);
        }
    }

    private void fetchCountryInternal(final Consumer<Country> callback) {
        // Fast path: a cached country is delivered without starting any background work. The
        // callback still runs on the UI thread.
        if (this.country != null) {
            notifyListener(this.country, callback);
        } else {
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    // Only one background fetch at a time; later callers reuse the cached result
                    synchronized (CountryFetcher.this) {
                        // This is checked again under the lock because another queued task may
                        // have filled the cache while this one was waiting.
                        if (CountryFetcher.this.country == null) {
                            CountryFetcher.this.country = CountryFetcher.this.fetchCountry(RETRY_DELAY, 0);
                        }
                        // A null result is passed to the callback as is, so callers must handle
                        // null.
                        CountryFetcher.this.notifyListener(CountryFetcher.this.country, callback);
                    }
                }
            });
        }
    }

    /**
     * Every result reaches the callback on the UI thread, whichever thread produced it.
     */
    private void notifyListener(final Country country, final Consumer<Country> callback) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSLog.vp(CountryFetcher.TAG + " fetchCountry result: " + String.valueOf(country));
                callback.accept(country);
            }
        });
    }

    /**
     * Recursive retry. tryNumber starts at 0, and a failure retries while tryNumber + 1 < MAX_TRIES,
     * so there are at most 3 attempts. The waits before each attempt are 0, 3000 and 6000 ms, which
     * is 9 s of sleeping at worst, on top of the 5 s timeouts. Returns null if every attempt
     * fails.
     */
    private Country fetchCountry(long retryInterval, int tryNumber) {
        // With no network the method returns null at once and does not retry.
        if (DeviceUtils.isNetworkAvailable()) {
            try {
                // Each retry waits longer than the previous one
                Thread.sleep(tryNumber * retryInterval);
                MRGSRestClient client = new MRGSRestClient(((MRGServiceImpl) MRGService.getInstance()).getHost().getGEO());
                client.setConnectionTimeout(5000);
                client.setSocketTimeout(5000);
                client.Execute(MRGSRestClient.RequestMethod.GET);
                // Any status other than HTTP_OK is turned into an exception so it goes through the
                // same retry path as network errors.
                if (client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    int responseCode = client.getResponseCode();
                    String reasonPhrase = client.getErrorMessage();
                    throw new IOException("status code: " + responseCode + " reason phrase: " + reasonPhrase);
                }
                return parseResponse(client.getResponse());
            } catch (Throwable t) {
                MRGSLog.error(TAG + " cannot fetch country cause: " + t.getMessage(), t);
                // Parse failures that return null do not throw, so they are not retried. Only
                // exceptions lead to another attempt.
                if (tryNumber + 1 < MAX_TRIES) {
                    MRGSLog.vp(TAG + " retry fetch country.");
                    return fetchCountry(retryInterval, tryNumber + 1);
                }
            }
        }
        return null;
    }

    private Country parseResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            MRGSLog.vp(TAG + " Cannot fetch country cause: The response is empty.");
            return null;
        }
        // If the body is not valid JSON, the map is null and the method returns null.
        MRGSMap map = MRGSJson.mapWithString(response);
        if (map == null) {
            MRGSLog.vp(TAG + " Cannot convert response: " + response);
            return null;
        }
        Country country = Country.fromMap(map);
        MRGSLog.vp(TAG + " fetching country result: " + country.toString());
        return country;
    }
}
