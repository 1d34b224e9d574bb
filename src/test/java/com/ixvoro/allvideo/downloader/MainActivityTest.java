package com.ixvoro.allvideo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.ixvoro.allvideo.downloader.Utility.AppUtility;
import com.ixvoro.allvideo.downloader.stubs.ConfigServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Robolectric tests for the start screen, run against the shared ConfigServer stub held by
 * Support. Each test launches MainActivity and waits for any ProgressDialog it showed to close,
 * which marks a config request as answered and handled. The tests then check the views, the static
 * AppUtility fields the config fills, the "ResDetails" preferences that cache the config for the
 * day, the dialogs and the started intents. The server and the AppUtility fields outlive a single
 * test, so setUp resets them and request counts are compared with a count taken before launching.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One instance serves the whole JVM, so its request list keeps growing across tests.
     */
    private ConfigServer server;

    @Before
    public void setUp() throws Exception {
        server = Support.configServer();
        // Reset for every test because some tests point the server at another file.
        server.setConfigFile(Paths.get("stubs/configserver/config.json"));
        AppUtility.ad_type = "fb";
        // The click counters are static and would otherwise carry over from an earlier test's
        // clicks.
        AppUtility.cnt_click = 0;
        AppUtility.cnt_click_video = 0;
    }

    /** Launches and waits until a config request it sends has been answered and handled. */
    private MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitConfig();
        return activity;
    }

    private void awaitConfig() throws Exception {
        // The list is copied because idling the looper while waiting can show more dialogs and
        // change the live list mid-iteration. An activity that shows no ProgressDialog, for
        // example when offline, is not waited on at all.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (dialog instanceof ProgressDialog) {
                // waitFor fails the test if the dialog is still showing after ten seconds.
                Support.waitFor(() -> !dialog.isShowing());
            }
        }
    }

    private SharedPreferences prefs() {
        // Mode 0 is private mode; "ResDetails" is the preference file the tests expect the app to
        // write.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ResDetails", 0);
    }

    @Test
    public void startShowsSixLabelledEntriesAndTheAdSlot() throws Exception {
        MainActivity activity = launch();
        // ids and labels are parallel arrays. Each entry's label is the first child of its layout.
        int[] ids = {R.id.lyt_video_searching, R.id.lyt_gallery, R.id.lyt_help, R.id.lyt_rate_us, R.id.lyt_share_app, R.id.lyt_more_app};
        String[] labels = {"Video Search", "Gallery", "Help", "Rate Us", "Share App", "More Apps"};
        for (int i = 0; i < ids.length; i++) {
            TextView label = (TextView) ((ViewGroup) activity.findViewById(ids[i])).getChildAt(0);
            assertEquals(labels[i], label.getText().toString());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_ad_view_2).getVisibility());
    }

    @Test
    public void offlineShowsSnackbarAndRetryOnlineLoadsTheConfig() throws Exception {
        Support.setOnline(false);
        // Taken before launching because earlier tests have already added requests to the shared
        // server.
        int before = server.requests.size();
        MainActivity activity = launch();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.no_internet_connection), text.getText().toString());
        TextView retry = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("RETRY", retry.getText().toString());

        Support.setOnline(true);
        retry.performClick();
        awaitConfig();
        // Exactly one new request: the offline launch sent none, and the retry sent one.
        assertEquals(before + 1, server.requests.size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_ad_view_2).getVisibility());
    }

    @Test
    public void firstLaunchOfTheDayFetchesAppliesAndCachesTheConfig() throws Exception {
        int before = server.requests.size();
        launch();
        // The first dialog shown in this test is the loading one. The config notice follows it.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Loading...", shadowOf(loading).getMessage().toString());

        assertEquals(before + 1, server.requests.size());
        // The request built from the shared server's log must carry the token query parameter.
        assertTrue(server.requests.get(before).contains("token=YOUR_TOKEN"));
        assertEquals("STUB_FB_BANNER", AppUtility.fb_banner);
        assertEquals("STUB_FB_INTERSTITIAL", AppUtility.fb_interstitial);
        assertEquals(1, AppUtility.first_view);
        assertEquals(3, AppUtility.last_view);
        assertEquals(2, AppUtility.start_app_video);
        assertTrue(AppUtility.is_ads_visible);
        assertEquals("fb", prefs().getString("ad_type", null));
        // DAY_NAME holds the English weekday name of the fetch. A later launch on the same weekday
        // reuses the cached config instead of fetching.
        assertEquals(new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date()), prefs().getString("DAY_NAME", null));
        // The whole config is cached under LANGUAGES, which is why the banner id appears inside
        // it.
        assertTrue(prefs().getString("LANGUAGES", "").contains("STUB_FB_BANNER"));

        // app_version 17 is not above versionCode 17: the notice is the only other dialog.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        Dialog notice = ShadowDialog.getLatestDialog();
        TextView description = notice.findViewById(R.id.txt_desc);
        assertEquals("Welcome! New sites are supported.", description.getText().toString());
        notice.findViewById(R.id.txt_ok).performClick();
        assertFalse(notice.isShowing());
    }

    @Test
    public void secondLaunchTheSameDayUsesTheCacheAndSendsNoRequest() throws Exception {
        launch();
        int requests = server.requests.size();
        // The banner is blanked so the next launch can only restore it by reading the cache.
        AppUtility.fb_banner = "";

        launch();
        // No new request reached the server, yet the banner and the notice come back from the
        // cache.
        assertEquals(requests, server.requests.size());
        assertEquals("STUB_FB_BANNER", AppUtility.fb_banner);
        TextView description = ShadowDialog.getLatestDialog().findViewById(R.id.txt_desc);
        assertEquals("Welcome! New sites are supported.", description.getText().toString());
    }

    @Test
    public void newerAppVersionShowsUpdateDialogWhoseOkClearsPrefsAndOpensTheStore() throws Exception {
        // A temporary config whose app_version of 18 is above versionCode 17, so the update dialog
        // appears instead of the notice.
        File config = File.createTempFile("config", ".json");
        Files.write(config.toPath(), "{\"code\":\"1\",\"app_version\":\"18\"}".getBytes());
        server.setConfigFile(config.toPath());
        MainActivity activity = launch();

        Dialog update = ShadowDialog.getLatestDialog();
        TextView description = update.findViewById(R.id.txt_desc);
        assertTrue(description.getText().toString().startsWith("Please Update this App"));
        update.findViewById(R.id.txt_ok).performClick();
        // Confirming the update clears every stored preference before it opens the store page.
        assertTrue(prefs().getAll().isEmpty());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ixvoro.allvideo.downloader", store.getDataString());
    }

    @Test
    public void failedConfigRequestShowsServerError() throws Exception {
        // The missing file makes the config request fail, and that failure is what shows the
        // server error toast.
        server.setConfigFile(Paths.get("stubs/configserver/missing.json"));
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.server_error_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adTypeFbAddsBannerThatFallsBackOnErrorOtherTypesShowFallback() throws Exception {
        // Stored before launching so the activity reads this ad type from the preferences.
        prefs().edit().putString("ad_type", "fb_banner").commit();
        MainActivity activity = launch();
        LinearLayout banner = activity.findViewById(R.id.lyt_ad_view_1);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // The AdView is added but its slot ends hidden while the second slot shows. The stubbed
        // ads never fill, so the error path runs.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_ad_view_2).getVisibility());

        prefs().edit().putString("ad_type", "startapp").commit();
        activity = launch();
        banner = activity.findViewById(R.id.lyt_ad_view_1);
        // Any type other than the fb ones adds no AdView and leaves only the fallback slot
        // visible.
        assertEquals(0, banner.getChildCount());
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_ad_view_2).getVisibility());
    }

    private String clickAndGetStarted(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        return startedScreen(activity);
    }

    /** The screen last opened, passing over the permission requests. */
    private String startedScreen(MainActivity activity) {
        String screen = null;
        // Drains every started intent. Intents without a component, such as permission requests,
        // are skipped, the last explicit screen wins, and null means none was opened.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                screen = next.getComponent().getClassName();
            }
        }
        return screen;
    }

    @Test
    public void menuOpensScreensTryingAnInterstitialOnFirstAndLastViewClicks() throws Exception {
        // Granted first so that each click opens its screen instead of asking for storage access.
        Support.grantStorage();
        MainActivity activity = launch();
        // The config sets first_view 1 and last_view 3.
        assertEquals(BrowserActivity.class.getName(), clickAndGetStarted(activity, R.id.lyt_video_searching));
        assertEquals(1, AppUtility.cnt_click_video);
        assertEquals(GalleryActivity.class.getName(), clickAndGetStarted(activity, R.id.lyt_gallery));
        assertEquals(1, AppUtility.cnt_click_video);
        assertEquals(HelpActivity.class.getName(), clickAndGetStarted(activity, R.id.lyt_help));
        assertEquals(2, AppUtility.cnt_click_video);
        assertEquals(1, AppUtility.cnt_click);
    }

    @Test
    public void adTypeBothAlternatesTheInterstitialAndStillOpensTheScreen() throws Exception {
        MainActivity activity = launch();
        // Set after launch, because applying the config during launch would overwrite these
        // fields.
        AppUtility.ad_type = "both";
        AppUtility.is_ads_visible = true;
        AppUtility.first_view = 1;
        AppUtility.last_view = 2;
        AppUtility.cnt_click = 0;
        assertEquals(HelpActivity.class.getName(), clickAndGetStarted(activity, R.id.lyt_help));
        // In "both" mode, is_ads_visible flips on every click: from true to false here, and back
        // to true on the next click.
        assertFalse(AppUtility.is_ads_visible);
        assertEquals(HelpActivity.class.getName(), clickAndGetStarted(activity, R.id.lyt_help));
        assertTrue(AppUtility.is_ads_visible);
    }

    @Test
    public void withoutStoragePermissionAsksAndAGrantOpensTheScreenAskedFor() throws Exception {
        MainActivity activity = launch();
        // 99 puts the interstitial clicks out of reach, so only the permission path acts.
        AppUtility.first_view = 99;
        AppUtility.last_view = 99;
        // Without storage permission, nothing opens. The click shows a denial toast and sends a
        // permission request.
        assertNull(clickAndGetStarted(activity, R.id.lyt_gallery));
        assertEquals(activity.getString(R.string.info_permission_denied), ShadowToast.getTextOfLatestToast());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(asked[asked.length - 1].endsWith("WRITE_EXTERNAL_STORAGE"));

        // The result is delivered by hand with request code 1. A denial opens nothing.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(startedScreen(activity));
        Support.grantStorage();
        // Once the grant arrives, the activity opens the screen that was first clicked.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(GalleryActivity.class.getName(), startedScreen(activity));
    }

    @Test
    public void shareRateAndMoreWorkBeforeAnyConfig() throws Exception {
        // Offline, so no config is loaded and these entries must fall back to the built-in store
        // links.
        Support.setOnline(false);
        MainActivity activity = launch();
        activity.findViewById(R.id.lyt_share_app).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share intent is wrapped in a chooser and travels in its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.ixvoro.allvideo.downloader", share.getStringExtra(Intent.EXTRA_TEXT));

        for (int id : new int[]{R.id.lyt_rate_us, R.id.lyt_more_app}) {
            activity.findViewById(id).performClick();
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.ixvoro.allvideo.downloader", store.getDataString());
        }
    }

    @Test
    public void moreAppsOpensTheConfiguredUrl() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.lyt_more_app).performClick();
        // With the config loaded, More Apps opens the configured address instead of the store
        // link.
        assertEquals("https://example.com/more-apps", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
