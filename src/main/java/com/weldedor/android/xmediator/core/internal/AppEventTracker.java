/*
 * Acts as an event tracker that records nothing. When the app-event toggle is on, it logs a
 * warning naming the event it was asked to track. track returns Unit.INSTANCE directly, so the
 * suspend call completes without ever suspending.
 */
package com.weldedor.android.xmediator.core.internal;

import com.etermax.xmediator.core.api.entities.AppEvent;
import com.etermax.xmediator.core.utils.XMediatorToggles;
import com.etermax.xmediator.core.utils.logging.Category;
import com.etermax.xmediator.core.utils.logging.XMediatorLogger;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class AppEventTracker implements EventTracker {
    @Override // com.weldedor.android.xmediator.core.internal.EventTracker
    public final Object track(AppEvent appEvent, Continuation continuation) {
        // With the toggle off, the event is dropped without any log output.
        if (!XMediatorToggles.INSTANCE.isAppEventTrackerEnabled$com_weldedor_android_xmediator_core()) {
            return Unit.INSTANCE;
        }
        XMediatorLogger xMediatorLogger = XMediatorLogger.INSTANCE;
        Category.Companion companion = Category.Companion;
        companion.getClass();
        // The message is handed to the logger as a lambda, so the string is built only when the
        // logger invokes it.
        xMediatorLogger.warning_brL6HTI(AppEventLogging.CATEGORY, () -> notInitializedMessage(appEvent));
        return Unit.INSTANCE;
    }

    public static final String notInitializedMessage(AppEvent appEvent) {
        return "AppEventTracker is not initialized, but trying to track " + appEvent + ".";
    }
}
