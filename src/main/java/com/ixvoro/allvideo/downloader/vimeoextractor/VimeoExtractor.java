/*
 * Turns a Vimeo page URL into its numeric id, downloads that video's JSON player config over
 * HttpURLConnection on a new thread, parses it into a VimeoVideo and posts the result to the main
 * looper through VimeoCallback. Every call starts its own thread and nothing is cached; playerUrl
 * is read only when the thread runs, so changing it affects fetches that have not yet connected.
 */
package com.ixvoro.allvideo.downloader.vimeoextractor;

import android.os.Handler;
import android.os.Looper;

import com.ixvoro.allvideo.downloader.Utility.AppUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Finds the streams of a Vimeo video by reading its player config.
 */
public class VimeoExtractor {
    /**
     * Host of the player config, read as playerUrl + "/video/ID/config"; a setting, so that a
     * run can point it at another server.
     */
    public static String playerUrl = "https://player.vimeo.com";
    /**
     * Lazily created under the synchronized getInstance; it holds no fields of its own.
     */
    private static VimeoExtractor instance;

    public static synchronized VimeoExtractor getInstance() {
        if (instance == null) {
            instance = new VimeoExtractor();
        }
        return instance;
    }

    /**
     * Fetches the config of the video that videoURL names on a thread of its own, sending
     * referrer when one is given, and answers callback on the main thread.
     */
    public void fetchVideoWithURL(final String videoURL, final String referrer, final VimeoCallback callback) {
        final String id = AppUtility.getRegexBack(videoURL, "vimeo\\.com/(?:[^?#]*/)?(\\d+)");
        // Bound to the main looper whatever thread calls this method, so both callbacks always run
        // on the main thread.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                try {
                    if (id.isEmpty()) {
                        throw new IllegalArgumentException("No Vimeo video id in " + videoURL);
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(playerUrl + "/video/" + id + "/config").openConnection();
                    if (referrer != null) {
                        connection.setRequestProperty("Referer", referrer);
                    }
                    // Any status other than 200, such as a 404 for an unknown id, ends in
                    // onFailure.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("Vimeo config answered " + connection.getResponseCode());
                    }
                    try (InputStream in = connection.getInputStream()) {
                        // The "\A" delimiter makes the whole body one token. An empty body throws
                        // NoSuchElementException, and bad JSON throws JSONException from
                        // VimeoVideo; both reach onFailure.
                        final VimeoVideo video = new VimeoVideo(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(video);
                            }
                        });
                    }
                } catch (final Exception e) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }.start();
    }
}
