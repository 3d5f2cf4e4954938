/*
 * An activity that only inflates the activity_filter_videos layout and adds no behavior of its
 * own.
 */
package com.zalvono.dsvideo.ui;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.zalvono.dsvideo.R;

/**
 * FilterVideosActivity for Content
 */
public class FilterVideosActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filter_videos);
    }
}
