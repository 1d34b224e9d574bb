/*
 * Robolectric tests for the video player. start passes a list of three files and a starting index,
 * then keeps the controller so tests can recreate or pause the activity. Playback is driven by
 * calling the listeners that ShadowVideoView recorded, and MediaController's next and previous
 * listeners read by reflection. Each step then checks the video path and the action bar title.
 * ReleasingVideoView replaces the shadow in one test so that stopping playback resets the position
 * as a device would.
 */
package com.ixvoro.allvideo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    private static final String DIR = "/storage/videos/";
    /**
     * Kept between start and the test body because recreate and pause act on the controller, not
     * on the activity.
     */
    private ActivityController<VideoPlayerActivity> controller;

    private VideoPlayerActivity start(int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putStringArrayListExtra("video_path", new ArrayList<>(Arrays.asList(DIR + "a.mp4", DIR + "b.mp4", DIR + "c.mp4")))
                .putExtra("position", String.valueOf(position));
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        return controller.get();
    }

    private ShadowVideoView video(VideoPlayerActivity activity) {
        return shadowOf((VideoView) activity.findViewById(R.id.videoView));
    }

    private void assertPlaying(VideoPlayerActivity activity, String name) {
        assertEquals(DIR + name, video(activity).getVideoPath());
        // The title is the file name without its directory.
        assertEquals(name, activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void playsTheChosenFileTitledWithItsName() {
        assertPlaying(start(1), "b.mp4");
    }

    @Test
    public void completionAndNextPrevMoveThroughTheListAndStopAtItsEnds() {
        VideoPlayerActivity activity = start(1);
        // Completing b moves on to c. Completing c stays on c, because the list has no next file.
        video(activity).getOnCompletionListener().onCompletion(null);
        assertPlaying(activity, "c.mp4");
        video(activity).getOnCompletionListener().onCompletion(null);
        assertPlaying(activity, "c.mp4");

        // The field names "mediaController", "mNextListener" and "mPrevListener" are read by
        // reflection, so renaming any of them breaks this test at run time.
        MediaController controls = ReflectionHelpers.getField(activity, "mediaController");
        View.OnClickListener next = ReflectionHelpers.getField(controls, "mNextListener");
        View.OnClickListener prev = ReflectionHelpers.getField(controls, "mPrevListener");
        // Next at the end stays on c. Two steps back reach a, a further step back stays on a, and
        // next returns to b.
        next.onClick(null);
        assertPlaying(activity, "c.mp4");
        prev.onClick(null);
        prev.onClick(null);
        assertPlaying(activity, "a.mp4");
        prev.onClick(null);
        assertPlaying(activity, "a.mp4");
        next.onClick(null);
        assertPlaying(activity, "b.mp4");
    }

    /** VideoView as on a device: stopping playback releases the player, so the position reads 0. */
    @Implements(VideoView.class)
    public static class ReleasingVideoView extends ShadowVideoView {
        @Implementation
        @Override
        protected void stopPlayback() {
            super.stopPlayback();
            // Resetting to 0 after stopping means the test passes only if the activity saves the
            // position before it stops playback.
            super.seekTo(0);
        }
    }

    @Test
    @Config(shadows = ReleasingVideoView.class)
    public void positionSurvivesRotationAndLeavingStopsPlayback() {
        VideoPlayerActivity activity = start(0);
        ((VideoView) activity.findViewById(R.id.videoView)).seekTo(4200);
        // Recreation runs the save and restore cycle, and 4200 ms must survive it.
        controller.recreate();
        VideoView view = controller.get().findViewById(R.id.videoView);
        assertEquals(4200, view.getCurrentPosition());

        // The restored file stays paused there; the next one starts from its beginning and plays.
        video(controller.get()).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(4200, view.getCurrentPosition());
        video(controller.get()).getOnCompletionListener().onCompletion(null);
        video(controller.get()).getOnPreparedListener().onPrepared(new MediaPlayer());
        // The completion moved to b, which is prepared from 0 and started, unlike the restored
        // file.
        assertEquals(0, view.getCurrentPosition());
        assertEquals(ShadowVideoView.START, video(controller.get()).getCurrentVideoState());

        // Pausing the activity must stop playback, not merely pause it.
        controller.pause();
        assertEquals(ShadowVideoView.STOP, video(controller.get()).getCurrentVideoState());
    }

    @Test
    public void backInFullscreenReturnsToPortraitFirstThenCloses() {
        // The landscape qualifier starts the player in fullscreen with the action bar hidden.
        RuntimeEnvironment.setQualifiers("land");
        VideoPlayerActivity activity = start(0);
        assertFalse(activity.getSupportActionBar().isShowing());
        // The first back only switches to portrait and shows the bar again. The second back
        // finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(activity.getSupportActionBar().isShowing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
