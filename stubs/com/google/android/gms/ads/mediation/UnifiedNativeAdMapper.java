/*
 * Stand-in for the Google Mobile Ads SDK (not served): a network's native ad mapped to the SDK's
 * native ad (its assets); the SDK hands it the impression and the clicks of the ad's view.
 */
package com.google.android.gms.ads.mediation;

import android.view.View;

public class UnifiedNativeAdMapper {
    private String headline;
    private String body;
    private String callToAction;
    private String advertiser;
    private Double starRating;

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public Double getStarRating() {
        return starRating;
    }

    public void setStarRating(Double starRating) {
        this.starRating = starRating;
    }

    public void recordImpression() {
    }

    public void handleClick(View view) {
    }
}
