/*
 * Plays a list of video files passed in the launching intent, starting at a given index. It moves
 * through the list when a video completes or when the controller's next and previous buttons are
 * pressed. onCreate reads the list and index, initPlayer wires the MediaController and listeners,
 * and playCurrent loads the path at currentIndex. The playback position survives recreation:
 * onPause records it, onSaveInstanceState stores it, and onRestoreInstanceState sets
 * resumePosition, which the next prepared callback seeks to. The window is fullscreen in
 * landscape, and the first back press there returns to portrait instead of leaving.
 */
package com.ixvoro.allvideo.downloader;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ixvoro.allvideo.downloader.Utility.AppUtility;

import java.util.ArrayList;

public class VideoPlayerActivity extends AppCompatActivity {
    CoordinatorLayout coordinatorLayout;
    private MediaController mediaController;
    private VideoView videoView;
    private boolean fullscreen = false;
    ArrayList<String> videoPaths = new ArrayList<>();
    /**
     * Position in milliseconds to seek to when the next video is prepared. A value of 0 means play
     * from the start.
     */
    private int resumePosition = 0;
    /** Where playback was when onPause stopped it; onSaveInstanceState, which follows, keeps it. */
    private int pausedPosition = 0;
    /**
     * Index into videoPaths of the current item. The navigation checks keep it between 0 and size
     * - 1.
     */
    int currentIndex = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_player);
        bindViews();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.gallery));
        }

        if (getIntent() != null) {
            // The index arrives as a string extra and is parsed here. A missing or non-numeric
            // value makes Integer.parseInt throw.
            currentIndex = Integer.parseInt(getIntent().getStringExtra("position"));
            videoPaths = getIntent().getStringArrayListExtra("video_path");

            // initPlayer calls videoPaths.get(currentIndex), so the list extra must be present and
            // the index must lie inside it.
            initPlayer();

        }

        // The orientation at creation decides the mode. Portrait clears the fullscreen flag and
        // shows the action bar, while landscape sets the flag and hides the bar.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            fullscreen = false;
            if (getSupportActionBar() != null)
                getSupportActionBar().show();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            fullscreen = true;
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();
        }

        showAds();

    }

    private void bindViews() {
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        videoView = findViewById(R.id.videoView);
    }


    /**
     * Ads are requested only while AppUtility reports a network connection.
     */
    void showAds() {
        if (AppUtility.isNetworkConnected(this)) {
            AppUtility.viewADS(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // onPause has already stopped playback, which resets the view's position, so the position
        // it took before stopping is saved for onRestoreInstanceState to seek back to.
        savedInstanceState.putInt("CurrentPosition", pausedPosition);
        videoView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        resumePosition = savedInstanceState.getInt("CurrentPosition");
        // The video may not be prepared yet. onPrepared in playCurrent seeks to resumePosition
        // again once it is ready.
        videoView.seekTo(resumePosition);
    }

    /**
     * Only paths ending in .mp4 start playback. The mediaController null check means the
     * controller and listeners are wired only once per activity instance.
     */
    private void initPlayer() {
        String filePath = videoPaths.get(currentIndex);
        if (filePath != null && !filePath.isEmpty() && filePath.endsWith(".mp4")) {
            videoView.setVisibility(View.VISIBLE);
            Log.e("filePath-----------> ", "IF====> " + filePath);

            if (mediaController == null) {
                // create an object of media controller class
                mediaController = new MediaController(this);
                // set the media controller for video view
                videoView.setMediaController(mediaController);
                // start playing the selected video
                playCurrent();

                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // On the last item, completion does nothing, so playback stops there.
                        if (currentIndex < (videoPaths.size() - 1)) {
                            currentIndex++;
                            playCurrent();
                        }
                    }
                });

                // The first listener handles next and the second handles previous. Each moves one
                // step and does nothing at its end of the list.
                mediaController.setPrevNextListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentIndex < (videoPaths.size() - 1)) {
                            currentIndex++;
                            playCurrent();
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentIndex > 0) {
                            currentIndex--;
                            playCurrent();
                        }
                    }
                });

                // Shows the controls for 10000 ms, that is ten seconds.
                mediaController.show(10000);

            }
        }
    }

    /**
     * The title is the text after the last slash, so /sdcard/Movies/clip.mp4 gives clip.mp4. A
     * path ending in a slash gives an empty name, and the title is then left unchanged.
     */
    void playCurrent() {
        String filePath = videoPaths.get(currentIndex);
        Log.e("Play_video--------> ", +currentIndex + ")=====> " + filePath);
        String videoName = filePath.substring(filePath.lastIndexOf("/") + 1);
        if (getSupportActionBar() != null && !videoName.isEmpty()) {
            getSupportActionBar().setTitle(videoName);
        }
        try {
            // A failure here is only logged, and the method continues to request focus and set the
            // listener.
            videoView.setVideoPath(filePath);
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        videoView.requestFocus();
        // Each call installs a new prepared listener, which replaces the previous one.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // With resumePosition 0 this seeks to the start and plays. Any other value seeks
                // there and leaves playback paused. It is used once, so the items played after
                // the restored one start from their beginning.
                videoView.seekTo(resumePosition);
                if (resumePosition == 0) {
                    videoView.start();
                }
                resumePosition = 0;
                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // In fullscreen, back forces portrait and then, after 100 ms, gives orientation back to
        // the sensor so the screen can rotate again. It also clears the fullscreen flag and shows
        // the action bar instead of finishing.
        if (fullscreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                        }
                    }, 100);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (getSupportActionBar() != null)
                getSupportActionBar().show();
            fullscreen = false;
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (videoView != null) {
            // The position is read before stopPlayback, because stopping releases the player and
            // loses it.
            pausedPosition = videoView.getCurrentPosition();
            videoView.stopPlayback();
        }

        super.onPause();
    }
}
