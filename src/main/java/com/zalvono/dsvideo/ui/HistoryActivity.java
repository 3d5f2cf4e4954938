/*
 * Lets the user pick a saved login record and then log in with it or delete it, through a stack of
 * leanback guided steps. The list step shows one action per record and uses the record's position
 * in getAllHistory as the action id. Clicking a record adds an option step built from that index,
 * and its delete action adds a confirmation step with the same index. Each step is added on top of
 * the back stack, so declining pops one step, while a confirmed delete pops back to the list,
 * which rebuilds its actions in onResume.
 */
package com.zalvono.dsvideo.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalvono.dsvideo.LoginHelper;
import com.zalvono.dsvideo.R;
import com.zalvono.sylib.history.HistoryRecord;
import com.zalvono.sylib.history.ShareHistoryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * HistoryActivity
 */
public class HistoryActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is recreated, the fragment manager restores the steps itself, so the
        // root step is added only on a fresh start.
        if (savedInstanceState == null){
            GuidedStepSupportFragment.addAsRoot(this, new HistoryListFragment(), android.R.id.content);
        }
    }

    public static class HistoryListFragment extends GuidedStepSupportFragment {
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.login_history);
            String description = "";
            String breadcrumb = "";
            Drawable icon = getActivity().getDrawable(R.drawable.icon_default_history);
            return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            createActions(actions);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // The action id is the record's list position set in createActions, so it also serves
            // as the index the option step looks up.
            add(getFragmentManager(), HistoryOptionFragment.newInstance((int)action.getId()));
        }

        @Override
        public void onResume() {
            super.onResume();
            // Rebuilt on every resume so that a record deleted in a later step is gone when the
            // user comes back to this list.
            List<GuidedAction> actions = new ArrayList<>();
            createActions(actions);
            setActions(actions);
        }

        private void createActions(List<GuidedAction> actions) {
            ShareHistoryManager shm = ShareHistoryManager.getInstance(getActivity(), "com.zalvono.dsvideo");
            List<HistoryRecord> histories = shm.getAllHistory();
            for(int i = 0 ; i < histories.size() ; i++) {
                HistoryRecord record = histories.get(i);
                // The loop index becomes the action id, so ids run from 0 to size - 1 in
                // getAllHistory order; the description adds a fixed run of asterisks after the
                // account name.
                actions.add(new GuidedAction.Builder(getActivity())
                        .id(i)
                        .title(record.getDisplayAddress())
                        .description(record.getAccount() + "********")
                        .build());
            }
        }
    }

    public static class HistoryOptionFragment extends GuidedStepSupportFragment {
        private static final String INDEX = "index";

        /**
         * Action ids for this step; onGuidedActionClicked switches on them.
         */
        private static final int YES = 0;
        private static final int NO = 1;
        private static final int DELETE = 2;

        private HistoryRecord mRecord;

        public static HistoryOptionFragment newInstance(int index) {
            Bundle args = new Bundle();
            args.putInt(INDEX, index);
            HistoryOptionFragment fragment = new HistoryOptionFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // mRecord is read here, before super.onCreate, so it is set by the time
            // onCreateGuidance builds the header from it.
            int index = getArguments().getInt(INDEX);
            ShareHistoryManager shm = ShareHistoryManager.getInstance(getActivity(), "com.zalvono.dsvideo");
            mRecord = (HistoryRecord) shm.getAllHistory(true).get(index);

            super.onCreate(savedInstanceState);
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = mRecord.getDisplayAddress();
            String description = mRecord.getAccount() + "********";
            String breadcrumb = getString(R.string.login);
            Drawable icon = getActivity().getDrawable(R.drawable.icon_default_history);
            return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.add(new GuidedAction.Builder(getActivity())
                    .id(YES)
                    .title(R.string.login)
                    .build());

            actions.add(new GuidedAction.Builder(getActivity())
                    .id(NO)
                    .title(android.R.string.no)
                    .build());

            actions.add(new GuidedAction.Builder(getActivity())
                    .id(DELETE)
                    .title(R.string.delete)
                    .build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fm = getFragmentManager();

            switch ((int)action.getId()) {
                case DELETE:
                    // The delete step gets the same index from this step's arguments, so it can
                    // find the record again on its own.
                    add(fm, HistoryDeleteFragment.newInstance(getArguments().getInt(INDEX)));
                    break;
                case NO:
                    // Popping one entry leaves this step and returns to the list.
                    fm.popBackStack();
                    break;
                case YES:
                    login();
                    break;
            }
        }

        private void login() {
            LoginHelper loginHelper = new LoginHelper(getActivity());
            loginHelper.setLoginListener(new LoginHelper.LoginListener() {
                @Override
                public void onLoginSuccess() {
                    // The login callback can arrive after this fragment is detached, when
                    // getActivity would have no activity to start from.
                    if (!isAdded()) {
                        return;
                    }

                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                    // finishAffinity closes this activity and the ones below it with the same
                    // affinity, so pressing Back on the main screen does not return here.
                    getActivity().finishAffinity();
                }
            });
            // Logs in with the address, account and password stored in the selected record.
            loginHelper.login(mRecord.getDisplayAddress(), mRecord.getAccount(), mRecord.getPassword(), false);
        }
    }

    public static class HistoryDeleteFragment extends GuidedStepSupportFragment {
        private static final String INDEX = "index";

        private static final int YES = 0;
        private static final int NO = 1;

        private ShareHistoryManager mShm;
        private HistoryRecord mRecord;

        public static HistoryDeleteFragment newInstance(int index) {
            Bundle args = new Bundle();
            args.putInt(INDEX, index);
            HistoryDeleteFragment fragment = new HistoryDeleteFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            int index = getArguments().getInt(INDEX);
            mShm = ShareHistoryManager.getInstance(getActivity(), "com.zalvono.dsvideo");
            // The record is fetched once here, and it is the one deleteHistory removes when the
            // user confirms.
            mRecord = (HistoryRecord) mShm.getAllHistory().get(index);

            super.onCreate(savedInstanceState);
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = mRecord.getDisplayAddress();
            String description = mRecord.getAccount() + "********";
            String breadcrumb = getString(R.string.delete);
            Drawable icon = getActivity().getDrawable(R.drawable.icon_default_history);
            return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.add(new GuidedAction.Builder(getActivity())
                    .id(YES)
                    .title(android.R.string.yes)
                    .build());

            actions.add(new GuidedAction.Builder(getActivity())
                    .id(NO)
                    .title(android.R.string.no)
                    .build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fm = getFragmentManager();

            switch ((int)action.getId()) {
                case NO:
                    // Declining pops only this step, back to the option step.
                    fm.popBackStack();
                    break;
                case YES:
                    mShm.deleteHistory(mRecord);
                    // leave both the delete and the option step
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fm.popBackStack();
                            fm.popBackStack();
                        }
                    }, 200);
                    break;
            }
        }
    }
}
