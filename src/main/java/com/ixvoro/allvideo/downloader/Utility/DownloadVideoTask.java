/*
 * Downloads one URL into a new .mp4 file on a background thread and shows its progress in a system
 * notification. onPreExecute creates the target file through VideoFileManager and prepares the
 * notification builder, and on O and later it also posts a first notice. doInBackground copies the
 * HTTP body into the file and refreshes the notification every sixth read. onPostExecute or
 * onCancelled then reports the outcome, and on failure or cancel it deletes the file. The file
 * path, the notification manager and the builders are fields shared by these steps, so
 * onPreExecute must run first, which AsyncTask.execute ensures.
 */
package com.ixvoro.allvideo.downloader.Utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.ixvoro.allvideo.downloader.GalleryActivity;
import com.ixvoro.allvideo.downloader.R;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadVideoTask extends AsyncTask<Void, Void, String> {
    /**
     * Stays empty when the file can't be created, and doInBackground treats that as a reason to
     * return null.
     */
    private String filePath = "";
    private NotificationChannel channel;
    private String fileName;
    private String url;
    private Context context;
    /**
     * This id is used three ways: as the notification id, as the request code of the cancel
     * PendingIntent, and as the channel id on O and later.
     */
    private int notificationId;
    private NotificationManager notificationManager;
    /**
     * Only the builder that matches the running SDK is built: builder on O and later,
     * compatBuilder below O. The other one stays null.
     */
    private NotificationCompat.Builder compatBuilder;
    private NotificationCompat.Builder builder;

    /**
     * Only stores the arguments. No file, channel or notification exists until onPreExecute runs.
     */
    public DownloadVideoTask(Context context, int notificationId, String fileName, String url) {
        this.context = context;
        this.notificationId = notificationId;
        this.fileName = fileName;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // If file creation fails, filePath stays empty and the task still runs. doInBackground
        // then returns null, so onPostExecute shows the failure notice.
        try {
            filePath = VideoFileManager.getInstance(context).createVideoFileWithName(fileName, ".mp4").getPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Carries the notification id and the file path under the action CANCEL_ACTION. Tapping
        // the progress notification delivers it through PendingIntent.getActivity.
        Intent intentCancel = new Intent();
        intentCancel.putExtra("id", notificationId);
        intentCancel.putExtra("pathVideo", filePath);
        intentCancel.setAction("CANCEL_ACTION");
        // Each download has its own request code, so its PendingIntent stays separate.
        // FLAG_UPDATE_CURRENT replaces the extras of a matching one.
        PendingIntent cancelPendingIntent = PendingIntent.getActivity(context, notificationId, intentCancel, PendingIntent.FLAG_UPDATE_CURRENT);

        // NotificationChannel exists only from O. This branch therefore creates a channel and
        // posts a first notification. The older branch only prepares compatBuilder and posts
        // nothing until the first progress update.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Each download gets its own channel. Its id is the notification id and its
            // user-visible name is the file name.
            String channelID = String.valueOf(notificationId);
            channel = new NotificationChannel(channelID,
                    fileName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(context.getString(R.string.download));
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
            String CHANNEL_ID = "id_download";
            // The "id_download" passed to the constructor is overwritten by setChannelId below, so
            // the notification lands in the per-download channel made above.
            builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setChannelId(channelID)
                    .setSound(null)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(fileName)
                    .setContentText(context.getString(R.string.download))
                    .setContentIntent(cancelPendingIntent)
                    .setAutoCancel(true)
                    .setColor(context.getResources().getColor(R.color.colorPrimary))
                    .setPriority(Notification.PRIORITY_MAX)
                    .setWhen(System.currentTimeMillis())
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(fileName));
            notificationManager.notify(notificationId, builder.build());
        } else {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            compatBuilder = new NotificationCompat.Builder(context);
            compatBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(fileName)
                    .setSound(null)
                    .setContentText(context.getString(R.string.download))
                    .setContentIntent(cancelPendingIntent)
                    .setAutoCancel(true);

        }

    }

    @Override
    protected String doInBackground(Void... voids) {
        // No file could be made in onPreExecute, so there is nowhere to copy to.
        if (filePath.isEmpty()) {
            return null;
        }
        HttpURLConnection httpConn = null;
        OutputStream outputStream = null;
        try {
            httpConn = (HttpURLConnection) new URL(url).openConnection();
            httpConn.connect();
            // Returns -1 when the server sends no length. The percent step further down shows 0 in
            // that case.
            int lengthOfFile = httpConn.getContentLength();
            InputStream inputStream = new BufferedInputStream(httpConn.getInputStream());
            outputStream = new FileOutputStream(filePath);
            // Each read returns up to this many bytes, and it may return fewer, so only len1 bytes
            // are counted and written.
            byte[] buffer = new byte[80192];
            long total = 0;
            int count = 0;
            int len1;
            while ((len1 = inputStream.read(buffer)) != -1) {
                total += len1;
                count++;
                // update the notification progress only every few chunks
                if (count > 5) {
                    // This runs on every sixth read. Because total is a long, total * 100 stays in
                    // range for large files. For example, 3,000,000 of 12,000,000 bytes gives 25.
                    // An unknown length (-1) shows 0.
                    final int percent = lengthOfFile > 0 ? (int) (total * 100 / lengthOfFile) : 0;
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder.setProgress(100, percent, false);
                        builder.setContentText(context.getString(R.string.download) + " " + percent + "%");
                        notificationManager.notify(notificationId, builder.build());
                    } else {
                        compatBuilder.setProgress(100, percent, false);
                        compatBuilder.setContentText(context.getString(R.string.download) + " " + percent + "%");
                        notificationManager.notify(notificationId, compatBuilder.build());
                    }
                    count = 0;
                }
                // The chunk is written after any progress update, so a posted percent can include
                // bytes not yet on disk.
                outputStream.write(buffer, 0, len1);
                // Cancellation is checked after each write. Breaking out still reaches the return
                // of "OK", but for a cancelled task AsyncTask calls onCancelled instead of
                // onPostExecute.
                if (isCancelled()) {
                    break;
                }
            }

            // Closing here and again in finally is harmless, because closing an already closed
            // FileOutputStream has no effect.
            outputStream.flush();
            outputStream.close();
            inputStream.close();

            // onPostExecute treats any non-null result as success.
            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Releases the connection and the file also when the copy stopped on an exception.
            if (httpConn != null) {
                httpConn.disconnect();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The copy loop may post one more progress update after cancel(), so the notification and the
     * partial file are removed once the task has stopped.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        // onPreExecute sets notificationManager on both SDK branches, so it is non-null here.
        notificationManager.cancel(notificationId);
        VideoFileManager.deleteFile(filePath);
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread after doInBackground returns, but only if the task was not
        // cancelled.
        super.onPostExecute(result);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel and builder are rebuilt from scratch, so the progress bar and percent
            // text set during the copy are dropped. createNotificationChannel with an existing id
            // updates that channel instead of adding another.
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelID = String.valueOf(notificationId);
            channel = new NotificationChannel(channelID,
                    fileName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(context.getString(R.string.download));
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
            String CHANNEL_ID = "id_download";
            // Unlike the progress notification, tapping this final one opens GalleryActivity and
            // does not send the cancel intent.
            builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setChannelId(channelID)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(fileName)
                    .setContentText(context.getString(R.string.download))
                    .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, GalleryActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
                    .setSound(null)
                    .setAutoCancel(true)
                    .setColor(context.getResources().getColor(R.color.colorPrimary))
                    .setPriority(Notification.PRIORITY_MAX)
                    .setWhen(System.currentTimeMillis())
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(fileName));
            // Posts the plain notice first, and the branch below replaces it under the same
            // notification id.
            notificationManager.notify(notificationId, builder.build());
            if (result != null) {
                builder.setContentText(context.getString(R.string.download_success));
                // Max and progress of zero with indeterminate false remove the progress bar from
                // the notification.
                builder.setProgress(0, 0, false);
                notificationManager.notify(notificationId, builder.build());
                Toast.makeText(context, filePath, Toast.LENGTH_SHORT).show();
                // The media scanner indexes the finished file so that media queries can list it.
                // The toast above shows the file's path.
                MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
            } else {
                builder.setContentText(context.getString(R.string.download_failure));
                builder.setProgress(0, 0, false);
                notificationManager.notify(notificationId, builder.build());
                Toast.makeText(context, context.getString(R.string.download_failure), Toast.LENGTH_SHORT).show();
                // Removes the file made in onPreExecute, because after a failure it holds only
                // part of the download or nothing at all.
                VideoFileManager.deleteFile(filePath);

            }
        } else {
            // Below O no channel is involved, and a fresh compatBuilder replaces the one used for
            // progress.
            compatBuilder = new NotificationCompat.Builder(context);
            compatBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(fileName)
                    .setSound(null)
                    .setContentText(context.getString(R.string.download))
                    .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, GalleryActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true);

            if (result != null) {
                compatBuilder.setContentText(context.getString(R.string.download_success));
                compatBuilder.setProgress(0, 0, false);
                notificationManager.notify(notificationId, compatBuilder.build());
                Toast.makeText(context, filePath, Toast.LENGTH_SHORT).show();
                MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
            } else {
                compatBuilder.setContentText(context.getString(R.string.download_failure));
                compatBuilder.setProgress(0, 0, false);
                notificationManager.notify(notificationId, compatBuilder.build());
                Toast.makeText(context, context.getString(R.string.download_failure), Toast.LENGTH_SHORT).show();
                VideoFileManager.deleteFile(filePath);
            }
        }
    }

}
