/*
 * Mutable holder for one media entry: a file name, a display name, a path, a duration and a
 * content Uri. The duration is kept as text, not as a number.
 */
package com.ixvoro.allvideo.downloader.ModelClass;

import android.net.Uri;

public class MediaItem {
    /**
     * The string fields start empty rather than null, so their getters return text even before a
     * setter runs. Only uri has no initial value and stays null until setUri is called.
     */
    private String filename = "";
    private Uri uri;
    private String name = "";
    private String path = "";
    private String duration = "";
    public String getName() {
        return name;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
