package com.zalvono.dsvideo.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * TV details of one video, opened from a card with the extras video_id, video_type and
 * poster_url: VideoDetailsFragment shows them.
 */
public class VideoDetailsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added only on first creation; on re-creation the fragment manager restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new VideoDetailsFragment())
                    .commit();
        }
    }
}
