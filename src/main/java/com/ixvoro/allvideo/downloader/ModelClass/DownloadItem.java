/*
 * Pairs a download task with an integer id. Both are set in the constructor and either can be
 * replaced through its setter. The task is kept as given, not copied or started.
 */
package com.ixvoro.allvideo.downloader.ModelClass;

import com.ixvoro.allvideo.downloader.Utility.DownloadVideoTask;

public class DownloadItem {
    private DownloadVideoTask async;
    private int id;

    public DownloadItem(DownloadVideoTask async, int id) {
        this.async = async;
        this.id = id;


    }

    public DownloadVideoTask getAsync() {
        return async;
    }

    public void setAsync(DownloadVideoTask async) {
        this.async = async;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
