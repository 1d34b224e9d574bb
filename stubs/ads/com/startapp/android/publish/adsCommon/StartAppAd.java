/*
 * Stand-in for the StartApp SDK class of this name (no ad service is rebuilt here): it has no
 * ad to give, so every load fails.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd extends Ad {
    public enum AdMode {
        AUTOMATIC, VIDEO
    }

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
    }

    public void loadAd(AdEventListener listener) {
        loadAd(AdMode.AUTOMATIC, listener);
    }

    public void loadAd(AdMode adMode, AdEventListener listener) {
        // Fails at once inside this call, whatever the mode; the listener must not be null.
        listener.onFailedToReceiveAd(this);
    }

    public boolean showAd() {
        // Always false here; the SDK shows a loaded ad.
        return false;
    }

    public boolean showAd(AdDisplayListener listener) {
        listener.adNotDisplayed(this);
        return false;
    }
}
