/*
 * Shows a help screen whose up arrow closes it, with a banner ad area below. onCreate binds the
 * coordinator and both ad layouts before calling loadAds, which needs them. loadAds either shows a
 * no-connection snackbar with a RETRY action or picks a Facebook banner or the fallback layout
 * from AppUtility.ad_type, and onDestroy releases the banner if one was created.
 */
package com.ixvoro.allvideo.downloader;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoro.allvideo.downloader.Utility.AppUtility;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;

public class HelpActivity extends AppCompatActivity {

    CoordinatorLayout coordinatorLayout;
    LinearLayout fbAdLayout, adFallbackLayout;
    /**
     * Null unless loadAds took the Facebook path; each such call replaces it with a new banner.
     */
    AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_help);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.help));
        }

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        fbAdLayout = findViewById(R.id.lyt_ad_view_1);
        adFallbackLayout = findViewById(R.id.lyt_ad_view_2);
        loadAds();
    }

    /**
     * Offline, neither ad layout changes and the indefinite snackbar stays until RETRY re-runs the
     * whole check, so one tap after the network returns loads the ad.
     */
    void loadAds() {
        if (!AppUtility.isNetworkConnected(HelpActivity.this)) {
            Snackbar snackbar = Snackbar
                    .make(coordinatorLayout, getResources().getString(R.string.no_internet_connection), Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadAds();
                        }
                    });
            // Changing snackbar background color
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snack_light_red));
            snackbar.show();
            // Changing action button text color
            snackbar.setActionTextColor(Color.YELLOW);

            // Changing message text color
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
        } else {
            // Only "fb_banner" and "fb" select the Facebook banner; a null, empty or other
            // ad_type, such as "banner", shows adFallbackLayout.
            if (AppUtility.ad_type != null && !AppUtility.ad_type.isEmpty() && (AppUtility.ad_type.equals("fb_banner") || AppUtility.ad_type.equals("fb"))) {
                fbAdLayout.setVisibility(View.VISIBLE);
                adFallbackLayout.setVisibility(View.GONE);
                // An id in AppUtility.fb_banner wins over the fb_banner_ads string resource, which
                // is used when that id is null or empty.
                if (AppUtility.fb_banner != null && !AppUtility.fb_banner.isEmpty()) {
                    adView = new com.facebook.ads.AdView(this, AppUtility.fb_banner, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
                } else {
                    adView = new com.facebook.ads.AdView(this, getResources().getString(R.string.fb_banner_ads), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
                }

                fbAdLayout.addView(adView);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        fbAdLayout.setVisibility(View.GONE);
                        adFallbackLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                });
                adView.loadAd();
            } else {
                fbAdLayout.setVisibility(View.GONE);
                adFallbackLayout.setVisibility(View.VISIBLE);
            }
            // Called whenever the device is online, whichever layout was chosen.
            AppUtility.viewADS(this);
        }
    }

    @Override
    public void onDestroy() {
        // The banner keeps its resources until it is destroyed.
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow finishes the activity instead of navigating to a parent screen.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }
}
