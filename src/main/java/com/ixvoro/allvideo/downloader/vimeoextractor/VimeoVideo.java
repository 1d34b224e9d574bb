/*
 * The package-private constructor parses the config once, so only code in this package, such as
 * VimeoExtractor, builds instances; callers then read the quality-to-URL map.
 */
package com.ixvoro.allvideo.downloader.vimeoextractor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A Vimeo video as its player config describes it.
 */
public class VimeoVideo {
    /**
     * A HashMap keeps no order, so any sorting by quality is up to the caller. A repeated quality
     * keeps the last URL.
     */
    private final Map<String, String> streams = new HashMap<>();

    /**
     * Reads the progressive files of the config: each quality ("720p") with its URL.
     */
    VimeoVideo(String config) throws JSONException {
        // A missing "request", "files" or "progressive" key throws JSONException, so no partly
        // filled object is ever returned.
        JSONArray progressive = new JSONObject(config).getJSONObject("request")
                .getJSONObject("files").getJSONArray("progressive");
        for (int i = 0; i < progressive.length(); i++) {
            JSONObject file = progressive.getJSONObject(i);
            streams.put(file.getString("quality"), file.getString("url"));
        }
    }

    /**
     * The stream URLs keyed by quality, such as "1080p" or "360p".
     */
    public Map<String, String> getStreams() {
        // Returns the field itself, so changes a caller makes to the map show up here too.
        return streams;
    }
}
