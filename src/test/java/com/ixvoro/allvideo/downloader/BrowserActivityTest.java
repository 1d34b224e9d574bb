/*
 * Drives BrowserActivity under Robolectric against the local web server from Support. The tests
 * cover typed navigation, the offline alert, WebViewClient callbacks, start page and result
 * intents, video detection from loaded resources, Dailymotion and Vimeo link extraction, and the
 * download dialogs. setUp grants storage and builds a fresh activity. The tests read the private
 * foundVideos list by reflection and wait with Support.waitFor, because results arrive
 * asynchronously. The static VimeoExtractor.playerUrl is pointed at the local server and never
 * restored.
 */
package com.ixvoro.allvideo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoro.allvideo.downloader.ModelClass.MediaLink;
import com.ixvoro.allvideo.downloader.Utility.AppUtility;
import com.ixvoro.allvideo.downloader.vimeoextractor.VimeoExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    private Support.WebServer web;
    private BrowserActivity activity;
    private WebView webView;
    /**
     * The client the activity installed, taken from the shadow so tests can call its callbacks as
     * the WebView would.
     */
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        web = new Support.WebServer().serve("/page", "text/html", "<html>page</html>".getBytes());
        Support.grantStorage();
        activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
    }

    @After
    public void tearDown() {
        web.close();
    }

    /**
     * Runs the action, then waits until the WebView's last loaded URL equals url.
     */
    private void assertLoads(String url, Runnable action) throws Exception {
        action.run();
        Support.waitFor(() -> url.equals(shadowOf(webView).getLastLoadedUrl()));
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.edit_search)).setText(text);
    }

    private List<String> found() {
        List<String> sizes = new ArrayList<>();
        // The field is read by name, so renaming foundVideos breaks these tests at run time rather
        // than at compile time.
        for (MediaLink link : ReflectionHelpers.<List<MediaLink>>getField(activity, "foundVideos")) {
            sizes.add(link.getSize());
        }
        return sizes;
    }

    @Test
    public void typedAddressLoadsItAndOtherTextSearchesGoogle() throws Exception {
        String address = web.url("/page").substring("http://".length());
        type(address);
        assertLoads("http://" + address, () -> activity.findViewById(R.id.img_search).performClick());

        // Text that is not an address goes to a Google search, and the refresh button submits it
        // too.
        type("funny cats");
        assertLoads("https://www.google.com/search?q=funny%20cats", () -> activity.findViewById(R.id.img_refresh).performClick());

        // A full URL with a query passes through unchanged when the keyboard's Go action submits
        // it.
        type(web.url("/page?via=go"));
        EditText edit = activity.findViewById(R.id.edit_search);
        assertLoads(web.url("/page?via=go"), () -> edit.onEditorAction(EditorInfo.IME_ACTION_GO));
    }

    @Test
    public void offlineTypedTextShowsTheNoInternetAlert() {
        // With connectivity off, submitting text must show the no-internet alert and not load
        // anything.
        Support.setOnline(false);
        type("example.com");
        activity.findViewById(R.id.img_search).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.no_internet_connection), message.getText().toString());
    }

    @Test
    public void pageCallbacksKeepTheAddressBoxAndBackAndUpCloseAsCoded() {
        // After a page start the address box shows that URL and Back keeps the activity open.
        // After the Google home page finishes loading, Back finishes it.
        client.onPageStarted(webView, web.url("/page"), null);
        assertEquals(web.url("/page"), ((EditText) activity.findViewById(R.id.edit_search)).getText().toString());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        client.onPageFinished(webView, "https://www.google.com/");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A second activity is needed because the first is already finishing; the home menu item
        // must finish it too.
        BrowserActivity other = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        other.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(other.isFinishing());
    }

    @Test
    public void startPageSettingAndBookmarkResultOpenTheirPage() throws Exception {
        // The preferences file and key names must match what the activity reads. Start-up page
        // setting 1 with a home URL makes a freshly built activity load that URL.
        RuntimeEnvironment.getApplication().getSharedPreferences("video_downloader_settings", 0).edit()
                .putInt("settings_start_up_page", 1).putString("settings_home_page_url", web.url("/page")).commit();
        activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        // The action is empty because the activity starts this load by itself.
        assertLoads(web.url("/page"), () -> { });

        web.serve("/bookmark", "text/html", "<html>b</html>".getBytes());
        // Request code 1 with a resultUrlBookmarks extra loads that URL directly.
        Intent result = new Intent().putExtra("resultUrlBookmarks", web.url("/bookmark"));
        assertLoads(web.url("/bookmark"), () -> activity.onActivityResult(1, Activity.RESULT_OK, result));

        // With no network at all the check still ends, and the text goes to the search.
        Support.setOnline(false);
        Intent history = new Intent().putExtra("resultUrlHistory", web.url("/history"));
        // The expected URL is built with the same helper, so its encoding matches what the
        // activity produces.
        assertLoads(AppUtility.getGoogleSearchUrl(web.url("/history")), () -> activity.onActivityResult(2, Activity.RESULT_OK, history));
    }

    @Test
    public void videoResourceOfAtLeastPointTwoMegabytesIsListedOnceWithItsSize() throws Exception {
        // 5,767,168 bytes is 5.5 × 1,048,576, so sizes are shown in 1024-based megabytes as "5.5
        // MB". The 150 KB video is under 0.2 MB (about 209,715 bytes). The 300 KB script is over
        // it but is not a video, so neither may be listed.
        web.serve("/clip.mp4", "video/mp4", new byte[5_767_168])
                .serve("/small.mp4", "video/mp4", new byte[150 * 1024])
                .serve("/script.js", "application/javascript", new byte[300 * 1024]);
        client.onPageStarted(webView, web.url("/page"), null);
        client.onLoadResource(webView, web.url("/small.mp4"));
        client.onLoadResource(webView, web.url("/script.js"));
        // Waits until the server has answered both rejected resources, so they have been examined
        // before the clip is loaded.
        web.awaitAnswered(2);
        client.onLoadResource(webView, web.url("/clip.mp4"));
        Support.waitFor(() -> !found().isEmpty());
        client.onLoadResource(webView, web.url("/clip.mp4"));
        // A second load of the same URL, given time to be processed, must still leave exactly one
        // entry.
        Thread.sleep(500);
        assertEquals(List.of("5.5 MB"), found());
    }

    @Test
    public void dailymotionPageGivesItsQualityLinks() throws Exception {
        // Each quality lists an m3u8 entry before its mp4 entry, and "auto" has only an m3u8. Only
        // the four mp4 URLs should be listed, labelled "360p" to "1080p" in order.
        StringBuilder qualities = new StringBuilder("{\"auto\":[{\"url\":\"a.m3u8\"}]");
        for (String quality : new String[]{"360", "480", "720", "1080"}) {
            qualities.append(",\"").append(quality).append("\":[{\"url\":\"h.m3u8\"},{\"url\":\"").append(web.url("/" + quality + ".mp4")).append("\"}]");
        }
        String page = "<script>var config = {\"metadata\":{\"qualities\":" + qualities + "}]}}</script>";
        web.serve("/dailymotion.com/video/x7", "text/html", page.getBytes());
        // A visited URL containing "dailymotion.com/video" triggers the extraction that fetches
        // this page.
        client.doUpdateVisitedHistory(webView, web.url("/dailymotion.com/video/x7"), false);
        Support.waitFor(() -> found().size() == 4);
        assertEquals(List.of("360p", "480p", "720p", "1080p"), found());
        assertEquals(web.url("/1080.mp4"), ReflectionHelpers.<List<MediaLink>>getField(activity, "foundVideos").get(3).getUrl());
        // The page request the server recorded first must contain "Macintosh".
        assertTrue(web.answered.get(0).contains("Macintosh"));

        // The same path without a scheme must show the "check URL" toast and leave the list empty.
        client.doUpdateVisitedHistory(webView, "www.dailymotion.com/video/x7", false);
        assertEquals("Please Check Url. if correct!", ShadowToast.getTextOfLatestToast());
        assertTrue(found().isEmpty());
    }

    @Test
    public void vimeoConfigGivesStreamsHighestFirstAndAFailureLeavesNone() throws Exception {
        VimeoExtractor.playerUrl = web.url("");
        // Qualities are given out of order; the activity must list them highest first, since
        // VimeoVideo's map has no order.
        String config = "{\"request\":{\"files\":{\"progressive\":[{\"quality\":\"360p\",\"url\":\"u360\"},"
                + "{\"quality\":\"1080p\",\"url\":\"u1080\"},{\"quality\":\"720p\",\"url\":\"u720\"}]}}}";
        web.serve("/video/76979871/config", "application/json", config.getBytes());
        client.doUpdateVisitedHistory(webView, web.url("/vimeo.com/76979871"), false);
        Support.waitFor(() -> found().size() == 3);
        assertEquals(List.of("1080p", "720p", "360p"), found());

        // No config is served for id 5, so the fetch fails. Waiting for the second answered
        // request lets that failure arrive before the list is checked.
        client.doUpdateVisitedHistory(webView, web.url("/vimeo.com/5"), false);
        web.awaitAnswered(2);
        assertTrue(found().isEmpty());
    }

    private Dialog clickDownloadButton() {
        activity.findViewById(R.id.fab_download).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void press(android.support.v7.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the button posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadButtonShowsNoticePickerOrDownloadDialogAndItsButtonsWork() {
        // With no links found, the button shows only the notice.
        assertEquals(activity.getString(R.string.tv_notice), message(clickDownloadButton()));

        List<MediaLink> links = ReflectionHelpers.getField(activity, "foundVideos");
        links.add(new MediaLink("http://127.0.0.1/v/first.mp4", "5.5 MB"));
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) clickDownloadButton();
        assertTrue(message(dialog).endsWith(" - 5.5 MB"));
        press(dialog, Dialog.BUTTON_NEGATIVE);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("video/*", open.getType());

        // With two links a picker list appears first; choosing row 1 opens the dialog for the
        // second link, "720p".
        links.add(new MediaLink("http://127.0.0.1/v/second.mp4", "720p"));
        ViewGroup custom = clickDownloadButton().findViewById(android.support.v7.appcompat.R.id.custom);
        ListView picker = (ListView) custom.getChildAt(0);
        assertEquals(2, picker.getCount());
        picker.performItemClick(null, 1, 1);
        dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(dialog).endsWith(" - 720p"));
        press(dialog, Dialog.BUTTON_POSITIVE);

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        // The download goes to folder_path under the URL's last path segment, with the MIME type
        // taken from the ".mp4" extension.
        assertEquals("file://" + AppUtility.folder_path + "/second.mp4", shadowOf(request).getDestination().toString());
        assertEquals("video/mp4", shadowOf(request).getMimeType());
    }
}
