/*
 * Lists previously used logins and servers found on the local network, and returns the chosen
 * entry to the calling activity as result extras. Each resume reloads saved history and starts a
 * new host search. The two results fill separate lists, which bind() merges under two headers into
 * the one list that the adapter also holds. Deleting a row in the adapter calls back into
 * onDeleteSelectedHistory. The lock from getMulticastLock is held while searching and is released
 * when the next search starts or when the activity is destroyed.
 */
package com.zalvono.sylib.history.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ToolbarActivity;
import com.zalvono.lib.task.FindHost;
import com.zalvono.lib.task.NASInfo;
import com.zalvono.lib.util.BroadcastLocker;
import com.zalvono.lib.util.BroadcastLockerFactory;
import com.zalvono.sylib.data.SynoURL;
import com.zalvono.sylib.history.HistoryRecord;
import com.zalvono.sylib.history.ShareHistoryManager;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ProfileActivity extends ToolbarActivity {

    /**
     * Obtained in onCreate for the dsvideo package; reads, deletes and clears stored login
     * records.
     */
    private ShareHistoryManager mShareHistoryManager;

    /**
     * Stays null until the first findHost call, so every release is guarded.
     */
    private BroadcastLocker mLock = null;
    /**
     * Replaced on every findHost call, so only the most recent search is ended in onDestroy or
     * onSelectProfile.
     */
    private FindHost mFindHost;
    private MaterialProgressBar mProgressBar;

    /**
     * Source lists that bind() copies from; each one is refilled independently without touching
     * the other.
     */
    private final List<ProfileModel> mHistoryProfileList = new ArrayList<>();
    private final List<ProfileModel> mDsInLanProfileList = new ArrayList<>();
    /**
     * Backing list handed to the adapter; bind() rebuilds it through the adapter, so it always
     * holds the headers plus both source lists.
     */
    private final List<ProfileModel> mProfileModelList = new ArrayList<>();
    private ProfileListAdapter mProfileListAdapter;

    /**
     * The values 0 to 2 serve directly as adapter view types, so they must match the adapter's
     * TYPE_ constants and stay below its view type count of 3.
     */
    public enum ProfileType {
        PROFILE_HEADER(0), PROFILE_HISTORY(1), PROFILE_DS_IN_LAN(2);

        private final int value;

        ProfileType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        setToolBar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.history);

        mShareHistoryManager = ShareHistoryManager.getInstance(getApplicationContext(), "com.zalvono.dsvideo");

        // The adapter shares mProfileModelList, so its clear, add and remove calls change this
        // activity's list directly.
        mProfileListAdapter = new ProfileListAdapter(this, mProfileModelList);
        mProgressBar = (MaterialProgressBar) findViewById(R.id.progress);
        mProgressBar.setVisibility(View.GONE);

        ListView mProfileListView = (ListView) findViewById(R.id.profile_list);
        mProfileListView.setTextFilterEnabled(true);
        mProfileListView.setClickable(true);

        mProfileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ProfileModel profileModel = mProfileListAdapter.getItem(position);
                // Header rows carry no login data, so taps on them are ignored.
                if (profileModel.getType() != ProfileType.PROFILE_HEADER) {
                    onSelectProfile(profileModel);
                }
            }
        });

        mProfileListView.setAdapter(mProfileListAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // History is bound before the search, so saved entries appear while the search is still
        // running.
        findHistory();
        findHost();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // mFindHost is assigned in onResume, which runs before any destroy of a shown activity.
        mFindHost.endThread();

        if (mLock != null) {
            mLock.release();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profilelist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.refresh:
                // Refresh only repeats the network search; the history rows already loaded are
                // kept.
                findHost();
                break;
            case R.id.delete_all:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.str_login_address_ever_login)
                        .setMessage(R.string.str_remove_all_confirm)
                        .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Storage, the local list and the view are cleared in that order;
                                // LAN rows stay, because bind() re-adds them.
                                mShareHistoryManager.deleteAllHistory();
                                mHistoryProfileList.clear();
                                bind();
                            }
                        })
                        .setNegativeButton(R.string.str_no, null).show();
                break;
            default:
                break;

        }

        return true;
    }

    /**
     * Rebuilds history rows from the stored records, copying display address, account, password
     * and https flag, then rebinds with whatever LAN rows are currently held.
     */
    private void findHistory() {
        mHistoryProfileList.clear();

        List<HistoryRecord> historyRecords = mShareHistoryManager.getAllHistory();

        for (final HistoryRecord record : historyRecords) {
            ProfileModel profileModel = new ProfileModel();
            profileModel.setType(ProfileType.PROFILE_HISTORY);
            profileModel.setAddress(record.getDisplayAddress());
            profileModel.setAccount(record.getAccount());
            profileModel.setPassword(record.getPassword());
            profileModel.setHttps(record.isHttps());

            mHistoryProfileList.add(profileModel);
        }

        bind();
    }

    /**
     * Shows the progress bar, takes a fresh lock and starts a new search whose onComplete replaces
     * the LAN rows and hides the bar again.
     */
    private void findHost() {
        mProgressBar.setVisibility(View.VISIBLE);

        // Acquired before the search starts and released when a new search starts or in onDestroy.
        if (mLock != null) {
            mLock.release();
        }
        mLock = BroadcastLockerFactory.getMulticastLock(this);
        mLock.acquire();

        mFindHost = new FindHost() {
            @Override
            public void onComplete() {
                Map<String, NASInfo> mapDSInfo = getDSInfoList();

                mDsInLanProfileList.clear();
                synchronized (mDsInLanProfileList) {
                    Collection<NASInfo> dsInfoList = mapDSInfo.values();

                    for (NASInfo info : dsInfoList) {

                        // ip not available, do not add to list
                        if (!info.isIPAvailable()) {
                            continue;
                        }

                        // focus on dsvideo, remove router
                        if ("SRM".equals(info.getOSName())) {
                            continue;
                        }

                        ProfileModel profileModel = new ProfileModel();
                        profileModel.setType(ProfileType.PROFILE_DS_IN_LAN);
                        profileModel.setAddress(info.getDSIP());
                        profileModel.setName(info.getDSName());

                        // A port of 0 is taken as unreported and becomes 5000, which the adapter
                        // then leaves out of the shown address.
                        long port = info.getAdminPort();
                        if (port == 0) {
                            port = 5000L;
                        }

                        profileModel.setAdminHttpPort(port);
                        mDsInLanProfileList.add(profileModel);
                    }

                    // LAN rows are ordered by name, ignoring case, before they are bound.
                    Collections.sort(mDsInLanProfileList, new Comparator<ProfileModel>() {
                        @Override
                        public int compare(ProfileModel a, ProfileModel b) {
                            return a.getName().compareToIgnoreCase(b.getName());
                        }
                    });

                    bind();

                    // hide progress bar
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        };

        mFindHost.startWork();
    }

    /**
     * Puts the chosen row's address, ports, credentials and https flag into the launching intent,
     * stops the search and finishes with RESULT_OK.
     */
    public void onSelectProfile(final ProfileModel profileModel) {
        Intent intent = this.getIntent();
        Bundle bundle = new Bundle();

        bundle.putString("ip", profileModel.getAddress());
        bundle.putLong("adminHttpPort", profileModel.getAdminHttpPort());
        bundle.putLong("adminHttpsPort", profileModel.getAdminHttpsPort());
        bundle.putString("account", profileModel.getAccount());
        bundle.putString("password", profileModel.getPassword());
        bundle.putBoolean("isHttps", profileModel.isHttps());
        intent.putExtras(bundle);

        // Ending the search before finishing keeps its onComplete from rebinding a closing screen.
        mFindHost.endThread();
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    /**
     * Rebuilds the adapter list as header, history rows, header, LAN rows; with 2 history rows and
     * 1 LAN row this gives 5 rows, with headers at positions 0 and 3.
     */
    private void bind() {
        mProfileListAdapter.clear();

        mProfileListAdapter.addHeader(getString(R.string.history));

        for (ProfileModel p : mHistoryProfileList) {
            mProfileListAdapter.add(p);
        }

        mProfileListAdapter.addHeader(getString(R.string.str_login_ds_in_lan));

        for (ProfileModel p : mDsInLanProfileList) {
            mProfileListAdapter.add(p);
        }

        mProfileListAdapter.notifyDataSetChanged();
    }

    /**
     * The adapter has already removed the row, so this updates only the activity's history list
     * and storage.
     */
    public void onDeleteSelectedHistory(final ProfileModel profile) {
        if (profile != null) {
            mHistoryProfileList.remove(profile);

            String host = profile.getAddress();

            // The stored record is keyed by the original host, so the shown address is parsed
            // back; if parsing fails, the raw address is used instead.
            try {
                SynoURL synoURL = new SynoURL(profile.getAddress());
                host = synoURL.getOriginalHost();
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // Matched by host and account; the password is left empty.
            HistoryRecord recordToDel = new HistoryRecord(host, profile.getAccount(), "");
            mShareHistoryManager.deleteHistory(recordToDel);
        }
    }
}
