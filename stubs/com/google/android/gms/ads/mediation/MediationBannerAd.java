/* Stand-in for the Google Mobile Ads SDK (not served): a loaded banner, whose view the SDK puts on screen. */
package com.google.android.gms.ads.mediation;

import android.view.View;

public interface MediationBannerAd {
    View getView();
}
