/*
 * Receives the media scanner's callbacks after a deleted file's path is rescanned; it only logs
 * each completed path, and the connect callback does nothing.
 */
package com.ixvoro.allvideo.downloader;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

class MediaScanCallback implements MediaScannerConnection.MediaScannerConnectionClient {
    final DeleteClickListener listener;

    MediaScanCallback(DeleteClickListener deleteClickListener) {
        this.listener = deleteClickListener;
    }

    public void onMediaScannerConnected() {
    }

    public void onScanCompleted(String path, Uri uri) {
        Log.d("Video path: ", path);
    }
}
