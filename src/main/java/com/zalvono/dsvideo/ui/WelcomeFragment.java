/*
 * Entry screen shown before login. It clears the shared cache, then acts on the starting intent:
 * if the intent carries a "logout" extra it turns auto login off, and otherwise it tries auto
 * login and, on success, opens MainActivity and finishes the task's activities. Its two click
 * handlers are wired by WelcomeFragment_ViewBinding and open LoginActivity or HistoryActivity.
 */
package com.zalvono.dsvideo.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.LoginHelper;
import com.zalvono.dsvideo.R;

/**
 * The welcome fragment.
 */
public class WelcomeFragment extends Fragment {
    private Unbinder mUnbinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, before onActivityCreated starts any login attempt, so that attempt
        // begins with an empty cache.
        CacheManager.getInstance().clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_welcome, container, false);
        mUnbinder = ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoginHelper loginHelper = new LoginHelper(getActivity());
        // When started after a logout, turn off auto login instead of logging in
        if (getActivity().getIntent().hasExtra("logout")) {
            loginHelper.disableAutoLogin();
        } else {
            loginHelper.setLoginListener(new LoginHelper.LoginListener() {
                @Override
                public void onLoginSuccess() {
                    // The login callback can arrive after the fragment is detached, when
                    // getActivity() would be null; the method returns early in that case.
                    if (!isAdded()) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                    // finishAffinity closes this screen and the activities below it in the same
                    // affinity, so Back from MainActivity does not return here.
                    getActivity().finishAffinity();
                }
            });
            loginHelper.autoLoginIfNeed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the click listeners that the bind call in onCreateView attached.
        mUnbinder.unbind();
    }

    void onLoginClick() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    void onHistoryClick() {
        Intent intent = new Intent(getActivity(), HistoryActivity.class);
        // The scene transition options turn on activity transitions for the launch of
        // HistoryActivity.
        startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
    }
}
