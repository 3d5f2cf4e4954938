package com.zalvono.dsvideo.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * TV browse screen after login: MainFragment shows the headers (settings, home, collections and
 * the libraries) and the page of the selected one. Back first leaves the folder, recording group
 * or collection that the page has open.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added only on first creation; on re-creation the fragment manager restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MainFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment page = ((MainFragment) getSupportFragmentManager().findFragmentById(android.R.id.content))
                .getMainFragment();
        if ((page instanceof TabContainerFragment && ((TabContainerFragment) page).onBackPressed())
                || (page instanceof CollectionGirdFragment && ((CollectionGirdFragment) page).onCollectionPop())) {
            return;
        }
        super.onBackPressed();
    }
}
