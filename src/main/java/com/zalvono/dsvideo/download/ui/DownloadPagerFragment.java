/*
 * Shows a swipeable pager with a download list page and, only when offline conversion is
 * supported, a second page listing conversion tasks. Each page fragment is created with a Bundle
 * holding a selection, its arguments and a sort order that filter and order its rows. The
 * indicator reports page changes to this fragment, and the remembered page is reapplied whenever
 * the view is rebuilt. refresh() makes the adapter drop every page and build it again, so the
 * filters are worked out anew.
 */
package com.zalvono.dsvideo.download.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Refreshable;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class DownloadPagerFragment extends Fragment implements ViewPager.OnPageChangeListener, Refreshable {

    private static final String TAG = "DownloadPagerFragment";

    /**
     * These two constants are the adapter positions of the pages and the cases used to choose what
     * each position shows.
     */
    private static final int DOWNLOAD = 0;
    private static final int CONVERSION = 1;

    /**
     * Set once in onCreate: 2 when offline conversion is supported, otherwise 1, so position
     * CONVERSION is never requested in the second case.
     */
    private int numOfPages;
    private PagerAdapter mPagerAdapter;
    /**
     * Kept on the fragment rather than the view, so a recreated view in onViewCreated opens on the
     * page last selected.
     */
    private int mCurrentPage; // from start:0

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        numOfPages = Utils.isSupportOfflineConversion() ? 2 : 1;
        mCurrentPage = DOWNLOAD; // Default is download page
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PageIndicator mIndicator = view.findViewById(R.id.indicator);
        ViewPager mPager = view.findViewById(R.id.pager);

        // The child fragment manager makes the page fragments belong to this fragment, so they
        // follow its lifecycle. The adapter is also kept in a field for refresh().
        mPager.setAdapter(mPagerAdapter = new PagerAdapter(getChildFragmentManager()));
        mIndicator.setViewPager(mPager);
        // Page selections reach onPageSelected through the indicator, which keeps mCurrentPage up
        // to date.
        mIndicator.setOnPageChangeListener(this);

        mPager.setCurrentItem(mCurrentPage);

    }

    /**
     * force is ignored. Because getItemPosition returns POSITION_NONE, every page is discarded and
     * rebuilt. This needs onViewCreated to have run first, since mPagerAdapter is null before
     * that.
     */
    @Override
    public void refresh(final boolean force) {
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPageSelected(int position) {
        this.mCurrentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Lists non-subtitle videos whose convert_task_state is 'none', meaning rows with no
     * conversion task. The sort puts waiting, downloading, paused and failed rows (rank 0) before
     * completed ones (rank 1), and orders rows of equal rank by _id.
     */
    private Fragment getDownloadFragment() {

        String[] selectionArgs = new String[]{
                Common.VideoType.SUBTITLE.toString(),
        };

        Fragment frag = DownloadFragment.newInstance();
        Bundle bundle = new Bundle();

        bundle.putString("selection", "videoType != ?  and convert_task_state = 'none' ");
        bundle.putStringArray("selectionArgs", selectionArgs);
        bundle.putString("sortOrder",
                "case status  when 'waiting' then 0  when 'downloading' then 0  when 'paused' then 0  when 'failed' then 0  when 'completed' then 1  end, _id asc");
        bundle.putBoolean("is_login", true);

        frag.setArguments(bundle);

        return frag;
    }

    /**
     * Lists non-subtitle videos that have a conversion task on the current server and, for
     * non-managers, only those they own. The order of the arguments must match the order of the ?
     * placeholders: the type, then the IP pattern, then the account. For example, a non-manager
     * gets three arguments and a manager gets two.
     */
    private Fragment getConversionFragment() {

        String account = Common.getCurrentAccount(getActivity());
        boolean isAdmin = Common.isManager(getActivity());
        List<String> selectArgsList = new ArrayList<>();

        selectArgsList.add(Common.VideoType.SUBTITLE.toString());
        // The % signs make the LIKE match any convert_task_ds_ip value that contains the current
        // IP.
        selectArgsList.add("%" + ConnectionManager.getRealIp() + "%");
        String selection = "videoType != ? and convert_task_state != 'none'  and convert_task_ds_ip like ? ";
        if (!isAdmin) {
            selection += " and convert_task_owner = ? ";
            selectArgsList.add(account);
        }
        String[] selectArgs = selectArgsList.toArray(new String[]{});

        Fragment frag = ConversionFragment.newInstance();
        Bundle bundle = new Bundle();

        bundle.putString("selection", selection);
        bundle.putStringArray("selectionArgs", selectArgs);
        // Tasks in wait, process, stop or error rank 0 and come before tasks that are done (rank
        // 1). Within a rank, tasks are ordered by _id.
        bundle.putString("sortOrder",
                "case convert_task_state  when 'wait' then 0  when 'process' then 0  when 'stop' then 0  when 'error' then 0  when 'done' then 1  end, _id asc");
        bundle.putBoolean("is_login", true);

        frag.setArguments(bundle);

        return frag;
    }

    private class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called whenever the pager needs a page, including after refresh(), so a new fragment is
         * built each time with fresh account and IP values.
         */
        @Override
        public Fragment getItem(int i) {
            // Any position other than DOWNLOAD or CONVERSION gets this empty Fragment.
            Fragment fragment = new Fragment();
            switch (i) {
                case DOWNLOAD:
                    fragment = getDownloadFragment();
                    break;
                case CONVERSION:
                    fragment = getConversionFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return numOfPages;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case DOWNLOAD:
                    return getString(R.string.download);
                case CONVERSION:
                    return getString(R.string.offline_conversion_tab_title);
                default:
                    break;
            }
            return "";
        }

        /**
         * Returning POSITION_NONE for every object is what makes notifyDataSetChanged replace all
         * pages, not just reposition them.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }
}
