/*
 * Hosts the search fragment declared in the layout and handles the search key: with results shown
 * it opens a fresh instance of this activity, otherwise it starts recognition in the fragment.
 */
package com.zalvono.dsvideo.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zalvono.dsvideo.R;

public class SearchGlobalActivity extends FragmentActivity {

    private SearchGlobalFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_global);

        // Must follow setContentView, which inflates the fragment this lookup finds.
        mFragment = (SearchGlobalFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
    }

    @Override
    public boolean onSearchRequested() {
        if (mFragment.hasResults()) {
            Intent i = new Intent(this, SearchGlobalActivity.class);
            startActivity(i);
        } else {
            mFragment.startRecognition();
        }
        // True reports the search request as handled.
        return true;
    }
}
