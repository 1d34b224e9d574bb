/*
 * Opens a cancelable Yes/No dialog when a video's delete icon is tapped. Yes hands this listener
 * to DeleteConfirmListener, which reads the adapter and position from it, and No only closes the
 * dialog.
 */
package com.ixvoro.allvideo.downloader;

import android.app.AlertDialog;
import android.view.View;

class DeleteClickListener implements View.OnClickListener {
    final VideoAdapter adapter;
    /**
     * Row index captured when the row was bound; it is used both to find the file and to remove
     * its entry.
     */
    final int position;

    DeleteClickListener(VideoAdapter adapter, int i) {
        this.adapter = adapter;
        this.position = i;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(adapter.activity);
        alertDialog.setCancelable(true);
        alertDialog.setMessage("Are you sure you want to delete this File?");
        alertDialog.setInverseBackgroundForced(true);
        alertDialog.setPositiveButton("Yes", new DeleteConfirmListener(this));

        alertDialog.setNegativeButton("No", new DeleteCancelListener(this));
        AlertDialog alert = alertDialog.create();
        alert.show();
    }
}
