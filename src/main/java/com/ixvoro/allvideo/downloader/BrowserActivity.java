/*
 * Runs an in-app web browser that loads typed text as an address or as a search, watches each page
 * for playable video, and offers the videos it finds for download or playback. Typed input goes
 * through openUrl to UrlCheckTask, which probes the address in the background and then loads
 * either it or a search URL into the WebView. BrowserWebViewClient callbacks keep currentUrl,
 * pageTitle and the search box in step with navigation, and they fill foundVideos: ordinary pages
 * have their resource loads probed for a video Content-Type, while Dailymotion and Vimeo URLs go
 * to page-specific extractors. The download button reads foundVideos and shows a notice, a
 * single-video dialog or a picker. A confirmed download goes to DownloadManager on API 23 and up,
 * or to DownloadVideoTask below that.
 */
package com.ixvoro.allvideo.downloader;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoro.allvideo.downloader.ModelClass.DownloadItem;
import com.ixvoro.allvideo.downloader.ModelClass.MediaLink;
import com.ixvoro.allvideo.downloader.Utility.ListHelper;
import com.ixvoro.allvideo.downloader.Utility.DownloadVideoTask;
import com.ixvoro.allvideo.downloader.Utility.AppUtility;
import com.ixvoro.allvideo.downloader.vimeoextractor.VimeoCallback;
import com.ixvoro.allvideo.downloader.vimeoextractor.VimeoExtractor;
import com.ixvoro.allvideo.downloader.vimeoextractor.VimeoVideo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserActivity extends AppCompatActivity implements View.OnClickListener{

    private EditText searchEdit;
    private ImageView searchButton,refreshButton;
    private ProgressBar progressBar;
    private WebView webView;
    private FloatingActionButton fabDownload;
    /**
     * onBackPressed compares the search box against this. When the box shows it, Back closes the
     * activity instead of staying in the browser.
     */
    String googleHomeUrl = "https://www.google.com/";
    String logTag = "WebBrowser---> ";
    /**
     * Holds the last Dailymotion URL handed to scanDailymotion, so repeated history updates for
     * the same URL do not clear and rescan the list. It starts empty, so the first Dailymotion URL
     * always scans.
     */
    private String lastDailymotionUrl = "";
    /**
     * Holds the videos found on the page now showing. It is cleared on every page start and by
     * both extractors, and ListHelper.CheckExist filters out duplicates before each add. The
     * download button reads this list directly.
     */
    private ArrayList<MediaLink> foundVideos = new ArrayList<>();
    /**
     * Used as the text before " - " in the dialog rows and as the title handed to
     * DownloadVideoTask, so it is whatever title the WebView last reported.
     */
    private String pageTitle = "";
    /**
     * Holds the last typed or navigated address. onLoadResource reads it to decide whether
     * resource URLs get probed for video.
     */
    private String currentUrl = "";
    /**
     * Static, so it is shared by every instance of this activity. Each pre-API-23 download adds
     * its task and its notification id here.
     */
    public static ArrayList<DownloadItem> listAsync = new ArrayList<>();
    /**
     * Incremented before each pre-API-23 download, so the first such download gets id 201, the
     * next 202, and so on. Each download therefore has its own notification id.
     */
    public static int ID_NOTIFICATION = 200;
    /**
     * Plays the same de-duplicating role for fetchVimeoVideos that lastDailymotionUrl plays for
     * Dailymotion.
     */
    private String lastVimeoUrl = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_searching);
        initViews();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.video_searching));
        }
        AppUtility.checkWritePermission(this);
        // When the device is offline, only the alert is shown: the WebView keeps default settings
        // and no clients, and the download button gets no listener.
        this.initBrowser();
        // The box cannot take focus, and so cannot raise the keyboard, until SearchTouchListener
        // enables focus on the first touch.
        this.searchEdit.setFocusableInTouchMode(false);
        this.searchEdit.setFocusable(false);
        this.searchEdit.setOnTouchListener(new SearchTouchListener());
        this.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The IME actions DONE, NEXT, SEARCH and GO all load what is typed. Returning false
                // keeps the keyboard's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO) {
                    AppUtility.hideSoftKeyboard(BrowserActivity.this, BrowserActivity.this.searchEdit);
                    // currentUrl takes the typed text before the network check, so it holds that
                    // text even when nothing is loaded.
                    currentUrl = searchEdit.getText().toString();
                    if (!AppUtility.isNetworkConnected(BrowserActivity.this)) {
                        AppUtility.alertdialogInternet(BrowserActivity.this);
                    } else {
                        openUrl(currentUrl);
                    }
                }
                return false;
            }
        });
    }
    /**
     * Only the refresh and search buttons get this activity as their click listener. The download
     * button gets FabClickListener in configureWebView.
     */
    private void initViews(){
        refreshButton =  findViewById(R.id.img_refresh);
        searchEdit =  findViewById(R.id.edit_search);
        searchButton =  findViewById(R.id.img_search);
        progressBar =  findViewById(R.id.progress_bar);
        webView =  findViewById(R.id.webView);
        fabDownload =  findViewById(R.id.fab_download);
        refreshButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == refreshButton) {
            AppUtility.hideSoftKeyboard(this, this.searchEdit);
            currentUrl = this.searchEdit.getText().toString();
            if (!AppUtility.isNetworkConnected(this)) {
                AppUtility.alertdialogInternet(this);
            } else {
                openUrl(currentUrl);
            }
        }
        else if (view == searchButton) {
            AppUtility.hideSoftKeyboard(this, this.searchEdit);
            currentUrl = this.searchEdit.getText().toString();
            if (!AppUtility.isNetworkConnected(this)) {
                AppUtility.alertdialogInternet(this);
            } else {
                openUrl(currentUrl);
            }
        }
    }

    private void loadStartPage() {
        // Start-up page 0, the default, loads nothing. 1 loads the saved home page, which defaults
        // to about:blank. 2 loads the last page URL, read from a different preferences file,
        // "video_downloader_main", with an empty default.
        SharedPreferences sharedPreferences = getSharedPreferences("video_downloader_settings", Context.MODE_PRIVATE);
        String homePageUrl = sharedPreferences.getString("settings_home_page_url", "about:blank");
        int startUpPage = sharedPreferences.getInt("settings_start_up_page", 0);
        if (startUpPage == 1) {
            openUrl(homePageUrl);
        }
        if (startUpPage == 2) {
            openUrl(getSharedPreferences("video_downloader_main", Context.MODE_PRIVATE).getString("settings_last_page_url", ""));
        }
    }

    void initBrowser() {
        if (!AppUtility.isNetworkConnected(this)) {
            AppUtility.alertdialogInternet(this);
        } else {
            // Loading starts before configureWebView, but openUrl only queues a background check.
            // The WebView load happens later in onPostExecute on the main thread, by which time
            // the clients below are already set.
            loadStartPage();
            configureWebView();
            AppUtility.viewADS(this);
        }
    }

    private void configureWebView() {
        fabDownload.setOnClickListener(new FabClickListener());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // JavaScript must be on for the pages' players to run and request their media, since
        // onLoadResource only sees what the page loads.
        webSettings.setAllowFileAccess(true);

        // Enable HTML5 features using reflection
        try {
            Log.d(logTag, "Enabling HTML5-Features");

            // All six settings sit in one try block. The first reflection failure is logged, and
            // every call after it in the block is skipped.
            WebSettings.class.getMethod("setDomStorageEnabled", boolean.class).invoke(webSettings, Boolean.TRUE);
            WebSettings.class.getMethod("setDatabaseEnabled", boolean.class).invoke(webSettings, Boolean.TRUE);
            WebSettings.class.getMethod("setDatabasePath", String.class).invoke(webSettings, "/data/data/" + this.getPackageName() + "/databases/");
            // 1024 * 1024 * 8 = 8,388,608 bytes, an 8 MB cache limit. The boxed int is accepted
            // for the long parameter because reflective invoke allows widening.
            WebSettings.class.getMethod("setAppCacheMaxSize", Long.TYPE).invoke(webSettings, 1024 * 1024 * 8);
            WebSettings.class.getMethod("setAppCachePath", String.class).invoke(webSettings, "/data/data/" + this.getPackageName() + "/cache/");
            WebSettings.class.getMethod("setAppCacheEnabled", boolean.class).invoke(webSettings, Boolean.TRUE);

            Log.d(logTag, "Enabled HTML5-Features");
        } catch (NoSuchMethodException e) {
            Log.e(logTag, "Reflection fail", e);
        } catch (InvocationTargetException e) {
            Log.e(logTag, "Reflection fail", e);
        } catch (IllegalAccessException e) {
            Log.e(logTag, "Reflection fail", e);
        }

        // The chrome client drives the progress bar, and the view client tracks page state and
        // collects videos.
        webView.setWebChromeClient(new ProgressWebChromeClient());
        webView.setWebViewClient(new BrowserWebViewClient());
    }
    /**
     * Runs at every page start. Clearing foundVideos here keeps videos from the previous page out
     * of the download list.
     */
    private void resetPageInfo(String url, String title) {
        this.foundVideos.clear();
        this.pageTitle = title;
        this.currentUrl = url;
        // Rewriting the box on every navigation callback replaces anything the user was typing
        // with the current address.
        this.searchEdit.setText(this.currentUrl);
    }
    /**
     * Updates the same fields as resetPageInfo but keeps the videos already found, so later
     * callbacks for the same page do not drop them.
     */
    private void updatePageInfo(String url, String title) {
        this.pageTitle = title;
        this.currentUrl = url;
        this.searchEdit.setText(this.currentUrl);
    }

    private void setPageInfo(String url, String title) {
        this.pageTitle = title;
        this.currentUrl = url;
        this.searchEdit.setText(this.currentUrl);
    }

    private void openUrl(String url) {
        // execute, rather than executeOnExecutor, queues each check on AsyncTask's default serial
        // executor, so checks for several inputs run one after another.
        new UrlCheckTask().execute(new String[]{url});
    }

    /**
     * A raw AsyncTask whose Object parameters are cast back to String[] and Boolean. checkUrl ends
     * up holding the address to load, and typedText keeps the raw input for the search fallback.
     */
    class UrlCheckTask extends AsyncTask {
        private String checkUrl = "";
        private String typedText = "";

        @Override
        protected Object doInBackground(Object[] objArr) {
            return checkUrlReachable((String[]) objArr);
        }

        @Override
        protected void onPostExecute(Object obj) {
            handleUrlResult((Boolean) obj);
        }

        private UrlCheckTask() {
        }

        /**
         * Returns true only for an HTTP 200 on the normalized URL or on the second attempt over
         * https. Any other code, an IOException, or no connected network gives false, which
         * turns the input into a Google search. The connect timeout is 1000 ms per attempt.
         */
        protected Boolean checkUrlReachable(String... urls) {
            this.checkUrl = urls[0];
            this.typedText = urls[0];
            try {
                NetworkInfo activeNetwork = ((ConnectivityManager) BrowserActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                    // If no network is active this is skipped, so checkUrl stays the raw text and
                    // the result is false.
                    this.checkUrl = AppUtility.stdUrl(this.checkUrl);
                    // A MalformedURLException here is an IOException, so text that cannot parse as
                    // a URL, such as "cat videos", ends in the search fallback.
                    HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(this.checkUrl).openConnection();
                    httpURLConnection.setConnectTimeout(1000);
                    httpURLConnection.connect();
                    int responseCode = httpURLConnection.getResponseCode();
                    httpURLConnection.disconnect();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        return true;
                    }
                    this.checkUrl = this.checkUrl.replaceFirst("(?i)^http:", "https:");
                    HttpURLConnection httpURLConnection2 = (HttpURLConnection) new URL(this.checkUrl).openConnection();
                    httpURLConnection2.setConnectTimeout(1000);
                    httpURLConnection2.connect();
                    int responseCode2 = httpURLConnection2.getResponseCode();
                    httpURLConnection2.disconnect();
                    if (responseCode2 == HttpURLConnection.HTTP_OK) {
                        return true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        protected void handleUrlResult(Boolean reachable) {
            // Runs on the main thread through onPostExecute, which is why it may call loadUrl
            // directly.
            super.onPostExecute(reachable);
            if (reachable) {
                webView.loadUrl(this.checkUrl);
                return;
            }
            webView.loadUrl(AppUtility.getGoogleSearchUrl(this.typedText));
        }
    }
    /**
     * Keeps the page fields in step with WebView navigation and sends each page's loads to one of
     * three ways of finding video.
     */
    class BrowserWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Shows the progress bar as soon as a link is followed. Returning the base result
            // keeps the WebView's default handling of the link.
            progressBar.setVisibility(View.VISIBLE);
            return super.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
                // getTitle here can still report the previous page's title, but later callbacks
                // overwrite pageTitle.
                resetPageInfo(url, webView.getTitle());
        }

        @Override
        public void onPageCommitVisible(WebView webView, String url) {
            // The WebView only calls this from API 23 onward. On older devices the page fields are
            // updated by the other callbacks alone.
            super.onPageCommitVisible(webView, url);
            updatePageInfo(url,webView.getTitle());
         }

        @Override
        public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
            // This runs for every history entry the WebView records, including reloads with
            // isReload true. The URL comparisons below keep a reload or repeated entry from
            // rescanning.
            super.doUpdateVisitedHistory(webView, url, isReload);
            updatePageInfo(url, webView.getTitle());

            // contains matches anywhere in the URL, query string included. A URL that contains
            // both host names starts both scans, and each one clears the list.
            if (url.contains("dailymotion.com") && !(lastDailymotionUrl.equals(url))) {
                lastDailymotionUrl = url;
                scanDailymotion(url);
            }

            if (url.contains("vimeo.com") && !(lastVimeoUrl.equals(url))) {
                lastVimeoUrl = url;
                fetchVimeoVideos(url);
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // The last update for a page: the title here is usually the final one, and the dialogs
            // show it.
            setPageInfo(url, webView.getTitle());
        }

        @Override
        public void onLoadResource(WebView view, final String url) {
            super.onLoadResource(view, url);

            // Runs for every subresource the page requests: scripts, images, media and the rest.
            // So each probe below starts its own thread.
            Log.d("myLog", url);
            // Pages whose currentUrl contains youtube.com, dailymotion.com or vimeo.com, or that
            // equals "soundcloud.com" exactly, are not probed. On Dailymotion and Vimeo the
            // extractors fill the list instead.
            if (!(currentUrl.contains("youtube.com") || currentUrl.equals("soundcloud.com")
                    || currentUrl.contains("dailymotion.com") || currentUrl.contains("vimeo.com"))) {

                checkVideoResource(url);
            }
        }

    }

    /**
     * Runs on its own thread because opening the connection and reading headers is network I/O.
     * Only responses whose Content-Type contains "video" are kept, added on the main thread.
     */
    private void checkVideoResource(final String url) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                URL urlObject = null;
                try {
                    // URLs with schemes java.net.URL does not know, such as blob:, throw
                    // MalformedURLException here. urlObject then stays null and the thread ends
                    // with nothing added.
                    urlObject = new URL(url);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                URLConnection conn = null;
                String conn_type = null;
                if (urlObject != null) {
                    try {
                        conn = urlObject.openConnection();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    // Reading a header makes the connection send its own request, separate from
                    // the WebView's load of the same resource.
                    conn_type = conn.getHeaderField("Content-Type");
                    if (conn_type != null) {
                        if (conn_type.contains("video")) {
                            Log.d("myLogVideo", url);
                            // getContentLength gives -1 when the length is unknown or larger than
                            // Integer.MAX_VALUE. Then -1 / 1048576 * 10 truncates to 0, the result
                            // is 0.0, and the resource is dropped.
                            double size_double = conn.getContentLength();
                            // size in MB, rounded down to one decimal
                            size_double = (int) (size_double / (1024 * 1024) * 10);
                            size_double = size_double / 10;
                            // Requires at least 0.2 MB after rounding down, which means 209,716
                            // bytes or more. Smaller video responses are ignored.
                            if (size_double > 0.1) {
                                final MediaLink mediaLink = new MediaLink(url, size_double + " MB");
                                // foundVideos is cleared and read on the main thread, so it is
                                // only changed there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!ListHelper.CheckExist(foundVideos, mediaLink))
                                            foundVideos.add(mediaLink);
                                    }
                                });
                            }
                        }
                    }
                    // Only HTTP connections are closed here. Connections of other types are left
                    // as they are.
                    if (conn instanceof HttpURLConnection) {
                        ((HttpURLConnection) conn).disconnect();
                    }
                }
            }
        };
        thread.start();
    }

    private void scanDailymotion(String url) {
        // The list is cleared before the request, so on a Dailymotion page it ends up holding only
        // what this scan finds.
        foundVideos.clear();
        url = url.replaceAll(" ", "");
        // An empty result means no address-like substring was found. In that case a toast is shown
        // and no request is made.
        String u = AppUtility.getRegexBack(url,"(http(s)?:\\/\\/(.+?\\.)?[^\\s\\.]+\\.[^\\s\\/]{1,9}(\\/[^\\s]+)?)");
        if(u.isEmpty()){
            Toast.makeText(this, "Please Check Url. if correct!",
                    Toast.LENGTH_SHORT).show();
        }
        else {
            u = AppUtility.getRegexBack(url,"(http(s)?:\\/\\/(.+?\\.)?[^\\s\\.]+\\.[^\\s\\/]{1,9}(\\/[^\\s]+)?)");
            AsyncHttpClient httpClient = new AsyncHttpClient();
            // Sends a desktop browser user agent, so the site returns the page that the qualities
            // regex below is written against.
            httpClient.setUserAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36");
            // By default AsyncHttpClient delivers callbacks on the looper of the calling thread,
            // here the main thread. So the handler touches foundVideos on the same thread that
            // clears it.
            httpClient.get(u, new QualitiesResponseHandler());
        }
    }

    /**
     * Pulls the "qualities" object out of the fetched page and adds one link for each listed
     * height. onStart, onFailure and onFinish do nothing, so a failed request leaves the list
     * empty.
     */
    class QualitiesResponseHandler extends TextHttpResponseHandler {

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            if (responseString != null) {
                // The lazy match stops at the first "}]}". For text such as
                // "qualities":{"360":[{...},{"url":"A" followed by }]}, the group ends just before
                // }]}. Adding "}]}" back yields parseable JSON.
                String m = AppUtility.getRegexBack(responseString, "\"qualities\":((.+?))\\}\\]\\}");
                if (!m.isEmpty()) {
                    m += "}]}"; // restore the closing brackets matched outside the captured group
                }
                try {
                    // Each height is parsed in its own try block. getJSONArray throws when a key
                    // is absent, so a missing 360 entry only skips this block, and the later
                    // heights are still tried.
                    JSONObject qualities360 = new JSONObject(m);
                    if (qualities360.getJSONArray("360") != null) {
                        // Takes the url from the second entry of the height's array. An array with
                        // fewer than two entries throws, and that height is skipped.
                        String downloadURL = qualities360.getJSONArray("360").getJSONObject(1).getString("url");
                        if (downloadURL != null) {
                            MediaLink mediaLink = new MediaLink(downloadURL, "360p");
                            if (!ListHelper.CheckExist(foundVideos, mediaLink))
                                foundVideos.add(mediaLink);
                        }
                    }
                } catch (JSONException je1) {
                }


                try {
                    JSONObject qualities380 = new JSONObject(m);
                    if (qualities380.getJSONArray("380") != null) {
                        // Same steps for key "380". Any failure is swallowed, like the blocks
                        // before it.
                        String downloadURL = qualities380.getJSONArray("380").getJSONObject(1).getString("url");
                        if (downloadURL != null) {
                            MediaLink mediaLink = new MediaLink(downloadURL, "380p");
                            if (!ListHelper.CheckExist(foundVideos, mediaLink))
                                foundVideos.add(mediaLink);
                        }
                    }
                } catch (JSONException je1) {
                }


                try {
                    JSONObject qualities480 = new JSONObject(m);
                    if (qualities480.getJSONArray("480") != null) {
                        // Same steps for key "480". Links are added in the order 360, 380, 480,
                        // 720, 1080, and the picker shows them in that order.
                        String downloadURL = qualities480.getJSONArray("480").getJSONObject(1).getString("url");
                        if (downloadURL != null) {
                            MediaLink mediaLink = new MediaLink(downloadURL, "480p");
                            if (!ListHelper.CheckExist(foundVideos, mediaLink))
                                foundVideos.add(mediaLink);

                        }
                    }
                } catch (JSONException je1) {
                }

                try {
                    JSONObject qualities720 = new JSONObject(m);
                    if (qualities720.getJSONArray("720") != null) {
                        String downloadURL = qualities720.getJSONArray("720").getJSONObject(1).getString("url");
                        if (downloadURL != null) {
                            MediaLink mediaLink = new MediaLink(downloadURL, "720p");
                            if (!ListHelper.CheckExist(foundVideos, mediaLink))
                                foundVideos.add(mediaLink);
                        }
                    }
                } catch (JSONException je1) {
                }

                try {
                    JSONObject qualities1080 = new JSONObject(m);
                    if (qualities1080.getJSONArray("1080") != null) {
                        // Same steps for key "1080". Of the five blocks, only this one logs its
                        // parse failure.
                        String downloadURL = qualities1080.getJSONArray("1080").getJSONObject(1).getString("url");
                        if (downloadURL != null) {
                            MediaLink mediaLink = new MediaLink(downloadURL, "1080p");
                            if (!ListHelper.CheckExist(foundVideos, mediaLink))
                                foundVideos.add(mediaLink);
                        }
                    }
                } catch (JSONException je1) {
                    je1.printStackTrace();
                }
            }
        }


        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        }

        @Override
        public void onFinish() {
        }
    }

    /**
     * Clears the list, then asks the extractor for the video's streams. The callback adds up to
     * four links, from highest to lowest quality. Stream keys other than the four read below are
     * ignored, and a failure adds nothing.
     */
    private void fetchVimeoVideos(String vimeoUrl) {
        foundVideos.clear();
        VimeoExtractor ve = VimeoExtractor.getInstance();
        ve.fetchVideoWithURL(vimeoUrl, null, new VimeoCallback() {

            @Override
            public void onSuccess(VimeoVideo video) {

                // A key with no stream gives null and is skipped, so a video with only 720p and
                // 360p adds two links.
                String u1080p = video.getStreams().get("1080p");
                String u720p = video.getStreams().get("720p");
                String u540p = video.getStreams().get("540p");
                String u360p = video.getStreams().get("360p");

                if (u1080p != null) {
                    MediaLink mediaLink = new MediaLink(u1080p, "1080p");
                    if (!ListHelper.CheckExist(foundVideos, mediaLink))
                        foundVideos.add(mediaLink);
                }
                if (u720p != null) {
                    MediaLink mediaLink = new MediaLink(u720p, "720p");
                    if (!ListHelper.CheckExist(foundVideos, mediaLink))
                        foundVideos.add(mediaLink);
                }
                if (u540p != null) {
                    MediaLink mediaLink = new MediaLink(u540p, "540p");
                    if (!ListHelper.CheckExist(foundVideos, mediaLink))
                        foundVideos.add(mediaLink);
                }
                if (u360p != null) {
                    MediaLink mediaLink = new MediaLink(u360p, "360p");
                    if (!ListHelper.CheckExist(foundVideos, mediaLink))
                        foundVideos.add(mediaLink);
                }

            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * Each update shows the bar and sets its value. At 100 the bar is hidden, so the last update
     * of a load always leaves it hidden.
     */
    class ProgressWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            super.onProgressChanged(webView, newProgress);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    class SearchTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Focus stays enabled from here on. Returning false lets the EditText handle the touch
            // itself, placing the cursor and opening the keyboard.
            searchEdit.setFocusableInTouchMode(true);
            searchEdit.setFocusable(true);
            return false;
        }
    }

    class FabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Passes the live list, not a copy, so videos found after the click can still appear
            // in an open picker's backing list.
            showVideoChoices(foundVideos);
        }
    }

    /**
     * No videos shows a notice, one video goes straight to the download dialog, and two or more
     * open the picker.
     */
    private void showVideoChoices(final ArrayList<MediaLink> iQualities) {
        if (iQualities.size() <= 0) {
            showNoticeDialog();
        } else if (iQualities.size() == 1) {
            showDownloadDialog(iQualities.get(0));
        } else {
            showVideoPicker(iQualities);
        }
    }

    private void showDownloadDialog(MediaLink mediaLink) {
        final String finalUrl = mediaLink.getUrl();
        // The size field holds either a megabyte label or a quality label, so the message reads,
        // for example, "My Clip - 5.0 MB" or "My Clip - 720p".
        final String displayText = pageTitle + " - " + mediaLink.getSize();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.ask_download));
        builder.setMessage(displayText);
        builder.setPositiveButton(getResources().getString(R.string.download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDownload(finalUrl);
                dialog.dismiss();
            }
        });
        // The negative button is labelled Open and hands the URL to a video player instead of
        // downloading it.
        builder.setNegativeButton(getResources().getString(R.string.open), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                playVideo(finalUrl);
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    private void playVideo(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        startActivity(intent);
    }


    private void startDownload(String finalUrl) {
        if (Build.VERSION.SDK_INT >= 23) {
            String file_name = finalUrl.substring(finalUrl.lastIndexOf("/") + 1);
            enqueueDownload(finalUrl, file_name);
        }
        else {
            DownloadVideoTask downloadTask;
            ID_NOTIFICATION++;
            // The pre-API-23 path uses the page title and a fresh notification id. On the
            // thread-pool executor, several downloads can run at once.
            downloadTask = new DownloadVideoTask(BrowserActivity.this, ID_NOTIFICATION, pageTitle, finalUrl);
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            listAsync.add(new DownloadItem(downloadTask, ID_NOTIFICATION));
        }
    }

    /**
     * Queues the URL with DownloadManager, which saves it under AppUtility.folder_path with the
     * given name and shows its own progress notification.
     */
    private void enqueueDownload(String url, String fileName) {
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Log.e("path----------> ", url);
        Log.e("file_name------> ", fileName);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationUri(Uri.parse("file://" + AppUtility.folder_path + "/" + fileName));
        // The MIME type is worked out from the destination path, so it follows the file name's
        // extension.
        request.setMimeType(AppUtility.getMimeType("file://" + AppUtility.folder_path + "/" + fileName));
        // The notification stays up after the download finishes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDescription("Download " + fileName);
        request.setTitle("Download " + fileName);
        request.setDestinationUri(Uri.parse("file://" + AppUtility.folder_path + "/" + fileName));
        // DownloadManager scans the file into the media store once it is complete.
        request.allowScanningByMediaScanner();
        downloadManager.enqueue(request);
        // This scan request is sent right after enqueue, before the file exists, with MIME type
        // video/mp4 whatever the file really is.
        MediaScannerConnection.scanFile(this, new String[]  {AppUtility.folder_path + "/" + fileName},
                new String[] {"video/mp4"},
        new MediaScanListener());
            }
    /**
     * Receives the result of the scan request sent in enqueueDownload and only logs the path. The
     * connected callback does nothing.
     */
    class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {

        @Override
        public void onMediaScannerConnected() {
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            Log.d("Video path: ", path);
        }
    }

    private void showVideoPicker(final ArrayList<MediaLink> iQualities) {
        final List<String> list_option = new ArrayList<String>();
        // Rows are built in list order, so a clicked row's position is also the index of its
        // MediaLink in iQualities.
        for(int i = 0; i < iQualities.size(); i++) {
            list_option.add(pageTitle + " - " + iQualities.get(i).getSize());
        }
        ListView listViewOptions = new ListView(this);
        listViewOptions.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list_option));
        // Create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.pick_video));
        builder.setView(listViewOptions);
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The dialog is created before the item listener is set, so the listener can close the
        // picker it belongs to.
        final AlertDialog dialog = builder.create(); // Creating dialog

        listViewOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Opens the download dialog for the chosen video first, then closes the picker if
                // it is still showing.
                showDownloadDialog(iQualities.get(position));
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Shown when the download button is pressed and no video has been found on the current page.
     */
    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.notice));
        builder.setMessage(getResources().getString(R.string.tv_notice));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create(); // Creating a dialog
        alertDialog.show();
    }
    @Override
    public void onPostResume() {
        super.onPostResume();
        // onResumeHook is empty, so this override has no effect beyond the base call.
        onResumeHook();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 carries a bookmark URL and 2 a history URL. A missing extra is ignored.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The data is read only when the result is RESULT_OK, and it goes through the same
            // reachability check as typed input.
            String bookmarkUrl = intent.getStringExtra("resultUrlBookmarks");
            if (bookmarkUrl != null) {
                currentUrl = bookmarkUrl;
                openUrl(currentUrl);
            }
        }
        if (requestCode == 2 && resultCode == RESULT_OK) {
            String historyUrl = intent.getStringExtra("resultUrlHistory");
            if (historyUrl != null) {
                currentUrl = historyUrl;
                openUrl(currentUrl);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any item other than Up goes to the base class. Up closes the activity rather than moving
        // back in the WebView's history.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the lifecycle to the WebView, so it pauses page processing while the activity
        // is not in the foreground.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes what onPause paused, so pages carry on when the activity returns.
        webView.onResume();
    }

    @Override
    public void onBackPressed() {
        // goBack only starts the navigation, and the box changes later through the client
        // callbacks. The check below therefore sees the page being left. Backing away from
        // Google's home page with history behind it both goes back and closes the activity.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
            if (searchEdit.getText().toString().isEmpty() || searchEdit.getText().toString().equals(googleHomeUrl)
                    || searchEdit.getText().toString().equals("https://www.google.com/webhp")) {
                super.onBackPressed();
            }
        } else if (searchEdit.getText().toString().isEmpty() || searchEdit.getText().toString().equals(googleHomeUrl)
                || searchEdit.getText().toString().equals("https://www.google.com/webhp")) {
            super.onBackPressed();
        }
    }

    /**
     * Empty. onPostResume calls it after every resume.
     */
    private void onResumeHook() {
    }

}
