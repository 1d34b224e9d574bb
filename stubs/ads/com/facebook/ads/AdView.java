/*
 * Stand-in for the Facebook Audience Network SDK class of this name (no ad service is
 * rebuilt here): it has no ad to give, so every load fails with "no fill".
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        // Fails at once, inside this call; the SDK answers after a request.
        if (adListener != null) {
            adListener.onError(this, AdError.NO_FILL);
        }
    }

    public void destroy() {
        adListener = null;
    }
}
