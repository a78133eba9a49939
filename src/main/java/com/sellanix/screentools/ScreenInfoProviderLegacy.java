/*
 * Reports the display size, dpi, density and cutout-free safe area of the current Unity activity's
 * default display through the ScreenInfoProvider interface. Each getter first refreshes the one
 * shared DisplayMetrics object with getRealMetrics and then reads a single field from it, so no
 * value is cached between calls. getSafeArea combines those metrics with the cutout insets of the
 * activity's content view.
 */
package com.sellanix.screentools;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

class ScreenInfoProviderLegacy implements ScreenInfoProvider
{
    /**
     * Every getter writes into this one object before reading it, so a value read from it is only
     * valid until the next getter call.
     */
    DisplayMetrics displayMetrics ;

    WindowManager windowManager ;
    Display display ;

    /**
     * UnityPlayer.currentActivity must already be set when this object is built. The display is
     * captured once here and reused by every call.
     */
    public ScreenInfoProviderLegacy()
    {
        displayMetrics = new DisplayMetrics();

        windowManager = UnityPlayer.currentActivity.getWindowManager();
        display = windowManager.getDefaultDisplay();

    }

    @Override
    @SuppressWarnings("deprecation")
    public int getWidthPixels()
    {
        // getRealMetrics reports the full physical display size, including areas taken by system
        // decorations.
        display.getRealMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getHeightPixels()
    {
        display.getRealMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    @SuppressWarnings("deprecation")
    public float getXDpi()
    {
        display.getRealMetrics(displayMetrics);
        return displayMetrics.xdpi;
    }

    @Override
    @SuppressWarnings("deprecation")
    public float getYDpi()
    {
        display.getRealMetrics(displayMetrics);
        return displayMetrics.ydpi;
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getDensity()
    {
        display.getRealMetrics(displayMetrics);
        return displayMetrics.densityDpi;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Rect getSafeArea()
    {
        display.getRealMetrics(displayMetrics);
        // The rect is laid out bottom-up: top holds the full height and bottom is zero. With no
        // cutout the whole screen comes back, so a 1080x2400 display gives left 0, top 2400, right
        // 1080, bottom 0.
        Rect safeArea = new Rect();
        safeArea.left = 0;
        safeArea.top = displayMetrics.heightPixels;
        safeArea.right = displayMetrics.widthPixels;
        safeArea.bottom = 0 ;

        View decorView = UnityPlayer.currentActivity.findViewById(android.R.id.content);
        // getRootWindowInsets returns null while the view is not attached to a window, and then
        // the full-screen rect is kept.
        WindowInsets windowInsets = decorView.getRootWindowInsets();

        if(windowInsets != null)
        {
            DisplayCutout cutout = windowInsets.getDisplayCutout();
            if(cutout != null)
            {
                // Each edge moves inward by its safe inset, with top and bottom measured from the
                // bottom edge. A 100 px top inset on a 2400 px screen gives top 2300, and a 50 px
                // bottom inset gives bottom 50.
                safeArea.left   = cutout.getSafeInsetLeft() ;
                safeArea.top    = displayMetrics.heightPixels - cutout.getSafeInsetTop() ;
                safeArea.bottom = cutout.getSafeInsetBottom() ;
                safeArea.right  = displayMetrics.widthPixels - cutout.getSafeInsetRight() ;
            }
        }

        return safeArea;
    }

}
