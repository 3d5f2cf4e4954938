/*
 * Hosts a swipeable pager of download lists: one page of plain downloads and, when offline
 * conversion is supported, a second page of conversion tasks. onCreate fixes the page count and
 * screen class, onViewCreated wires pager, adapter and indicator, and the adapter builds each
 * page's fragment on demand from the query pieces made in getDownloadFragment or
 * getConversionFragment. The selected page is kept in mCurrentPage so a rebuilt view reopens it,
 * and refresh discards and recreates every page.
 */
package com.zalvono.dsvideo.download;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Refreshable;
import com.zalvono.dsvideo.conversion.ConversionListFragment;
import com.zalvono.dsvideo.conversion.ConversionTwoColumnListFragment;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class DownloadPagerFragment extends Fragment implements ViewPager.OnPageChangeListener, Refreshable {

    private static final String TAG = "DownloadPagerFragment";

    /**
     * Page indices that double as switch cases for titles and fragments, so the download page is
     * always first.
     */
    private static final int DOWNLOAD = 0;

    private static final int CONVERSION = 1;

    private int numOfPages;

    private ViewPager mPager;

    private PageIndicator mIndicator;

    private PagerAdapter mPagerAdapter;

    private int mCurrentPage;

    private boolean mIsLargeScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One page unless offline conversion is supported; getCount reports this number, so the
        // conversion page is only requested when it is 2.
        numOfPages = 1;
        if (Utils.isSupportOfflineConversion()) {
            numOfPages = 2;
        }

        mCurrentPage = DOWNLOAD;
        // Selects two-column or single-column list fragments for both pages.
        mIsLargeScreen = getResources().getBoolean(R.bool.large_screen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_video_pager, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIndicator = (PageIndicator)view.findViewById(R.id.indicator);
        mPager = (ViewPager)view.findViewById(R.id.pager);
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // The indicator is bound to the pager before the listener is set through it, and the
        // current page is restored last, once the adapter exists.
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(this);
        mPager.setCurrentItem(mCurrentPage);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int page) {
        // Remembered so that a view recreated while this fragment lives reopens the same page in
        // onViewCreated.
        mCurrentPage = page;
    }

    @Override
    public void refresh(boolean retry) {
        // Because getItemPosition answers POSITION_NONE, this drops every existing page and calls
        // getItem again, so the new fragments get freshly built query arguments such as the
        // current IP and account.
        mPagerAdapter.notifyDataSetChanged();
    }


    private class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            String title = "";
            switch (position) {
                case DOWNLOAD:
                    title = getString(R.string.download);
                    break;
                case CONVERSION:
                    title = getString(R.string.offline_conversion_tab_title);
                    break;
                default:
                    title = "";
                    break;
            }
            return title;
        }

        @Override
        public Fragment getItem(int page) {
            // An empty Fragment is returned for any index other than the two known pages.
            Fragment fragment = new Fragment();

            switch (page) {
                case DOWNLOAD:
                    fragment = getDownloadFragment();
                    break;
                case CONVERSION:
                    fragment = getConversionFragment();
                    break;
                default:
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return numOfPages;
        }

        @Override
        public int getItemPosition(Object object){
            return POSITION_NONE;
        }

    }

    private Fragment getDownloadFragment() {
        Fragment fragment = new Fragment();
        // Download page rows: any type but subtitles whose conversion state is none; the subtitle
        // type is bound to the single placeholder.
        String selection = "videoType" + " != ? " +
                " and " + "convert_task_state" + " = '" + "none" + "' ";
        String[] selectionArgs = {
                Common.VideoType.SUBTITLE.toString()
        };
        // Waiting, downloading, paused and failed rows all rank 0 and completed ones rank 1, so
        // unfinished downloads come first, each group in _id order.
        String sortOrder = "" +
                "case " + "status" +
                "  when '" + "waiting" + "' then 0" +
                "  when '" + "downloading" + "' then 0" +
                "  when '" + "paused" + "' then 0" +
                "  when '" + "failed" + "' then 0" +
                "  when '" + "completed" + "' then 1" +
                "  end, " + "_id" + " asc";

        if (mIsLargeScreen) {
            fragment = DownloadTwoColumnListFragment.newInstance();
        } else {
            fragment = DownloadListFragment.newInstance();
        }

        // The query pieces travel in the fragment's arguments under these keys, which the list
        // fragment must read under the same names.
        Bundle args = new Bundle();
        args.putString("selection", selection);
        args.putStringArray("selectionArgs", selectionArgs);
        args.putString("sortOrder", sortOrder);
        args.putBoolean("is_login", true);

        fragment.setArguments(args);

        return fragment;
    }

    private Fragment getConversionFragment() {
        Fragment fragment = new Fragment();

        String account = Common.getCurrentAccount(getActivity());
        boolean isManager = Common.isManager(getActivity());
        // Conversion rows have a state other than none and a convert_task_ds_ip containing the
        // current real IP; the like pattern wraps that IP in % wildcards, so it matches as a
        // substring.
        String selection = "videoType" + " != ?" +
                " and " + "convert_task_state" + " != '" + "none" + "' " +
                " and " + "convert_task_ds_ip" + " like ? " ;

        List<String> selectionArgsList = new ArrayList<String>();
        selectionArgsList.add(Common.VideoType.SUBTITLE.toString());
        selectionArgsList.add("%" + ConnectionManager.getRealIp() + "%");

        // Non-managers see only their own tasks. The account is appended last because the argument
        // list must follow the order of the ? placeholders.
        if (!isManager) {
            selection = selection +
                    " and " + "convert_task_owner" + " = ? ";

            selectionArgsList.add(account);
        }

        String[] selectionArgs = selectionArgsList.toArray(new String[0]);

        // Same two-tier ordering for conversion states: wait, process, stop and error before done,
        // then by _id.
        String sortOrder = "" +
                "case " + "convert_task_state" +
                "  when '" + "wait" + "' then 0" +
                "  when '" + "process" + "' then 0" +
                "  when '" + "stop" + "' then 0" +
                "  when '" + "error" + "' then 0" +
                "  when '" + "done" + "' then 1" +
                "  end, " + "_id" + " asc";

        if (mIsLargeScreen) {
            fragment = ConversionTwoColumnListFragment.newInstance();
        } else {
            fragment = ConversionListFragment.newInstance();
        }

        Bundle args = new Bundle();
        args.putString("selection", selection);
        args.putStringArray("selectionArgs", selectionArgs);
        args.putString("sortOrder", sortOrder);
        args.putBoolean("is_login", true);

        fragment.setArguments(args);

        return fragment;
    }
}
