package com.zalvono.dsvideo.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zalvono.dsvideo.R;

/**
 * The TV's search in one library (extras library_id and video_type): hosts SearchFragment.
 */
public class SearchActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
    }
}
