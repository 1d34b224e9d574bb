/*
 * Stand-in for the StartApp SDK class of this name (no ad service is rebuilt here): it has no
 * ad to give, so every load fails.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {
    /**
     * Does nothing here, unlike the SDK's initialization.
     */
    public static void init(Context context, String appId, boolean returnAds) {
    }
}
