/*
 * Runs DownloadVideoTask against local HTTP servers under Robolectric. The tests check the file it
 * writes, the final notification text and the toast, and the cancel path through the
 * notification's tap intent. Each test points AppUtility.folder_path at a fresh temporary folder,
 * so files never carry over between tests.
 */
package com.ixvoro.allvideo.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.ixvoro.allvideo.downloader.Utility.AppUtility;
import com.ixvoro.allvideo.downloader.ModelClass.DownloadItem;
import com.ixvoro.allvideo.downloader.Utility.DownloadVideoTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadVideoTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private Support.WebServer web;

    @Before
    public void setUp() throws Exception {
        web = new Support.WebServer();
        // The folder is not created here; VideoFileManager makes it when the first file is
        // created.
        AppUtility.folder_path = folder.getRoot() + "/videos";
    }

    @After
    public void tearDown() {
        web.close();
    }

    /** Runs the task to its end and returns the text of its last notification. */
    private String download(String url, int id) throws Exception {
        // The id is also the notification id, and the title "My clip" becomes the file name "My
        // clip.mp4".
        DownloadVideoTask task = new DownloadVideoTask(context, id, "My clip", url);
        task.execute();
        // FINISHED covers both success and failure, so one wait serves every test.
        Support.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void copiesTheServedVideoIntoANewFileAndNotifiesSuccess() throws Exception {
        byte[] video = new byte[1_000_000];
        // A fixed seed makes the million bytes repeatable, and random content means a truncated or
        // reordered copy fails the byte comparison.
        new Random(7).nextBytes(video);
        web.serve("/clip.mp4", "video/mp4", video);
        assertEquals("Download complete", download(web.url("/clip.mp4"), 201));
        // The folder starts empty, so the name gets no "_1" suffix.
        File file = new File(AppUtility.folder_path, "My clip.mp4");
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadNotifiesAndDeletesThePartialFile() throws Exception {
        // "/missing.mp4" is never served, so the transfer fails.
        assertEquals("Download failed", download(web.url("/missing.mp4"), 202));
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        // The folder exists because the file was created before the transfer began; an empty
        // listing shows the partial file was deleted.
        assertEquals(0, new File(AppUtility.folder_path).list().length);
    }

    @Test
    public void tappingARunningDownloadsNotificationCancelsItDeletesTheFileAndTheNotification() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/slow.mp4", exchange -> {
            // 1000 chunks of 50,000 bytes with 20 ms pauses send the declared 50,000,000 bytes
            // over about 20 seconds, long enough to cancel mid-transfer.
            exchange.sendResponseHeaders(200, 50_000_000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(new byte[50_000]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception stopped) {
                // the app closed the connection
            }
        });
        slow.start();
        try {
            int id = 203;
            DownloadVideoTask task = new DownloadVideoTask(context, id, "Slow clip", "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp4");
            // The thread pool executor runs the task at once instead of queuing it on the serial
            // executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Registered under the same id, since CancelDownloadActivity finds tasks in listAsync
            // by id.
            BrowserActivity.listAsync.add(new DownloadItem(task, id));
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A text ending in "%" is a progress notification, so the transfer is under way and
            // its file exists.
            Support.waitFor(() -> {
                Notification progress = shadowOf(manager).getNotification(id);
                return progress != null && progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("%");
            });

            Intent tap = shadowOf(shadowOf(manager).getNotification(id).contentIntent).getSavedIntent();
            // The handler is found through the package manager rather than named, so the manifest
            // entry for the tap intent is checked too.
            String handler = context.getPackageManager().queryIntentActivities(tap, PackageManager.MATCH_DEFAULT_ONLY).get(0).activityInfo.name;
            // create() alone runs onCreate, which does the whole cancel path and finishes.
            Activity activity = Robolectric.buildActivity(Class.forName(handler).asSubclass(Activity.class), tap).create().get();
            assertTrue(activity.isFinishing());
            Support.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
            assertTrue(task.isCancelled());
            assertFalse(new File(tap.getStringExtra("pathVideo")).exists());
            assertNull(shadowOf(manager).getNotification(id));
            // The shared static list must be emptied so later tests do not see this entry.
            assertTrue(BrowserActivity.listAsync.isEmpty());
        } finally {
            slow.stop(0);
        }
    }
}
