package com.sellanix.screentools;

import android.graphics.Rect;

/**
 * Screen size, dpi, density and the safe area (y axis bottom-up: top is above bottom), as the
 * engine reads them; ScreenInfoProviderR serves API 30 and later, ScreenInfoProviderLegacy older
 * devices.
 */
public interface ScreenInfoProvider
{
    int getWidthPixels();

    int getHeightPixels();

    float getXDpi();

    float getYDpi();

    int getDensity();

    Rect getSafeArea();
}
