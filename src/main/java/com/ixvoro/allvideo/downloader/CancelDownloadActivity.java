/*
 * Stops a running download when its notification is tapped. Two intent extras drive all of it:
 * "id" picks both the entries to stop in the shared static BrowserActivity.listAsync and the
 * notification to clear, and "pathVideo" names the file to delete.
 */
package com.ixvoro.allvideo.downloader;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.ixvoro.allvideo.downloader.ModelClass.DownloadItem;
import com.ixvoro.allvideo.downloader.Utility.VideoFileManager;

import java.util.Iterator;

/**
 * Handles the CANCEL_ACTION that a running download's notification sends. Cancels the task kept
 * under the notification id in BrowserActivity.listAsync, deletes its partial file and removes
 * the notification. It shows no screen and finishes at once.
 */
public class CancelDownloadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int id = getIntent().getIntExtra("id", 0);
        // The iterator's remove avoids a ConcurrentModificationException. The loop goes on after a
        // match, so every entry with this id is cancelled, not only the first. A missing id extra
        // reads as 0.
        Iterator<DownloadItem> iterator = BrowserActivity.listAsync.iterator();
        while (iterator.hasNext()) {
            DownloadItem item = iterator.next();
            if (item.getId() == id) {
                item.getAsync().cancel(true);
                iterator.remove();
            }
        }
        // Runs straight after cancel(true) without waiting for the task to stop. A missing
        // pathVideo extra makes new File(null) throw.
        VideoFileManager.deleteFile(getIntent().getStringExtra("pathVideo"));
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        finish();
    }
}
