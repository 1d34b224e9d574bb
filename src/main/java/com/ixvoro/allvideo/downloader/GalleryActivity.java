/*
 * Shows the files saved in AppUtility.folder_path as a two-column grid, newest first, with a
 * banner ad or its fallback layout. onCreate binds views, starts the ads and, when
 * AppUtility.checkPermission allows it, runs LoadVideosTask, which shows a progress dialog, scans
 * the folder and hands the list to VideoAdapter. loadVideos fills the files field that showVideos
 * then reads to choose between the grid and the empty text, so the scan must run before that
 * check. Without the permission only a toast appears and the grid gets no adapter.
 */
package com.ixvoro.allvideo.downloader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoro.allvideo.downloader.ModelClass.MediaItem;
import com.ixvoro.allvideo.downloader.Utility.AppUtility;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class GalleryActivity extends AppCompatActivity {

    CoordinatorLayout coordinatorLayout;
    RecyclerView.LayoutManager layoutManager;
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    TextView emptyText;
    /**
     * Set by every loadVideos call; it is null when the folder cannot be listed, and showVideos
     * treats that like an empty folder.
     */
    File[] files;
    /**
     * Online, loadAds makes one of these visible and hides the other: fbAdLayout hosts the
     * Facebook banner, and adFallbackLayout replaces it for other ad types or after a load error.
     */
    LinearLayout fbAdLayout, adFallbackLayout;
    /**
     * Created only on the Facebook path of loadAds and destroyed in onDestroy.
     */
    AdView adView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_gallery);
        this.bindViews();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.gallery));
        }

        loadAds();
        if (AppUtility.checkPermission(GalleryActivity.this)) {
            new LoadVideosTask(GalleryActivity.this).execute();
        } else {
            Toast.makeText(getApplicationContext(), "Please all read file permission", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offline, shows an indefinite red snackbar whose RETRY action runs loadAds again, so ads load
     * after the network returns. Online, an ad_type of "fb_banner" or "fb" selects a 50dp Facebook
     * banner and any other value or null selects the fallback layout; AppUtility.viewADS runs in
     * both cases.
     */
    void loadAds() {
        if (!AppUtility.isNetworkConnected(GalleryActivity.this)) {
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
            if (AppUtility.ad_type != null && !AppUtility.ad_type.isEmpty() && (AppUtility.ad_type.equals("fb_banner") || AppUtility.ad_type.equals("fb"))) {
                fbAdLayout.setVisibility(View.VISIBLE);
                adFallbackLayout.setVisibility(View.GONE);
                if (AppUtility.fb_banner != null && !AppUtility.fb_banner.isEmpty()) {
                    // A placement id in AppUtility.fb_banner wins; the string resource is used
                    // when it is null or empty.
                    adView = new AdView(this, AppUtility.fb_banner, AdSize.BANNER_HEIGHT_50);
                } else {
                    adView = new AdView(this, getResources().getString(R.string.fb_banner_ads), AdSize.BANNER_HEIGHT_50);
                }

                fbAdLayout.addView(adView);
                // Only a load error changes the layout, swapping the banner for the fallback; the
                // other callbacks do nothing.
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
            AppUtility.viewADS(this);
        }
    }

    @Override
    public void onDestroy() {
        // The banner keeps its resources until it is destroyed.
        if (adView != null) adView.destroy();
        super.onDestroy();
    }


    private void bindViews() {
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        recyclerView = findViewById(R.id.my_recycler_view);
        emptyText = findViewById(R.id.txt_data_not_found);
        fbAdLayout = findViewById(R.id.lyt_ad_view_1);
        adFallbackLayout = findViewById(R.id.lyt_ad_view_2);
    }

    // list the saved files, newest first; null if the folder can't be read
    private ArrayList<MediaItem> loadVideos() {

        ArrayList<MediaItem> videosList = new ArrayList<>();
        File file = new File(AppUtility.folder_path);
        files = file.listFiles();

        if (files != null) {
            Arrays.sort(files, new GalleryActivity.FileDateComparator());

            int fileSize = files.length;

            for (int position = 0; position < fileSize; position++) {
                File videoFile = files[position];
                MediaItem videoItem = new MediaItem();
                // Numbering follows the sorted order and starts at 1, so the most recently
                // modified file, at index 0, becomes "Saved Stories: 1".
                videoItem.setName("Saved Stories: " + String.valueOf(position + 1));
                videoItem.setFilename(videoFile.getName());
                videoItem.setUri(Uri.fromFile(videoFile));
                // This absolute path is what DeleteConfirmListener deletes and what VideoAdapter
                // passes to the player.
                videoItem.setPath(files[position].getAbsolutePath());
                // Only names ending in .mp4 get a duration from AppUtility.getTimeDuration; other
                // files keep a null duration, which makes VideoAdapter hide the time footer.
                if (videoFile.getName().endsWith(".mp4")) {
                    videoItem.setDuration(AppUtility.getTimeDuration(this, videoFile.getAbsolutePath()));
                } else {
                    videoItem.setDuration(null);
                }
                videosList.add(videoItem);

            }
            return videosList;
        } else {
            return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action bar's up arrow closes the gallery instead of navigating to a parent screen.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    // sorts files by last modified date, newest first
    class FileDateComparator implements Comparator {

        /**
         * Returns -1 when the first file is newer, so a file modified at 2000 ms sorts ahead of
         * one at 1000 ms; equal times return 0, and the stable Arrays.sort keeps those files in
         * the order listFiles gave.
         */
        public int compare(Object file, Object file1) {
            if (((File) file).lastModified() > ((File) file1).lastModified()) {
                return -1;
            } else if (((File) file).lastModified() < ((File) file1).lastModified()) {
                return +1;
            } else {
                return 0;
            }
        }
    }


    // asyntask to load video
    class LoadVideosTask extends AsyncTask<Void, Void, ArrayList<MediaItem>> {


        private Activity activity;
        private ProgressDialog progressDialog;

        public LoadVideosTask(Activity activity) {
            this.activity = activity;
        }

        /**
         * Runs on the UI thread before the scan, so the dialog is visible while doInBackground
         * lists the folder.
         */
        protected void onPreExecute() {
            this.progressDialog = new ProgressDialog(activity);
            this.progressDialog.setMessage("Please Wait...");
            this.progressDialog.show();
        }


        @Override
        protected ArrayList<MediaItem> doInBackground(Void... voids) {

            // Runs off the UI thread and returns the loadVideos list, or null when the folder
            // cannot be listed.
            return fetchVideos();
        }

        protected ArrayList<MediaItem> fetchVideos(Void... voids) {
            return loadVideos();
        }

        @Override
        protected void onPostExecute(ArrayList<MediaItem> videos) {
            showVideos(videos);
        }

        /**
         * Builds a new two-column GridLayoutManager and VideoAdapter on each call, then picks the
         * grid or the empty text from the files array.
         */
        protected void showVideos(ArrayList<MediaItem> videos) {

            layoutManager = new GridLayoutManager(GalleryActivity.this, 2);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new VideoAdapter(GalleryActivity.this, loadVideos());
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();


            // A null or zero-length files array shows the empty text in place of the grid.
            if (files != null && files.length > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }

            // The reference is cleared after dismissal so a later call does not dismiss the dialog
            // again.
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        }
    }
}
