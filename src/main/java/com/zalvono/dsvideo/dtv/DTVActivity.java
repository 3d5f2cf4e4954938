/*
 * Runs the digital TV screen. On creation it fetches the tuner list behind a progress dialog and
 * fills a toolbar spinner with the tuner titles. Only after that does it build a two-page pager,
 * program guide and live stream, for the selected tuner. Picking another tuner makes the pager
 * throw away and rebuild its pages, and it refreshes the menu. The program guide page reports back
 * the picked channel and whether it loaded a channel list. That flag, cached per tuner, together
 * with the stored video station version decides whether the recording menu items appear.
 */
package com.zalvono.dsvideo.dtv;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ToolbarActivity;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.setting.AmeManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.dtv.TunerListVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;
import com.viewpagerindicator.PageIndicator;

import java.util.HashMap;
import java.util.Map;

public class DTVActivity extends ToolbarActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Keyed by tuner id: whether that tuner's program guide reported a channel list. A tuner
     * missing from the map has not reported yet, so no menu is inflated for it.
     */
    private final Map<String, Boolean> mHaveChannelList = new HashMap<String, Boolean>();
    /**
     * Read once from the default shared preferences and 0 when unset; the recording menu needs a
     * value of at least 423.
     */
    private int mVideoStationVersion;
    /**
     * Built once in onCreate and kept, so onResume can show the same bar again.
     */
    private Snackbar ameFailSnackBar;

    public static final int TAB_PROGRAMS = 0;
    public static final int TAB_LIVE_STREAMING = 1;
	public static final int NUM_OF_PAGES = 2;

	/**
	 * Null until the tuner list arrives. It is always indexed by the spinner position, so the
	 * spinner entries and this array must stay in the same order.
	 */
	TunerListVo.Tuner[] mTuners;
    /**
     * The program guide fragment the pager built most recently; the schedule dialog callback casts
     * it to refresh its list.
     */
    Fragment mFragmentPrograms;
	private Spinner mSpinner;
    PagerAdapter mAdapter;
    ViewPager mPager;
    PageIndicator mIndicator;
	/**
	 * Set by the program guide callback, stays null until a channel is picked, and is passed as is
	 * to the user-defined recording form.
	 */
	private String mChannelId;	// 要錄影的 channel id (user define)


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dtv_main);
        setToolBar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);

		// The spinner is added to the toolbar and the title is cleared, so the tuner picker takes
		// the title's place.
		mSpinner = new Spinner(this);
        mSpinner.setOnItemSelectedListener(this);
        getToolBar().addView(mSpinner);
        setTitle(null);

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        mVideoStationVersion = pref.getInt("vs_version", 0);

		// The pager and indicator are set up only if this request succeeds.
		getTunerList();

        makeAmeFailSnackbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The isShown check stops a second show call while the bar is already on screen after the
        // activity comes back.
        if(AmeManager.isNeedShowDtvMessage() && ameFailSnackBar != null && !ameFailSnackBar.isShown()){
            ameFailSnackBar.show();
        }
    }

    private void makeAmeFailSnackbar(){
        if(ameFailSnackBar == null) {
            ameFailSnackBar = Snackbar.make(findViewById(android.R.id.content), AmeManager.getDtvAmeFailMsg(this), Snackbar.LENGTH_INDEFINITE);
            // Pressing the action also records the dismissal through AmeManager.
            ameFailSnackBar.setAction(R.string.str_got_it, v -> {
                if (ameFailSnackBar != null) {
                    ameFailSnackBar.dismiss();
                    AmeManager.setDtvMessageDismissed(true);
                }
            });

            TextView ameFailTextView = ameFailSnackBar.getView().findViewById(R.id.snackbar_text);
            // Raises the line limit so a long message is not cut off.
            ameFailTextView.setMaxLines(99);
        }
    }

	private void getTunerList() {
		showProgressDialog();
		ConnectionManager.getTunerList(new ConnectionManager.TunerListListener() {

			@Override
			public void onGetTunerList(TunerListVo vo) {
				dismissProgressDialogIfNeed();

				mTuners = vo.getData().getTuners();
				// A null or empty tuner array is treated as the no-tuner error, and the screen
				// closes once the dialog is clicked.
				if (mTuners == null || mTuners.length == 0) {
					displayError(DTVErrorCode.DTVAPI_ERR_NOTING, true);
					return;
				}

				// Titles are copied in array order, so spinner position i always maps to
				// mTuners[i].
				String[] ary = new String[mTuners.length];
				for (int i=0; i<mTuners.length; i++) {
					ary[i] = mTuners[i].getTitle();
				}

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(DTVActivity.this, android.R.layout.simple_spinner_item, ary);
                adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
				mSpinner.setAdapter(adapter);

				// Instantiate a ViewPager and a PagerAdapter.
				mPager = (ViewPager) findViewById(R.id.pager);
				mAdapter = new PagerAdapter(getSupportFragmentManager());
				mPager.setAdapter(mAdapter);
                mPager.setCurrentItem(TAB_PROGRAMS);

				mIndicator = (PageIndicator) findViewById(R.id.indicator);
				mIndicator.setViewPager(mPager);
			}

			@Override
			public void onGetError(int error) {
				dismissProgressDialogIfNeed();
				displayError(error, true);
			}

            @Override
            public void onCertFingerprintError(final CertificateFingerprintException e) {
				dismissProgressDialogIfNeed();
				// A replaced certificate always ends the activity once the dialog is clicked.
				showError(getString(R.string.error_certificate_is_replaced), (dialog, which) -> finish());
            }

        });
	}

	/**
	 * Looks up the message through DTVErrorCode. On click, NO_PERMISSION opens the login page and
	 * does not finish the activity; for other codes, isFinish decides whether to close.
	 */
	public void displayError(final int error, final boolean isFinish) {
		showError(getString(DTVErrorCode.getResIdForCode(error)), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 105 - no permission
				if (error == DTVErrorCode.NO_PERMISSION)
					Utils.showLoginPage(DTVActivity.this);
				else if (isFinish)
					finish();
			}
		});
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Don't show any menu item.
        if (mTuners == null)
            return true;

        // The menu is built per tuner, using the tuner that is selected right now.
        final String tunerId = mTuners[mSpinner.getSelectedItemPosition()].getId();
        if (!mHaveChannelList.containsKey(tunerId))
            return true;

        final boolean haveChannelList = mHaveChannelList.get(tunerId);
        // For example, a tuner with a channel list but an unset stored version (0) still gets no
        // items.
        if (haveChannelList && mVideoStationVersion >= 423) {
            getMenuInflater().inflate(R.menu.dtv, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Exit Activity
            onBackPressed();
            return true;
        } else if (id == R.id.menu_recording_schedule) {
            // The schedule dialog is opened for the current tuner, and any change it makes reloads
            // the program guide page.
            final String tunerId = mTuners[mSpinner.getSelectedItemPosition()].getId();
            DTVScheduleFragment.newInstance(tunerId, new DTVScheduleFragment.Callbacks() {
                @Override
                public void onModifySchedule() {
                    ((DTVProgramsFragment)mFragmentPrograms).updateProgramList();
                }
            }).show(getSupportFragmentManager(), "DTVScheduleFragment");
            return true;
        } else if (id == R.id.menu_add_recording) {
            addUserDefineSchedule();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	private void addUserDefineSchedule() {
		// Marks the form as user-defined and passes the last channel the guide reported, which may
		// be null.
		final String tunerId = mTuners[mSpinner.getSelectedItemPosition()].getId();
		Bundle args = new Bundle();
		args.putBoolean("is_user_define", true);
		args.putString("tuner_id", tunerId);
		args.putString("channel_id", mChannelId);
		DTVRecordTaskFragment.newInstance(args, new DTVRecordTaskFragment.CallBack() {
			@Override
			public void onScheduleChanged() {

			}
		}).show(getSupportFragmentManager(), "DTVRecordTaskFragment");
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Because getItemPosition returns POSITION_NONE, this call removes every page, and getItem
		// then builds them again for the new tuner.
		if (mAdapter != null) {
			// destroy all fragments and recreate fragments later when they are used again.
			mAdapter.notifyDataSetChanged();
		}
		// Until the new tuner's guide reports, no cache entry exists for it, so the refreshed menu
		// stays empty.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	public class PagerAdapter extends FragmentStatePagerAdapter {
		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (mTuners == null)
				return null;

			// The tuner is read from the spinner when each page is created, so the rebuilt pages
			// follow the current selection.
			final TunerListVo.Tuner tuner = mTuners[mSpinner.getSelectedItemPosition()];
			final String tunerId = tuner.getId();
			// The live stream page gets the tuner's current recording id from its channel status.
			final String recordingId = tuner.getAdditional().getChannelStatus().getRecordingId();
			switch (position) {
			case TAB_PROGRAMS:
				mFragmentPrograms = DTVProgramsFragment.newInstance(tunerId, new DTVProgramsFragment.Callbacks() {
                    @Override
                    public void onChannelSelected(String channelId) {
                        mChannelId = channelId;
                    }

                    @Override
                    public void onChannelLoaded(boolean haveChannelList) {
                        // The tuner id is looked up again when the callback runs and is not taken
                        // from when the page was built.
                        String tunerId = mTuners[mSpinner.getSelectedItemPosition()].getId();
                        mHaveChannelList.put(tunerId, haveChannelList);
                        supportInvalidateOptionsMenu();
                    }

                    @Override
                    public void onCreateSchedule() {

                    }
                });
                return mFragmentPrograms;
				case TAB_LIVE_STREAMING:
                    return DTVLiveStreamFragment.newInstance(tunerId, recordingId);
                }

	        return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
            case TAB_PROGRAMS:
                return getString(R.string.program_guide);
            case TAB_LIVE_STREAMING:
                return getString(R.string.live_streaming);
			}
	        return null;
		}

		@Override
		public int getCount() {
			return NUM_OF_PAGES;
		}

        @Override
        public int getItemPosition(Object object) {
            // Treats every page as stale, which is what lets a tuner change rebuild them all.
            return POSITION_NONE;
        }
	}
}
