/*
 * Event listener that does nothing: every callback is ignored, the sink is the shared NoOpSink,
 * and getLastError always returns null. One shared INSTANCE is provided, since the listener holds
 * no state.
 */
package com.weldedor.android.xmediator.core.internal;

public final class NoOpListener implements EventListener {
    public static final NoOpListener INSTANCE = new NoOpListener();

    @Override
    public final void onEvent(String str, EventPayload eventPayload) {
        // The only effect is a null check, so a null event name still throws NullPointerException,
        // as a null message does in onMessage.
        str.getClass();
    }

    @Override
    public final EventSink getSink() {
        return NoOpSink.INSTANCE;
    }

    @Override
    public final void onMessage(String str) {
        str.getClass();
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onDuration(long duration) {
    }

    @Override
    public final void onRequest(RequestInfo requestInfo) {
    }

    @Override
    public final void onResult(RequestInfo requestInfo, ResultInfo resultInfo) {
    }

    @Override
    public final void onFlag(boolean flag) {
    }

    @Override
    public final void onStop() {
    }

    @Override
    public final void onClose() {
    }

    @Override
    public final ErrorInfo getLastError() {
        // Callers must handle a null result, since this listener never records an error.
        return null;
    }

    @Override
    public final void onReset() {
    }
}
