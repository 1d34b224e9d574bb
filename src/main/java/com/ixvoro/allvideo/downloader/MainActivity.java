/*
 * Runs the main menu screen. It wires six tiles to actions and loads a JSON ad and config payload,
 * either from a once-per-day cache in SharedPreferences or from a POST request, then copies its
 * values into static fields on AppUtility. Clicks on video search, gallery and help go through
 * handleMenuClick, which counts clicks and, on the configured click numbers, shows a Facebook or
 * StartApp interstitial first. Every ad path ends by calling openTargetActivity once the ad closes
 * or fails. pendingAction carries the chosen screen across a permission prompt to
 * onRequestPermissionsResult.
 */
package com.ixvoro.allvideo.downloader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixvoro.allvideo.downloader.Utility.AppUtility;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    //Facebook Ads
    AdView bannerAdView;

    CoordinatorLayout coordinatorLayout;
    /**
     * Tiles are matched by object identity in onClick and openTargetActivity, so these references
     * must stay the ones found in initViews.
     */
    private FrameLayout videoSearchLayout, galleryLayout, helpLayout, rateUsLayout,
            shareAppLayout, moreAppLayout;

    /**
     * The same preferences file is read in initViews, written in fetchRemoteConfig and wiped by
     * the update dialog.
     */
    String prefsName = "ResDetails";
    /**
     * dayName holds today's English weekday; checkNetworkAndLoad sets it before fetchRemoteConfig
     * stores it. requestTag labels the request in the shared Volley queue.
     */
    String dayName = null, savedConfigJson = null, savedDayName = null, requestTag = "string_req";
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    LinearLayout adViewLayout1, adViewLayout2;

    /**
     * These defaults are replaced in onCreate by the installed package's values; versionCode is
     * compared with the server's app_version.
     */
    int versionCode = 17;
    String versionName = "17",shareAppUrl = null, moreAppUrl = null;
    /**
     * Set just before the permission check in openTargetActivity and read back in
     * onRequestPermissionsResult; 0 means nothing is pending.
     */
    private int pendingAction = 0;  // 1 = video search, 2 = gallery

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_main);
        // Both ad SDKs are set up before initViews and checkNetworkAndLoad, which may create
        // banner views.
        AudienceNetworkAds.initialize(this);
        StartAppAd.disableSplash();
        StartAppSDK.init(this, getResources().getString(R.string.start_app_ads_id), true);
        initViews();
        // Asks for permission at startup, so the later checks in openTargetActivity usually pass
        // without another prompt.
        AppUtility.checkPermission(MainActivity.this);
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            versionName = DownloaderApplication.getVersion(this);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Runs last because it needs prefs and the views assigned in initViews.
        checkNetworkAndLoad();
    }

    private void initViews() {
        // prefs must be assigned here, since checkNetworkAndLoad and setupBannerAd read it
        // immediately afterwards.
        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        videoSearchLayout = findViewById(R.id.lyt_video_searching);
        galleryLayout = findViewById(R.id.lyt_gallery);
        helpLayout = findViewById(R.id.lyt_help);
        rateUsLayout = findViewById(R.id.lyt_rate_us);
        shareAppLayout = findViewById(R.id.lyt_share_app);
        moreAppLayout = findViewById(R.id.lyt_more_app);
        adViewLayout1 = findViewById(R.id.lyt_ad_view_1);
        adViewLayout2 = findViewById(R.id.lyt_ad_view_2);

        videoSearchLayout.setOnClickListener(this);
        galleryLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        rateUsLayout.setOnClickListener(this);
        shareAppLayout.setOnClickListener(this);
        moreAppLayout.setOnClickListener(this);
        adViewLayout1 = findViewById(R.id.lyt_ad_view_1);
        adViewLayout2 = findViewById(R.id.lyt_ad_view_2);
    }

    @Override
    public void onClick(View view) {
        // Video search, gallery and help pass through the ad gate; share, rate and more-apps act
        // at once without counting a click.
        if (view == videoSearchLayout) {
            handleMenuClick(videoSearchLayout);
        }
        else if (view == galleryLayout) {
            handleMenuClick(galleryLayout);
        }
        else if (view == helpLayout) {
            handleMenuClick(helpLayout);
        }
        else if (view == shareAppLayout) {
            // Uses whatever URL the config has set so far, which is null before any config has
            // loaded.
            AppUtility.ShareApp(MainActivity.this, shareAppUrl);
        }
        else if (view == rateUsLayout) {
            AppUtility.RateUs(MainActivity.this, shareAppUrl);
        }
        else if (view == moreAppLayout) {
            AppUtility.MoreApp(MainActivity.this, moreAppUrl);
        }
    }

    /**
     * When offline, shows an indefinite snackbar whose RETRY action calls this method again, so it
     * loops until a connection exists. When online, it sets up the banner and then decides between
     * the cached config and a fresh fetch.
     */
    void checkNetworkAndLoad() {
        if (!AppUtility.isNetworkConnected(MainActivity.this)) {
            Snackbar snackbar = Snackbar
                    .make(coordinatorLayout, getResources().getString(R.string.no_internet_connection), Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkNetworkAndLoad();
                        }
                    });
            // Changing background color
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snack_light_red));
            snackbar.show();
            snackbar.setActionTextColor(Color.YELLOW);
            TextView textView = snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
        } else {
            //Set Banner Ads
            setupBannerAd();
            // The whole config JSON is kept under this key, with the weekday it was saved on under
            // DAY_NAME.
            savedConfigJson = prefs.getString("LANGUAGES", null);
            savedDayName = prefs.getString("DAY_NAME", null);
            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE", Locale.ENGLISH);
            // Formats the weekday name, e.g. "Monday". Only the name is compared, so a cache saved
            // on a Monday is accepted on any Monday.
            dayName = simpleDateFormat.format(date.getTime());
            // A fetch is needed when there is no saved weekday, the saved weekday is not today, or
            // there is no cached JSON.
            if (savedDayName == null || savedDayName.isEmpty() || !savedDayName.equals(dayName) ||
                    savedConfigJson == null || savedConfigJson.isEmpty()) {
                fetchRemoteConfig();
            } else {
                try {
                    // Any parse or number error jumps to the catch below, leaving the fields not
                    // yet assigned at their current values and skipping the notice.
                    JSONObject jsonObject = new JSONObject(savedConfigJson);
                    String code = jsonObject.optString("code");
                    AppUtility.fb_banner = jsonObject.optString("fb_banner");
                    AppUtility.fb_interstitial = jsonObject.optString("fb_interstitial");
                    shareAppUrl = jsonObject.optString("share_app_url");
                    moreAppUrl = jsonObject.optString("more_app_url");

                    String ad_type = jsonObject.optString("ad_type");
                    if (ad_type != null && !ad_type.isEmpty()) {
                        // An empty ad_type leaves the current AppUtility value in place.
                        AppUtility.ad_type = ad_type;
                    }
                    String is_ad_first = jsonObject.optString("is_ad_first");
                    if (is_ad_first != null && !is_ad_first.isEmpty() && is_ad_first.equals("true")) {
                        // Config can only switch this flag on; nothing here resets it to false.
                        AppUtility.is_ads_visible = true;
                    }
                    String first_view = jsonObject.optString("first_view");
                    if (first_view != null && !first_view.isEmpty()) {
                        // parseInt throws on non-numeric text, which ends this block at the catch.
                        AppUtility.first_view = Integer.parseInt(first_view);
                    }

                    String last_view = jsonObject.optString("last_view");
                    if (last_view != null && !last_view.isEmpty()) {
                        AppUtility.last_view = Integer.parseInt(last_view);
                    }

                    String start_app_video = jsonObject.optString("start_app_video");
                    if (start_app_video != null && !start_app_video.isEmpty()) {
                        AppUtility.start_app_video = Integer.parseInt(start_app_video);
                    }

                    // Only code "1" accepts the cache and shows its notice. Any other value,
                    // including a missing key read as "", triggers a fresh fetch. The app_version
                    // check runs only on a fetch.
                    if (code.equals("1")) {
                        String notice_message = jsonObject.optString("notice_message");
                        if (notice_message != null && !notice_message.isEmpty()) {
                            showNoticeDialog(notice_message);
                        }
                    } else {
                        fetchRemoteConfig();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows a modal, non-cancelable progress dialog and posts a request. On success it applies and
     * caches the response; on failure it shows a toast. The dialog is dismissed on both paths.
     */
    void fetchRemoteConfig() {
        final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST, "https://ads.example/ads/ads_all_video_2_1.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    // Unlike the cached path, no code field is checked; the response is applied as
                    // it comes.
                    JSONObject jsonObject = new JSONObject(response);
                    AppUtility.fb_banner = jsonObject.optString("fb_banner");
                    AppUtility.fb_interstitial = jsonObject.optString("fb_interstitial");
                    shareAppUrl = jsonObject.optString("share_app_url");
                    moreAppUrl = jsonObject.optString("more_app_url");
                    String app_version = jsonObject.optString("app_version");
                    if (app_version != null && !app_version.isEmpty()) {
                        try {
                            int version = Integer.parseInt(app_version);
                            // For example, server value 18 against installed 17 shows the update
                            // dialog, and 17 or lower does not.
                            if (version > versionCode) {
                                showUpdateDialog();
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    String ad_type = jsonObject.optString("ad_type");
                    if (ad_type != null && !ad_type.isEmpty()) {
                        AppUtility.ad_type = ad_type;
                    }
                    String is_ad_first = jsonObject.optString("is_ad_first");
                    if (is_ad_first != null && !is_ad_first.isEmpty() && is_ad_first.equals("true")) {
                        AppUtility.is_ads_visible = true;
                    }
                    String first_view = jsonObject.optString("first_view");
                    if (first_view != null && !first_view.isEmpty()) {
                        AppUtility.first_view = Integer.parseInt(first_view);
                    }

                    String last_view = jsonObject.optString("last_view");
                    if (last_view != null && !last_view.isEmpty()) {
                        AppUtility.last_view = Integer.parseInt(last_view);
                    }

                    String start_app_video = jsonObject.optString("start_app_video");
                    if (start_app_video != null && !start_app_video.isEmpty()) {
                        AppUtility.start_app_video = Integer.parseInt(start_app_video);
                    }

                    // Writes happen only if every parse above succeeded. Storing today's weekday
                    // lets later launches on the same day skip the network.
                    editor = getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
                    editor.putString("LANGUAGES", jsonObject.toString());
                    editor.putString("DAY_NAME", dayName);
                    // Stored separately because setupBannerAd reads it before any config JSON is
                    // parsed; an empty value is ignored there.
                    editor.putString("ad_type", ad_type);
                    editor.apply();
                    //Show Notice
                    String notice_message = jsonObject.optString("notice_message");
                    if (notice_message != null && !notice_message.isEmpty()) {
                        showNoticeDialog(notice_message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.server_error_msg), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", "YOUR_TOKEN");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("token", "YOUR_HEADER_TOKEN");
                return params;
            }
        };
        // Converts AppUtility.timeout from seconds to milliseconds and allows 3 retries; a backoff
        // multiplier of 1.0 keeps every retry at the same timeout.
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppUtility.timeout * 1000, 3, 1.0f));
        // Queued on the application-wide request queue under requestTag.
        DownloaderApplication.getInstance().addToRequestQueue(strReq, requestTag);
    }

    /**
     * Sizes the dialog to 80% of the screen width, e.g. 1080 px gives 864 px, and renders msg as
     * HTML. From API 24 the flag-taking fromHtml overload is used.
     */
    private void showNoticeDialog(String msg) {
        int width = getResources().getDisplayMetrics().widthPixels;
        double widthTarget = width * .8;

        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.a_msg);
        dialog.getWindow().setLayout((int) widthTarget, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        TextView txtDescription = dialog.findViewById(R.id.txt_desc);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtDescription.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT));
        } else {
            txtDescription.setText(Html.fromHtml(msg));
        }
        TextView txtOK = dialog.findViewById(R.id.txt_ok);
        txtOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Picks msg2 when shareAppUrl is null, empty or contains this app's package name, and msg1
     * otherwise. The dialog cannot be cancelled, so OK is the only way forward.
     */
    private void showUpdateDialog() {
        String msg1 = "Please Install the new App because this app can't available on PLAY STORE<br><br>" +
                "So, press <b> OK </b> button then after download the new app and enjoying with new App<br>";
        String msg2 = "Please Update this App & get the new & more features<br><br>" +
                "then press <b> OK </b> button after update the New App and enjoying with new APP";
        String msgCurrent = null;
        if (shareAppUrl == null || shareAppUrl.isEmpty() || shareAppUrl.contains(getPackageName())) {
            msgCurrent = msg2;
        } else {
            msgCurrent = msg1;
        }
        int width = getResources().getDisplayMetrics().widthPixels;
        double widthTarget = width * .8;

        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.a_msg);
        dialog.getWindow().setLayout((int) widthTarget, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        TextView txtDescription = dialog.findViewById(R.id.txt_desc);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtDescription.setText(Html.fromHtml(msgCurrent, Html.FROM_HTML_MODE_COMPACT));
        } else {
            txtDescription.setText(Html.fromHtml(msgCurrent));
        }
        TextView txtOK = dialog.findViewById(R.id.txt_ok);
        txtOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens shareAppUrl when set, else the market details URI built from the package
                // name. The dialog is never dismissed, so it is still showing if the user returns.
                String url;
                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                String url1 = "market://details?id=" + appPackageName;
                if (shareAppUrl == null || shareAppUrl.isEmpty()) {
                    url = url1;
                } else {
                    url = shareAppUrl;
                }
                // Wiping all preferences drops the cached config and weekday, so the next launch
                // fetches again.
                editor = getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
                editor.clear();
                editor.apply();
                Uri marketUri = Uri.parse(url);
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                try {
                    startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    Snackbar snackbar = Snackbar
                            .make(coordinatorLayout, "Unable to find market app", Snackbar.LENGTH_INDEFINITE);
                    // Changing background color
                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snack_light_red));
                    snackbar.show();
                    snackbar.setActionTextColor(Color.YELLOW);
                    TextView textView = snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                }
            }
        });
        dialog.show();
    }


    /**
     * A saved ad_type overrides the static value. Only the exact, case-sensitive values
     * "fb_banner" or "fb" show the Facebook banner in the first layout; anything else shows the
     * second. This runs before the config is parsed, so it relies on the value saved by an earlier
     * fetch.
     */
    void setupBannerAd() {
        String ads = prefs.getString("ad_type",null);
        if(ads!=null && !ads.isEmpty()){
            AppUtility.ad_type = ads;
        }
        if (AppUtility.ad_type == null || AppUtility.ad_type.isEmpty() ||
                (!AppUtility.ad_type.equals("fb_banner") && !AppUtility.ad_type.equals("fb"))) {
            adViewLayout1.setVisibility(View.GONE);
            adViewLayout2.setVisibility(View.VISIBLE);
        } else {
            adViewLayout1.setVisibility(View.VISIBLE);
            adViewLayout2.setVisibility(View.GONE);
            // Uses the placement id from config when present, else the one from resources.
            if (AppUtility.fb_banner != null && !AppUtility.fb_banner.isEmpty()) {
                bannerAdView = new AdView(this, AppUtility.fb_banner, AdSize.BANNER_HEIGHT_50);
            } else {
                bannerAdView = new AdView(this, getResources().getString(R.string.fb_banner_ads), AdSize.BANNER_HEIGHT_50);
            }
            adViewLayout1.addView(bannerAdView);
            AdListener adListener = new AdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    // When the banner fails, the alternate layout is shown in its place.
                    adViewLayout1.setVisibility(View.GONE);
                    adViewLayout2.setVisibility(View.VISIBLE);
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
            };
            // Request an ad
            bannerAdView.setAdListener(adListener);
            bannerAdView.loadAd();
        }
    }

    @Override
    public void onDestroy() {
        // The banner keeps its resources until it is destroyed.
        if (bannerAdView != null) bannerAdView.destroy();
        super.onDestroy();
    }


    /**
     * Raises the static click counter and shows an ad when it equals first_view or last_view.
     * Example with first_view 2 and last_view 5: click 2 shows an ad, clicks 3 and 4 open
     * directly, click 5 shows an ad and resets the counter to 2, so ads follow at 8, 11 and
     * onward.
     */
    void handleMenuClick(View view) {
        AppUtility.cnt_click++;
        if (AppUtility.cnt_click == AppUtility.first_view || AppUtility.cnt_click == AppUtility.last_view) {
            // Null, empty or unrecognised ad_type falls back to StartApp; "fb" and "both" are
            // matched ignoring case.
            if (AppUtility.ad_type == null || AppUtility.ad_type.isEmpty()) {
                showAdForClick(view);
            } else if (AppUtility.ad_type.equalsIgnoreCase("fb")) {
                showFacebookInterstitial(view, MainActivity.this);
            } else if (AppUtility.ad_type.equalsIgnoreCase("both")) {
                showAlternatingAd(view);
            } else {
                showAdForClick(view);
            }
            // Resetting to first_view rather than zero makes later ads repeat every last_view
            // minus first_view clicks.
            if (AppUtility.cnt_click == AppUtility.last_view) {
                AppUtility.cnt_click = AppUtility.first_view;
            }
        } else {
            openTargetActivity(view);
        }
    }

    /**
     * Alternates networks on every call: with the flag true, this call shows Facebook and the next
     * shows StartApp.
     */
    void showAlternatingAd(View view) {
        if (AppUtility.is_ads_visible) {
            showFacebookInterstitial(view, MainActivity.this);
        } else {
            showAdForClick(view);
        }
        AppUtility.is_ads_visible = !(AppUtility.is_ads_visible);
    }

    /*Facebook interstitial Ad related code*/
    void showFacebookInterstitial(View view, Activity context) {
        // The configured placement id wins over the resource default when it is non-empty.
        try {
            String fb_interstitial = getResources().getString(R.string.fb_interstitial_ads);
            if (AppUtility.fb_interstitial != null && !AppUtility.fb_interstitial.isEmpty()) {
                fb_interstitial = AppUtility.fb_interstitial;
            }
            final InterstitialAd interstitialAd = new InterstitialAd(MainActivity.this, fb_interstitial);
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial ad displayed callback
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Navigation waits until the user closes the interstitial.
                    openTargetActivity(view);
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    //Showing StartApp ad instead
                    showAdForClick(view);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Shows a progress dialog, then checks isAdLoaded up to three times at
                    // one-second intervals. If the ad is still not ready after the third check, it
                    // falls back to StartApp, so the user is never left without navigation.
                    final ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Loading...");
                    progressDialog.setCancelable(false);
                    try {
                        // Skips showing the dialog while the activity is finishing; a stale window
                        // token is also caught.
                        if (!context.isFinishing()) {
                            progressDialog.show();
                        }
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
                    try {
                        // The Handler binds to the looper of the thread running this callback, and
                        // all three nested checks reuse it.
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            public void run() {
                                if (interstitialAd.isAdLoaded()) {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    interstitialAd.show();
                                } else {
                                    // wait for ad
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (interstitialAd.isAdLoaded()) {
                                                if (progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                                interstitialAd.show();
                                            } else {
                                                // wait for ad
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (progressDialog.isShowing()) {
                                                            progressDialog.dismiss();
                                                        }
                                                        if (interstitialAd.isAdLoaded()) {
                                                            interstitialAd.show();
                                                        } else {
                                                            //Showing StartApp ad instead
                                                            AppUtility.is_fb_ads_visible = false;
                                                            showAdForClick(view);
                                                        }
                                                    }
                                                }, 1000);
                                            }
                                        }
                                    }, 1000);
                                }
                            }
                        };
                        // The first readiness check runs one second after onAdLoaded.
                        handler.postDelayed(runnable, 1000);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        AppUtility.is_fb_ads_visible = false;
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                }
            });
            interstitialAd.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtility.is_fb_ads_visible = false;
            showAdForClick(view);
        }
    }
    /*Facebook Ad related code*/

    void showAdForClick(View view) {
        // Uses its own counter: with start_app_video 3, the third, sixth and ninth StartApp ads
        // are video and the rest are standard.
        AppUtility.cnt_click_video++;
        if (AppUtility.cnt_click_video % AppUtility.start_app_video == 0) {
            showStartAppVideoAd(view);
        } else {
            showStartAppStandardAd(view);
        }
    }

    /**
     * Every outcome (no fill, hidden, not displayed) calls openTargetActivity, so navigation
     * happens either way.
     */
    void showStartAppStandardAd(View view) {
        final StartAppAd startAppAd = new StartAppAd(MainActivity.this);
        startAppAd.loadAd(new AdEventListener() {
            @Override
            public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad arg0) {
                openTargetActivity(view);
            }

            @Override
            public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad arg0) {
                startAppAd.showAd(new AdDisplayListener() {
                    @Override
                    public void adHidden(com.startapp.android.publish.adsCommon.Ad ad) {
                        openTargetActivity(view);
                    }

                    @Override
                    public void adDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
                    }

                    @Override
                    public void adClicked(com.startapp.android.publish.adsCommon.Ad ad) {
                    }

                    @Override
                    public void adNotDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
                        openTargetActivity(view);
                    }
                });
            }
        });
    }

    /**
     * Same flow as the standard ad, but loads in VIDEO mode.
     */
    void showStartAppVideoAd(View view) {
        final StartAppAd startAppAd = new StartAppAd(MainActivity.this);
        startAppAd.loadAd(StartAppAd.AdMode.VIDEO, new AdEventListener() {
            @Override
            public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad arg0) {
                openTargetActivity(view);
            }

            @Override
            public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad arg0) {
                startAppAd.showAd(new AdDisplayListener() {
                    @Override
                    public void adHidden(com.startapp.android.publish.adsCommon.Ad ad) {
                        openTargetActivity(view);
                    }

                    @Override
                    public void adDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
                    }

                    @Override
                    public void adClicked(com.startapp.android.publish.adsCommon.Ad ad) {
                    }

                    @Override
                    public void adNotDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
                        openTargetActivity(view);
                    }
                });
            }
        });
    }

    /**
     * Records pendingAction before the permission check, so onRequestPermissionsResult can open
     * the screen if a prompt is answered later. Help needs no permission.
     */
    private void openTargetActivity(View view) {
        if (view == videoSearchLayout) {
            pendingAction = 1;
            if (AppUtility.checkPermission(MainActivity.this)) {
                Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.info_permission_denied), Toast.LENGTH_LONG).show();
            }
        } else if (view == galleryLayout) {
            pendingAction = 2;
            if (AppUtility.checkPermission(MainActivity.this)) {
                Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.info_permission_denied), Toast.LENGTH_LONG).show();
            }
        } else if (view == helpLayout) {
            Intent intent = new Intent(MainActivity.this, HelpActivity.class);
            startActivity(intent);
        } else if (view == shareAppLayout) {
            AppUtility.ShareApp(MainActivity.this, shareAppUrl);
        } else if (view == rateUsLayout) {
            AppUtility.RateUs(MainActivity.this, shareAppUrl);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (pendingAction == 1) {
                Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
                startActivity(intent);
            } else if (pendingAction == 2) {
                Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                startActivity(intent);
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.info_permission_denied), Toast.LENGTH_LONG).show();
        }
    }
}
