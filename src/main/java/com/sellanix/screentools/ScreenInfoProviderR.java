/*
 * Reports the same screen values as the display-based provider, but takes width and height from
 * WindowManager.getCurrentWindowMetrics, so they describe the activity window's current bounds
 * rather than the whole display. Dpi and density still come from the default display, read with
 * getMetrics into one shared DisplayMetrics on each call. getSafeArea builds a bottom-up rect from
 * the window bounds and shrinks it by the content view's cutout insets.
 */
package com.sellanix.screentools;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

class ScreenInfoProviderR implements ScreenInfoProvider
{
    private WindowManager windowManager ;
    private DisplayMetrics displayMetrics ;


    /**
     * UnityPlayer.currentActivity must be set before construction. The window manager is kept and
     * queried again on every call.
     */
    public ScreenInfoProviderR()
    {
        windowManager = UnityPlayer.currentActivity.getWindowManager();
        displayMetrics= new DisplayMetrics();
        final View decorView = UnityPlayer.currentActivity.findViewById(android.R.id.content);
    }

    @Override
    public int getWidthPixels()
    {
        // Bounds are fetched on each call, so width and height follow rotation and window
        // resizing.
        return windowManager.getCurrentWindowMetrics().getBounds().width();
    }

    @Override
    public int getHeightPixels()
    {
        return windowManager.getCurrentWindowMetrics().getBounds().height();
    }

    @Override
    public float getXDpi()
    {
        // getMetrics refills the shared object, and only its dpi and density fields are read by
        // these getters.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.xdpi;
    }

    @Override
    public float getYDpi()
    {
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.ydpi;
    }

    @Override
    public int getDensity()
    {
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.densityDpi;
    }

    @Override
    public Rect getSafeArea()
    {
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        Rect windowBounds= windowManager.getCurrentWindowMetrics().getBounds();

        // Same bottom-up layout as the display-based provider: a 1080x2400 window with no cutout
        // yields left 0, top 2400, right 1080, bottom 0.
        Rect safeArea = new Rect();
        safeArea.left = 0;
        safeArea.top = windowBounds.height();
        safeArea.right = windowBounds.width();
        safeArea.bottom = 0;

        View decorView = UnityPlayer.currentActivity.findViewById(android.R.id.content);
        // Null insets, as when the view is not yet attached, leave the full-window rect unchanged.
        WindowInsets windowInsets = decorView.getRootWindowInsets();

        if (windowInsets != null)
        {

            DisplayCutout cutout = windowInsets.getDisplayCutout();
            if (cutout != null)
            {
                // Insets are taken off the window bounds, so an 80 px top inset in a 2400 px tall
                // window gives top 2320, and a 40 px right inset in a 1080 px wide window gives
                // right 1040.
                safeArea.left = cutout.getSafeInsetLeft();
                safeArea.top = windowBounds.height() - cutout.getSafeInsetTop();
                safeArea.bottom = cutout.getSafeInsetBottom();
                safeArea.right = windowBounds.width() - cutout.getSafeInsetRight();
            }
        }
        return safeArea;
    }
}
