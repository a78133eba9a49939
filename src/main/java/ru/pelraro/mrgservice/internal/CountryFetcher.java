/*
 * Fetches the user's country from the MRGS GEO endpoint on a background thread and caches the
 * first non-null result, so later calls answer without a request. Each attempt checks
 * reachability, sends a GET with 5-second timeouts and parses the JSON body into a Country. A
 * thrown failure is retried for up to three attempts in total, and the wait grows by three seconds
 * per attempt. Each listener passed in gets the result, possibly null, on the UI thread.
 */
package ru.pelraro.mrgservice.internal;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.data.Country;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * Позволяет получить страну пользователя через GEO-сервис MRGS.
 */

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CountryFetcher {

    private static final String TAG = "CountryFetcher";

    private static final int MAX_TRIES = 3;
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);

    @NonNull private static final CountryFetcher INSTANCE = new CountryFetcher();
    @Nullable private volatile Country country = null;

    /**
     * A null listener is ignored and nothing is fetched.
     */
    public static void fetchCountry(Consumer<Country> listener){
        MRGSLog.function();
        if (listener != null) {
            INSTANCE.fetchCountryInternal(listener);
        }
    }

    CountryFetcher() {}

    private void fetchCountryInternal(@NonNull final Consumer<Country> listener) {
        if (country != null) {
            notifyListener(country, listener);
        } else {
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        if (country == null) {
                            // A null result leaves the cache empty, so the next call tries again.
                            country = fetchCountry(RETRY_DELAY, 0);
                        }
                        notifyListener(country, listener);
                    }
                }
            });
        }
    }

    @Nullable
    private Country fetchCountry(long delay, int currentTry) {
        try {
            // The wait is currentTry times delay: 0 ms before the first attempt, 3000 ms before
            // the second and 6000 ms before the third.
            Thread.sleep(currentTry * delay);
            checkNetworkAccessible();
            MRGSRestClient client = new MRGSRestClient(MRGService.getMRGSHost().getGEO());
            client.setConnectionTimeout(5000);
            client.setSocketTimeout(5000);
            client.Execute(MRGSRestClient.RequestMethod.GET);
            if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return parseResponse(client.getResponse());
            } else {
                int statusCode = client.getResponseCode();
                String reasonPhrase = client.getErrorMessage();
                throw new IOException("status code: " + statusCode + " reason phrase: " + reasonPhrase);
            }
        } catch (Throwable e) {
            MRGSLog.error(TAG + " cannot fetch country cause: " + e.getMessage(), e);
            // Tries 0, 1 and 2 run; when try 2 fails, null is returned. An interrupted sleep also
            // lands here and counts as a failed try.
            if (currentTry + 1 < MAX_TRIES) {
                MRGSLog.vp(TAG + " retry fetch country.");
                return fetchCountry(delay, currentTry + 1);
            } else {
                return null;
            }
        }
    }

    private void checkNetworkAccessible() throws IOException {
        // A reachability of 0 is treated as no network. Throwing sends the attempt into the retry
        // path.
        if (MRGSDevice.instance().getReachability() == 0) {
            throw new IOException(TAG + " The network is not accessible.");
        }
    }

    @Nullable
    private Country parseResponse(@Nullable String jsonResponse) {
        // An empty or unparseable body returns null without throwing, so no retry follows.
        if (TextUtils.isEmpty(jsonResponse)) {
            MRGSLog.vp(TAG + " Cannot fetch country cause: The response is empty.");
            return null;
        }
        MRGSMap map = MRGSJson.mapWithString(jsonResponse);
        if (map == null) {
            MRGSLog.vp(TAG + " Cannot convert response: " + jsonResponse);
        } else {
            Country country = Country.fromMap(map);
            MRGSLog.vp(TAG + " fetching country result: " + country.toString());
            return country;
        }
        return null;
    }

    private void notifyListener(@Nullable final Country country, @NonNull final Consumer<Country> listener) {
        // The listener always runs on the UI thread, even though the fetch ran in the background.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSLog.vp(TAG + " fetchCountry result: " + country);
                listener.accept(country);
            }
        });
    }

}
