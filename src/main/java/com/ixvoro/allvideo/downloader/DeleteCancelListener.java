/*
 * Handles the No button of the delete confirmation dialog by only dismissing it, so the file and
 * the listed entry stay as they were.
 */
package com.ixvoro.allvideo.downloader;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnClickListener {
    final DeleteClickListener listener;

    DeleteCancelListener(DeleteClickListener deleteClickListener) {
        this.listener = deleteClickListener;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
