/*
 * Shows the TV show details screen by setting activity_tvshow_details as content, with no further
 * behaviour.
 */
package com.zalvono.dsvideo.ui;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.zalvono.dsvideo.R;

public class TVShowDetailsActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvshow_details);
    }
}
