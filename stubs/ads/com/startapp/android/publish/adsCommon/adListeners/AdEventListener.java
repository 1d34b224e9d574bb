/*
 * Stand-in for the StartApp SDK class of this name (no ad service is rebuilt here): it has no
 * ad to give, so every load fails.
 */
package com.startapp.android.publish.adsCommon.adListeners;

import com.startapp.android.publish.adsCommon.Ad;

public interface AdEventListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
