package games.my.mrgs.internal;

import android.net.Uri;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.api.HttpLoggingInterceptor;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MRGServiceApi;
import games.my.mrgs.internal.api.MRGServiceApiImpl;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSJson;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Sends the SDK's requests to its server, one at a time on a worker thread, and hands each
 * answer, on the main thread, to the delegates registered for its action: the answer's "action"
 * when it names one, else the request's.
 * <p>
 * An action request is a map {"GET": {"action": name, ...}, "POST": {...}, "SENDING_PARAMS":
 * {...}}: GET goes into the query, POST into the form body, SENDING_PARAMS stays here. The
 * delegates get it back as the request's data: {"params": {"GET", "POST"}, "SENDING_PARAMS"}.
 * Requests queued before the SDK starts wait for it. A persistent request that can't be sent is
 * kept and sent again with the next one.
 */
public final class MRGSTransferManager {

    public interface MRGSTransferManagerDelegate {
        /** The server answered: its text, and the request's data. */
        void uploadFinished(String answer, MRGSMap requestData);

        /**
         * The request failed: the request's data (as first and last argument) and the reason.
         */
        void uploadFailed(MRGSMap requestData, String error, MRGSMap sendingParams);
    }

    private static final Map<String, List<MRGSTransferManagerDelegate>> delegates = new HashMap<>();
    private static final Deque<HttpRequest> waiting = new ArrayDeque<>();
    private static final List<HttpRequest> kept = new ArrayList<>();
    private static ExecutorService worker;
    private static MRGServiceApi serviceApi;
    private static String apiUrl;
    private static RestClient client;

    private MRGSTransferManager() {
    }

    /** Starts sending to the host for the app: what waited first. */
    static synchronized void start(String appId, MRGSHost host) {
        apiUrl = host.getApi(appId);
        serviceApi = new MRGServiceApiImpl(appId, host);
        client = new RestClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new HttpLoggingInterceptor())
                .build();
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "MRGSTransferManager");
            t.setDaemon(true);
            return t;
        });
        while (!waiting.isEmpty()) {
            submit(waiting.pollFirst());
        }
        for (games.my.mrgs.utils.optional.Consumer<MRGServiceApi> call : deferredCalls) {
            call.accept(serviceApi);
        }
        deferredCalls.clear();
    }

    /** The SDK's own calls; before the start they wait for it. */
    public static synchronized MRGServiceApi serviceApi() {
        return serviceApi != null ? serviceApi : deferred;
    }

    private static final List<games.my.mrgs.utils.optional.Consumer<MRGServiceApi>> deferredCalls = new ArrayList<>();

    private static final MRGServiceApi deferred = new MRGServiceApi() {
        @Override
        public void config() {
            later(MRGServiceApi::config);
        }

        @Override
        public void metrics(List<games.my.mrgs.metrics.MetricEvent> events) {
            later(api -> api.metrics(events));
        }

        @Override
        public void events(String endpoint, List<games.my.mrgs.tracker.MRGSTrackerEvent> events) {
            later(api -> api.events(endpoint, events));
        }

        private void later(games.my.mrgs.utils.optional.Consumer<MRGServiceApi> call) {
            synchronized (MRGSTransferManager.class) {
                if (serviceApi != null) {
                    call.accept(serviceApi);
                } else {
                    deferredCalls.add(call);
                }
            }
        }
    };

    static void registerDelegate(String action, MRGSTransferManagerDelegate delegate) {
        synchronized (delegates) {
            List<MRGSTransferManagerDelegate> list = delegates.get(action);
            if (list == null) {
                list = new ArrayList<>();
                delegates.put(action, list);
            }
            if (!list.contains(delegate)) {
                list.add(delegate);
            }
        }
    }

    public static void addToSendingBuffer(MRGSRequest request) {
        addToSendingBuffer(request.build());
    }

    /** Queues an action request (see the class comment). */
    public static void addToSendingBuffer(MRGSMap request) {
        MRGSMap params = new MRGSMap();
        MRGSMap get = request.get("GET") instanceof MRGSMap ? (MRGSMap) request.get("GET") : new MRGSMap();
        params.put("GET", get);
        if (request.get("POST") instanceof Map) {
            params.put("POST", request.get("POST"));
        }
        MRGSMap requestData = new MRGSMap("params", params);
        if (request.get("SENDING_PARAMS") != null) {
            requestData.put("SENDING_PARAMS", request.get("SENDING_PARAMS"));
        }
        String post = params.get("POST") instanceof Map ? MRGS.formatForHTTP((Map<?, ?>) params.get("POST"), null) : "";
        HttpRequest.Builder builder = new HttpRequest.Builder()
                .url("?" + MRGS.formatForHTTP(get, null))
                .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, post))
                .tag(requestData);
        Object persistent = requestData.getFromPath("SENDING_PARAMS", "persistent");
        addRequestToBuffer(builder.persistent(Boolean.TRUE.equals(persistent)).build());
    }

    public static void addRequestToBuffer(HttpRequest request) {
        enqueue(request, false);
    }

    public static void addRequestFirst(HttpRequest request) {
        enqueue(request, true);
    }

    private static synchronized void enqueue(HttpRequest request, boolean first) {
        if (worker == null) {
            if (first) {
                waiting.addFirst(request);
            } else {
                waiting.addLast(request);
            }
            return;
        }
        List<HttpRequest> again;
        synchronized (kept) {
            again = new ArrayList<>(kept);
            kept.clear();
        }
        for (HttpRequest r : again) {
            submit(r);
        }
        submit(request);
    }

    private static void submit(HttpRequest request) {
        final ExecutorService w = worker;
        w.execute(() -> send(request));
    }

    /** A request's URL; action requests carry only their query, which goes on the app's API URL. */
    private static String urlOf(HttpRequest request) {
        return request.url().startsWith("?") ? apiUrl + request.url() : request.url();
    }

    private static void send(HttpRequest queued) {
        HttpRequest request = queued;
        if (queued.url().startsWith("?")) {
            HttpRequest.Builder b = new HttpRequest.Builder().url(urlOf(queued))
                    .persistent(queued.isPersistent()).tag(queued.tag());
            request = (queued.body() != null ? b.post(queued.body()) : b.get()).build();
        }
        MRGSMap requestData = queued.tag() instanceof MRGSMap ? (MRGSMap) queued.tag()
                : new MRGSMap("params", new MRGSMap("GET", new MRGSMap("action", actionOf(request.url()))));
        String requestAction = String.valueOf(requestData.getFromPath("params", "GET", "action"));
        HttpResponse response;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            if (queued.isPersistent()) {
                synchronized (kept) {
                    kept.add(queued);
                }
            }
            failed(requestAction, requestData, "network error: " + e);
            return;
        }
        if (!response.isSuccessful()) {
            failed(requestAction, requestData, "HTTP " + response.code() + " " + response.message());
            return;
        }
        String answer = response.body();
        MRGSMap json = MRGSJson.mapWithString(answer);
        String action = json != null && json.get("action") != null ? json.get("action").toString() : requestAction;
        List<MRGSTransferManagerDelegate> targets = delegatesFor(action);
        if (targets.isEmpty()) {
            MRGSLog.vp("MRGSTransferManager no delegate for " + action);
        }
        for (MRGSTransferManagerDelegate d : targets) {
            ThreadUtils.runOnUiThread(() -> d.uploadFinished(answer, requestData));
        }
    }

    private static void failed(String action, MRGSMap requestData, String error) {
        MRGSLog.error("MRGSTransferManager " + action + " failed: " + error);
        for (MRGSTransferManagerDelegate d : delegatesFor(action)) {
            ThreadUtils.runOnUiThread(() -> d.uploadFailed(requestData, error, requestData));
        }
    }

    private static List<MRGSTransferManagerDelegate> delegatesFor(String action) {
        synchronized (delegates) {
            List<MRGSTransferManagerDelegate> list = delegates.get(action);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    /** The query's "action" of a URL, else its last path segment. */
    static String actionOf(String url) {
        Uri uri = Uri.parse(url);
        String action = uri.getQueryParameter("action");
        return action != null ? action : uri.getLastPathSegment();
    }

    /** Stops sending and forgets the delegates and what waits (for tests). */
    static synchronized void reset() {
        if (worker != null) {
            worker.shutdownNow();
        }
        worker = null;
        serviceApi = null;
        waiting.clear();
        deferredCalls.clear();
        synchronized (kept) {
            kept.clear();
        }
        synchronized (delegates) {
            delegates.clear();
        }
    }
}
