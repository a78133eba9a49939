/*
 * Part of the device stand-in: the engine's part of job "mouse" (mouse input). Makes the wrapper
 * and asks it to capture the pointer with a listener that prints what reaches the engine; the
 * device's input system then grants the capture to the window and sends a mouse's captured
 * events (a press, moves, a release, a button the wrapper does not pass) through it; last the
 * capture is released.
 */
package device.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import device.Job;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import ru.qualevo.mouseinput.MouseInputListener;
import ru.qualevo.mouseinput.MouseInputWrapper;

public class MouseJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        // Robolectric's activity answers getCurrentFocus from what the device tells it: the view
        // that holds the focus in its window
        View window = UnityPlayer.currentActivity.getWindow().getDecorView();
        shadowOf(UnityPlayer.currentActivity).setCurrentFocus(window.findFocus());
        MouseInputWrapper wrapper = new MouseInputWrapper();
        wrapper.requestPointerCapture(new MouseInputListener() {
            @Override
            public void onActionMove(float x, float y) {
                System.out.println("[engine] onActionMove(" + x + ", " + y + ")");
            }

            @Override
            public void onActionButtonPress(int buttons) {
                System.out.println("[engine] onActionButtonPress(" + buttons + ")");
            }

            @Override
            public void onActionButtonRelease(int buttons) {
                System.out.println("[engine] onActionButtonRelease(" + buttons + ")");
            }
        });
        grant(window, true);
        System.out.println("[device] pointer captured by " + UnityPlayer.currentActivity.getCurrentFocus()
                + ": " + UnityPlayer.currentActivity.getCurrentFocus().hasPointerCapture());
        send(window, MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.BUTTON_PRIMARY, 0, 0);
        send(window, MotionEvent.ACTION_MOVE, MotionEvent.BUTTON_PRIMARY, 12f, -4f);
        send(window, MotionEvent.ACTION_BUTTON_RELEASE, MotionEvent.BUTTON_PRIMARY, 0, 0);
        send(window, MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.BUTTON_SECONDARY, 0, 0);
        send(window, MotionEvent.ACTION_BUTTON_RELEASE, MotionEvent.BUTTON_SECONDARY, 0, 0);
        send(window, MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.BUTTON_BACK, 0, 0);
        send(window, MotionEvent.ACTION_MOVE, 0, -3f, 7.5f);
        wrapper.releasePointerCapture();
        grant(window, false);
        System.out.println("[device] pointer released: captured " + UnityPlayer.currentActivity.getCurrentFocus().hasPointerCapture());
    }

    /** The input system's answer to a capture request: the window's view root learns the change. */
    public static void grant(View window, boolean captured) {
        ReflectionHelpers.callInstanceMethod(window.getViewRootImpl(), "handlePointerCaptureChanged",
                ClassParameter.from(boolean.class, captured));
    }

    /** One captured mouse event, sent down from the window to the view that holds the focus. */
    public static void send(View window, int action, int button, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y;
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, props, coords, 0,
                action == MotionEvent.ACTION_BUTTON_RELEASE ? 0 : button, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE_RELATIVE, 0);
        if (action == MotionEvent.ACTION_BUTTON_PRESS || action == MotionEvent.ACTION_BUTTON_RELEASE) {
            event.setActionButton(button);
        }
        System.out.println("[device] mouse " + MotionEvent.actionToString(action)
                + (action == MotionEvent.ACTION_MOVE ? " " + x + "," + y : " button " + button)
                + " handled: " + window.dispatchCapturedPointerEvent(event));
        event.recycle();
    }
}
