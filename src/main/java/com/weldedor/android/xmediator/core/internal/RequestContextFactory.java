/*
 * Builds RequestContext values for outgoing requests: each buildRequest call draws a fresh random
 * session id from the stored supplier, reads the clock, and adds the thread count, toggles and SDK
 * version data to the caller's identifiers.
 */
package com.weldedor.android.xmediator.core.internal;

import com.etermax.xmediator.core.utils.HelperMethodsKt;
import com.etermax.xmediator.core.utils.XMediatorToggles;

import java.util.UUID;

import kotlin.jvm.functions.Function0;

public final class RequestContextFactory {
    public final Clock clock;
    public final Function0 sessionIdSupplier;
    public final SessionSource sessionSource;

    public RequestContextFactory(DefaultClock clock, SessionSource sessionSource) {
        DefaultClock clock2 = clock;
        SessionSource sessionSource2 = sessionSource;
        // Throws NullPointerException when clock is null, before any field is set.
        clock.getClass();
        this.clock = clock2;
        this.sessionSource = sessionSource2;
        this.sessionIdSupplier = RequestContextFactory::generateSessionId;
    }

    public static String generateSessionId() {
        UUID uuid = UUID.randomUUID();
        uuid.getClass();
        return HelperMethodsKt.uuidToString(uuid);
    }

    public final RequestContext buildRequest(String type, String version, String accountId, String appStoreId, String customEndpointId) {
        // The clock reading is divided by 1000 with integer truncation, so 1999 becomes 1; the
        // argument order must match the RequestContext constructor.
        return new RequestContext(
                (String) this.sessionIdSupplier.invoke(),
                type,
                this.clock.now() / 1000,
                version,
                accountId,
                Thread.activeCount(),
                appStoreId,
                XMediatorToggles.INSTANCE.getAll$com_weldedor_android_xmediator_core(),
                SdkInfo.versions,
                null,
                customEndpointId
        );
    }
}
