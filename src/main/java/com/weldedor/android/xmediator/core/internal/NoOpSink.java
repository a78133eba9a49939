/*
 * Event sink that discards every event and has nothing to flush; the only effect is that a null
 * event is rejected by the getClass check.
 */
package com.weldedor.android.xmediator.core.internal;

public final class NoOpSink implements EventSink {
    public static final NoOpSink INSTANCE = new NoOpSink();

    @Override
    public final void onEvent(EventData eventData) {
        eventData.getClass();
    }

    @Override
    public final void flush() {
    }
}
