/*
 * Forwards Android pointer-capture events from the Unity activity's focused view to a
 * MouseInputListener. The constructor takes the focused view once. requestPointerCapture stores
 * the listener, registers onCapturedPointer on that view and asks for capture. Captured button
 * presses, button releases and moves are then turned into listener calls. requestPointerCapture
 * must run before capture starts, because the handler calls _listener directly.
 */
package ru.qualevo.mouseinput;

import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.UnityPlayer;

public class MouseInputWrapper implements View.OnCapturedPointerListener {
    private MouseInputListener _listener;

    private View _view;

    public MouseInputWrapper() {
        // The view is looked up only here, so a view must have focus when this object is built,
        // and later focus changes are not followed.
        _view = UnityPlayer.currentActivity.getCurrentFocus();
    }

    public void requestPointerCapture(MouseInputListener listener) {
        _listener = listener;

        _view.setOnCapturedPointerListener(this::onCapturedPointer);
        _view.requestPointerCapture();
    }

    public void releasePointerCapture() {
        _view.releasePointerCapture();
    }

    // Process the captured pointer events.
    @Override
    public boolean onCapturedPointer(View view, MotionEvent event) {
        boolean handled = false;

        // Returning true marks the event as consumed; any other action, and presses or releases of
        // unsupported buttons, return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_BUTTON_PRESS:
                int buttonPressed = event.getActionButton();
                if (isSupportedButton(buttonPressed)) {
                    _listener.onActionButtonPress(buttonPressed);
                    handled = true;
                }

                break;
            case MotionEvent.ACTION_BUTTON_RELEASE:
                int buttonReleased = event.getActionButton();
                if (isSupportedButton(buttonReleased)) {
                    _listener.onActionButtonRelease(buttonReleased);
                    handled = true;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                _listener.onActionMove(event.getX(), event.getY());

                handled = true;
                break;
        }

        return handled;
    }


    /**
     * Only primary, secondary and tertiary buttons are forwarded, so buttons such as back or
     * forward are dropped.
     */
    private boolean isSupportedButton(int button) {
        return (button == MotionEvent.BUTTON_PRIMARY
                || button == MotionEvent.BUTTON_SECONDARY
                || button == MotionEvent.BUTTON_TERTIARY);
    }

}
