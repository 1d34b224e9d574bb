/*
 * Deletes the chosen video file once the user confirms, then drops its entry from the adapter's
 * list, refreshes the grid, shows a toast and asks the media scanner to rescan the path. It
 * reaches the adapter, its activity and the row index through the DeleteClickListener that opened
 * the dialog.
 */
package com.ixvoro.allvideo.downloader;

import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.widget.Toast;

import java.io.File;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteClickListener listener;

    DeleteConfirmListener(DeleteClickListener deleteClickListener) {
        this.listener = deleteClickListener;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        // The path is looked up by the index saved at bind time; if no file exists at that path,
        // the code goes straight to dismissing the dialog.
        File file = new File(listener.adapter.videos.get(listener.position).getPath());
        try {
            if (file.exists()) {
                boolean delete = file.delete();
                // The entry is removed, the toast shown and the media store rescanned only after a
                // successful delete; a file that could not be deleted stays listed.
                if (delete) {
                    listener.adapter.videos.remove(listener.position);
                    listener.adapter.notifyItemRemoved(listener.position);
                    listener.adapter.notifyItemRangeChanged(listener.position, listener.adapter.videos.size());
                    listener.adapter.notifyDataSetChanged();
                    Toast.makeText(listener.adapter.activity, "File was Deleted", Toast.LENGTH_SHORT).show();
                    MediaScannerConnection.scanFile(listener.adapter.activity, new String[]{file.getPath(), file.getPath()}, new String[]{"image/jpg", "video/mp4"}, new MediaScanCallback(listener));
                }
            }
            dialogInterface.dismiss();
        } catch (Exception e) {
            // Any exception is logged and the dialog is still dismissed, so it does not stay open.
            e.printStackTrace();
            dialogInterface.dismiss();
        }
    }
}
