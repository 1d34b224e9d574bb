/*
 * The mutable static fields act as global settings that other screens read and overwrite at run
 * time, so what they hold depends on which code last assigned them. The helpers keep no state and
 * take the Activity or Context they need. Both permission checks go through requestIfMissing, and
 * the rate and more-apps links share openStore with its fallback to the web store.
 */
package com.ixvoro.allvideo.downloader.Utility;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.ixvoro.allvideo.downloader.R;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * App-wide settings, most of them replaced by the remote config in MainActivity, and the small
 * helpers the screens share.
 */
public class AppUtility {
    public static String fb_banner = "";
    public static String fb_interstitial = "";
    /** "fb" or "fb_banner" show the Facebook banner; "fb", "both" or any other pick the interstitial. */
    public static String ad_type = "fb";
    /** With ad_type "both": true shows the Facebook interstitial next, false the StartApp one. */
    public static boolean is_ads_visible = false;
    public static boolean is_fb_ads_visible = true;
    /** The menu clicks, counted in cnt_click, on which an interstitial is shown. */
    public static int first_view = 2;
    public static int last_view = 5;
    /** Every start_app_video-th StartApp ad is a video ad; a divisor, so never 0. */
    public static int start_app_video = 3;
    /**
     * Static counters live as long as the loaded class, so they keep counting across screens until
     * the process ends or code resets them.
     */
    public static int cnt_click = 0;
    public static int cnt_click_video = 0;
    /** Timeout of the remote config request, in seconds. */
    public static int timeout = 30;
    /**
     * Computed once when the class loads. Assigning it later redirects VideoFileManager, which
     * reads it on every call; the tests rely on this.
     */
    public static String folder_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AllVideoDownloader";

    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network, as with airplane mode, counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * True when storage can be read and written; otherwise asks for it and returns false.
     */
    public static boolean checkPermission(Activity activity) {
        // Both permissions are requested together if either is missing. The answer arrives later
        // in the activity's permission callback, so false here means "not granted yet", not
        // "refused".
        return requestIfMissing(activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean checkWritePermission(Activity activity) {
        return requestIfMissing(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * At the first missing permission it asks for the whole set, granted ones included, always
     * with request code 1, so the caller cannot tell which helper made the request.
     */
    private static boolean requestIfMissing(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, 1);
                return false;
            }
        }
        return true;
    }

    public static void alertdialogInternet(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.notice)
                .setMessage(R.string.no_internet_connection)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Typed text as a URL: trimmed, with "http://" put in front when it names no scheme.
     */
    public static String stdUrl(String url) {
        url = url.trim();
        if (!url.matches("(?i)^https?://.*")) {
            url = "http://" + url;
        }
        return url;
    }

    public static String getGoogleSearchUrl(String text) {
        // Uri.encode turns spaces into %20, so "funny cats" gives "...search?q=funny%20cats".
        return "https://www.google.com/search?q=" + Uri.encode(text.trim());
    }

    /**
     * Group 1 of the first match of regex in text, or "" when nothing matches.
     */
    public static String getRegexBack(String text, String regex) {
        // The pattern is compiled on every call and must have a capturing group, or group(1)
        // throws IndexOutOfBoundsException. If group 1 is optional and did not take part in the
        // match, the result is null rather than "".
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }

    public static String getMimeType(String url) {
        // Null when the URL has no extension or the extension is unknown.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
    }

    /**
     * The video's length as "mm:ss", or "h:mm:ss" from an hour on; "" when it can't be read.
     */
    public static String getTimeDuration(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.fromFile(new File(path)));
            // The metadata is in milliseconds and integer division drops the rest: 3725000 gives
            // 3725 s, shown as "1:02:05", and 65000 gives 65 s, shown as "01:05". Missing metadata
            // makes parseLong throw, which the catch turns into "".
            long seconds = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            if (seconds >= 3600) {
                // Hours are not zero-padded, while minutes and seconds always have two digits.
                return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
            }
            return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
        } catch (Exception e) {
            return "";
        } finally {
            try {
                // On newer API levels release declares an IOException. Failing here never changes
                // the text already returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The background of the gallery cell at position, the colours taken in turn.
     */
    public static Drawable getCellBackground(Context context, int position) {
        int[] colors = context.getResources().getIntArray(R.array.cell_colors);
        // The colours repeat by position; with three colours, position 4 takes colors[1]. An empty
        // cell_colors array would make the modulo throw.
        return new ColorDrawable(colors[position % colors.length]);
    }

    /**
     * Shows a StartApp interstitial as a screen opens, when one can be had.
     */
    public static void viewADS(Activity activity) {
        final StartAppAd startAppAd = new StartAppAd(activity);
        // Each call loads a new StartAppAd and shows it only once loading succeeds. A failed load
        // shows nothing and reports nothing.
        startAppAd.loadAd(new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                startAppAd.showAd();
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
            }
        });
    }

    public static void ShareApp(Activity activity, String url) {
        // A null or empty url falls back to the web store page of this package.
        String link = url == null || url.isEmpty() ? STORE_URL + activity.getPackageName() : url;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, link);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_app)));
    }

    public static void RateUs(Activity activity, String url) {
        // RateUs and MoreApp behave the same; only the url passed in differs.
        openStore(activity, url);
    }

    public static void MoreApp(Activity activity, String url) {
        openStore(activity, url);
    }

    /**
     * Opens url, or this app's store page when none came with the config; the web store when no
     * store app is there.
     */
    private static void openStore(Activity activity, String url) {
        // The market scheme needs a store app to handle it.
        String link = url == null || url.isEmpty() ? "market://details?id=" + activity.getPackageName() : url;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            // This fallback always opens this package's web store page, even when a url was given
            // and could not be opened.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + activity.getPackageName())));
        }
    }
}
