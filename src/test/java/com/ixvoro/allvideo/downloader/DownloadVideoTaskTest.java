package com.ixvoro.allvideo.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import com.ixvoro.allvideo.downloader.Utility.AppUtility;
import com.ixvoro.allvideo.downloader.Utility.DownloadVideoTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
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
        AppUtility.folder_path = folder.getRoot() + "/videos";
    }

    @After
    public void tearDown() {
        web.close();
    }

    /** Runs the task to its end and returns the text of its last notification. */
    private String download(String url, int id) throws Exception {
        DownloadVideoTask task = new DownloadVideoTask(context, id, "My clip", url);
        task.execute();
        Support.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void copiesTheServedVideoIntoANewFileAndNotifiesSuccess() throws Exception {
        byte[] video = new byte[1_000_000];
        new Random(7).nextBytes(video);
        web.serve("/clip.mp4", "video/mp4", video);
        assertEquals("Download complete", download(web.url("/clip.mp4"), 201));
        File file = new File(AppUtility.folder_path, "My clip.mp4");
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadNotifiesAndDeletesThePartialFile() throws Exception {
        assertEquals("Download failed", download(web.url("/missing.mp4"), 202));
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(AppUtility.folder_path).list().length);
    }
}
