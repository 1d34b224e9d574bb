/*
 * Stand-in for the Facebook Audience Network SDK class of this name (no ad service is
 * rebuilt here): it has no ad to give, so every load fails with "no fill".
 */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
