/*
 * Checks GalleryActivity's grid of saved videos under Robolectric. Files are created in a
 * temporary folder that AppUtility.folder_path points at, each with a duration registered in
 * ShadowMediaMetadataRetriever. The activity is opened, and its RecyclerView is measured and laid
 * out by hand so cells exist, which are then tapped to play or delete. The tests read state
 * through the activity's adapter field and the VideoAdapter's videos list.
 */
package com.ixvoro.allvideo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixvoro.allvideo.downloader.ModelClass.MediaItem;
import com.ixvoro.allvideo.downloader.Utility.AppUtility;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File videos;

    @Before
    public void setUp() throws Exception {
        // The folder is not created here, so a test can open the gallery with no folder at all.
        videos = new File(folder.getRoot(), "videos");
        AppUtility.folder_path = videos.getPath();
        Support.grantStorage();
    }

    /** Saves files named in order oldest first; an .mp4 gets a duration in ms from its pair. */
    private void save(String... namesAndDurations) throws Exception {
        videos.mkdirs();
        for (int i = 0; i < namesAndDurations.length; i += 2) {
            File file = new File(videos, namesAndDurations[i]);
            file.createNewFile();
            // i steps by 2, so files are 120 seconds apart: a.mp4 at the base time, b at +120 s, c
            // at +240 s, which makes c the newest.
            file.setLastModified(1_600_000_000_000L + i * 60_000L);
            // Registered under the same data source the app builds with Uri.fromFile, so
            // getTimeDuration finds the value.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, namesAndDurations[i + 1]);
        }
    }

    private GalleryActivity open() throws Exception {
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // The adapter is set asynchronously; null means the list is not ready yet.
        Support.waitFor(() -> activity.adapter != null);
        RecyclerView grid = activity.findViewById(R.id.my_recycler_view);
        // Laid out by hand at 1080×1920 so view holders are bound; otherwise
        // findViewHolderForAdapterPosition returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return activity;
    }

    private List<MediaItem> items(GalleryActivity activity) {
        return ((VideoAdapter) activity.adapter).videos;
    }

    private View cell(GalleryActivity activity, int position, int id) {
        RecyclerView grid = activity.findViewById(R.id.my_recycler_view);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void listsSavedFilesNewestFirstInTwoColumnsWithMp4Durations() throws Exception {
        // c (65000 ms) shows "01:05" and a (3725000 ms) shows "1:02:05". b.3gp gets no duration
        // and its footer is hidden. Names are numbered "Saved Stories: n" in display order.
        save("a.mp4", "3725000", "b.3gp", "1000", "c.mp4", "65000");
        GalleryActivity activity = open();
        assertEquals(2, ((GridLayoutManager) ((RecyclerView) activity.findViewById(R.id.my_recycler_view)).getLayoutManager()).getSpanCount());
        List<MediaItem> items = items(activity);
        String[][] expected = {{"c.mp4", "Saved Stories: 1", "01:05"}, {"b.3gp", "Saved Stories: 2", null}, {"a.mp4", "Saved Stories: 3", "1:02:05"}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], items.get(i).getFilename());
            assertEquals(expected[i][1], items.get(i).getName());
            assertEquals(expected[i][2], items.get(i).getDuration());
        }
        assertEquals("01:05", ((TextView) cell(activity, 0, R.id.txt_time)).getText().toString());
        assertEquals(View.GONE, cell(activity, 1, R.id.frm_footer).getVisibility());
        // Neighbouring cells must take different colours from the cycling cell_colors list.
        assertNotEquals(((ColorDrawable) cell(activity, 0, R.id.img_video_thumb).getBackground()).getColor(),
                ((ColorDrawable) cell(activity, 1, R.id.img_video_thumb).getBackground()).getColor());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_data_not_found).getVisibility());
    }

    @Test
    public void noFolderOrNoFilesShowsDataNotFound() throws Exception {
        // First run with no folder, then with an empty folder; both show the not-found text.
        assertEquals(View.VISIBLE, open().findViewById(R.id.txt_data_not_found).getVisibility());
        videos.mkdirs();
        GalleryActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_data_not_found).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.my_recycler_view).getVisibility());
    }

    @Test
    public void withoutPermissionOnlyAToastShows() {
        // Without read permission the activity only shows a toast and never sets its adapter.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        assertEquals("Please all read file permission", ShadowToast.getTextOfLatestToast());
        assertNull(activity.adapter);
    }

    /** Taps the cell and returns the path the player is asked to play. */
    private String play(GalleryActivity activity, int position) {
        cell(activity, position, R.id.img_video_thumb).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<String> paths = intent.getStringArrayListExtra("video_path");
        // The player gets every path plus the tapped index, passed as a String.
        return paths.get(Integer.parseInt(intent.getStringExtra("position")));
    }

    private void answerDelete(GalleryActivity activity, int position, int button) {
        cell(activity, position, R.id.img_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete this File?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Idling runs the deletion work the button posted before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingACellPlaysItsFileAndNoLeavesItAsItIs() throws Exception {
        save("a.mp4", "1000", "b.mp4", "1000");
        GalleryActivity activity = open();
        // Position 0 is the newest file, b.mp4.
        assertEquals(new File(videos, "b.mp4").getPath(), play(activity, 0));
        assertEquals(new File(videos, "a.mp4").getPath(), play(activity, 1));

        // Answering no keeps both the file and the list entry.
        answerDelete(activity, 0, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(videos, "b.mp4").exists());
        assertEquals(2, items(activity).size());
    }

    @Test
    public void yesDeletesFileAndCellAndRemainingCellsStillPlayTheirOwnFile() throws Exception {
        save("a.mp4", "1000", "b.mp4", "1000", "c.mp4", "1000");
        GalleryActivity activity = open();
        // Position 0 here is c.mp4, the newest of the three files.
        answerDelete(activity, 0, AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(videos, "c.mp4").exists());
        assertEquals("File was Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(2, items(activity).size());

        RecyclerView grid = activity.findViewById(R.id.my_recycler_view);
        // Laying out again rebinds the cells to their new positions; a click handler holding an
        // old position would then play the wrong file.
        grid.layout(0, 0, 1080, 1920);
        assertEquals(new File(videos, "b.mp4").getPath(), play(activity, 0));
        assertEquals(new File(videos, "a.mp4").getPath(), play(activity, 1));
    }
}
