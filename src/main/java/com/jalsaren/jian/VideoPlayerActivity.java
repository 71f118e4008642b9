/*
 * Shows a full-screen video view that plays the local path passed in the "videopath" intent extra,
 * with the standard on-screen playback controls.
 */
package com.jalsaren.jian;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the file in the "videopath" extra.
 */
public class VideoPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        VideoView videoView = findViewById(R.id.video_view);
        // The controller supplies the play, pause and seek bar that appear when the video is
        // touched.
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("videopath"));
        // Playback starts at once, without waiting for a user tap.
        videoView.start();
    }
}
