/*
 * Pairs a media URL with its size. Both are kept as strings, set together in the constructor, and
 * each can be replaced afterwards.
 */
package com.ixvoro.allvideo.downloader.ModelClass;

public class MediaLink {
    private String url;
    private String size;

    public MediaLink(String url, String size) {
        this.url = url;
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
