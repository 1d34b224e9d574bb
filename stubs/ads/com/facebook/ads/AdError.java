/*
 * Stand-in for the Facebook Audience Network SDK class of this name (no ad service is
 * rebuilt here): it has no ad to give, so every load fails with "no fill".
 */
package com.facebook.ads;

/**
 * Carries no error code or message, unlike the SDK's AdError.
 */
public class AdError {
    /** The one answer this stand-in gives: no ad to show. */
    public static final AdError NO_FILL = new AdError();
}
