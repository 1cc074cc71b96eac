/*
 * Reads the tapped row's title and video URL from the launching intent and titles the screen with
 * it. It then plays the video at once in a VideoView built in code that fills the window.
 */
package com.miroza.pangakosayobest;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

/** Plays the video that TheLatest sends: element 0 of each extras array is the tapped row's. */
public class VideoPlay extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The extras are string arrays; if one is missing, the array is null and this line throws.
        setTitle(intent.getStringArrayExtra("VIDEO_NAME")[0]);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setVideoURI(Uri.parse(intent.getStringArrayExtra("VIDEO_URL")[0]));
        videoView.start();
    }
}
