package com.zalvono.dsvideo.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zalvono.dsvideo.R;

/**
 * The TV player's screen (extras "Video", "collection_id", "tvshow_id"): the video's surface
 * (texture_view), the subtitle line (subtitle_text) and the next video's card (next_video_view),
 * which PlaybackOverlayFragment finds here, under its controls.
 */
public class PlaybackOverlayActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback_overlay);
        // Added once the views are in place: the fragment looks them up as it is created.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.playback_controls_fragment, new PlaybackOverlayFragment())
                    .commit();
        }
    }
}
