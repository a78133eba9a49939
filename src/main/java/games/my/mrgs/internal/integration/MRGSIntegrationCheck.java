/*
 * getDiagnosticInfo keeps one instance per class in a static map, made through the class's
 * no-argument constructor. check joins every DiagnosticInfo report into a "report" post parameter
 * and lets the interceptors add to the request. It registers a fresh instance as the delegate for
 * "checkIntegration" and queues the request. The answer or the error later reaches the
 * interceptors through uploadFinished or uploadFailed.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The integration check: each part of the SDK keeps one DiagnosticInfo of its own class; the
 * check sends their reports to the server with what the interceptors add.
 */
public final class MRGSIntegrationCheck implements MRGSTransferManager.MRGSTransferManagerDelegate {
    public static final String ACTION = "checkIntegration";

    /**
     * Insertion order is kept, so reports appear in the order their classes were first asked for;
     * every access holds the class lock.
     */
    private static final Map<Class<?>, Object> infos = new LinkedHashMap<>();
    private final List<OnIntegrationInterceptor> interceptors;

    private MRGSIntegrationCheck(List<OnIntegrationInterceptor> interceptors) {
        this.interceptors = interceptors;
    }

    /** The one instance of the class (made through its private constructor on first use). */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T getDiagnosticInfo(Class<T> cls) {
        Object info = infos.get(cls);
        if (info == null) {
            try {
                Constructor<T> constructor = cls.getDeclaredConstructor();
                // This lets private constructors, such as CoreDiagnostic's, be called.
                constructor.setAccessible(true);
                info = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                // A class without a no-argument constructor, or one whose constructor throws, ends
                // in this exception wrapping the cause.
                throw new IllegalArgumentException("Can't make " + cls, e);
            }
            infos.put(cls, info);
        }
        return (T) info;
    }

    /**
     * Sends the check; the interceptors add to it first and hear the answer.
     */
    public static MRGSIntegrationCheck check(List<OnIntegrationInterceptor> interceptors) {
        CheckIntegrationRequest request = new CheckIntegrationRequest();
        StringBuilder report = new StringBuilder();
        synchronized (MRGSIntegrationCheck.class) {
            for (Object info : infos.values()) {
                // Stored objects of other classes are skipped in the report.
                if (info instanceof DiagnosticInfo) {
                    report.append(((DiagnosticInfo) info).getIntegrationResult()).append('\n');
                }
            }
        }
        request.addPostParam("report", report.toString());
        for (OnIntegrationInterceptor interceptor : interceptors) {
            interceptor.onInterceptRequest(request);
        }
        // Copying the list means later changes to the caller's list do not change who hears the
        // result.
        MRGSIntegrationCheck delegate = new MRGSIntegrationCheck(new ArrayList<>(interceptors));
        ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate(ACTION, delegate);
        MRGSTransferManager.addToSendingBuffer(request);
        return delegate;
    }

    @Override
    public void uploadFinished(String answer, MRGSMap requestData) {
        CheckIntegrationResult result = new CheckIntegrationResult(MRGSJson.mapWithString(answer), null);
        for (OnIntegrationInterceptor interceptor : interceptors) {
            interceptor.onIntegrationResult(result);
        }
    }

    @Override
    public void uploadFailed(MRGSMap requestData, String error, MRGSMap sendingParams) {
        MRGSLog.error("MRGSIntegrationCheck failed: " + error);
        CheckIntegrationResult result = new CheckIntegrationResult(null, error);
        for (OnIntegrationInterceptor interceptor : interceptors) {
            interceptor.onIntegrationResult(result);
        }
    }
}
