/*
 * Builds a five-column settings grid shown inside a browse fragment, with one card per
 * SettingItem: login info, video settings, and subtitle settings only when
 * Utils.supportAutoDlSubtitle() is true. onCreate fills the adapter and then calls setupFragment
 * to install the grid presenter and listeners. A click reads the item's type and starts the
 * matching activity with a scene transition. SettingItem resolves its icon and title from a
 * Context once, in its constructor, so the adapter holds ready values.
 */
package com.zalvono.dsvideo.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.core.app.ActivityOptionsCompat;
import android.view.View;

import com.zalvono.dsvideo.BackgroundHelper;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.presenter.SettingCardPresenter;

public class SettingsGirdFragment extends VerticalGridSupportFragment implements
        androidx.leanback.app.BrowseSupportFragment.MainFragmentAdapterProvider {
    /**
     * Column count for the grid; only two or three cards are ever added, so all of them sit in the
     * first row, e.g. three items fill columns one to three and leave two empty.
     */
    private static final int NUM_COLUMNS = 5;
    private BrowseSupportFragment.MainFragmentAdapter mainFragmentAdapter;
    private ArrayObjectAdapter mSettingAdapter;
    private BackgroundHelper mBackgroundHelper;

    public SettingsGirdFragment() {
        // Created in the constructor so it exists before any lifecycle call;
        // getMainFragmentAdapter hands this same instance to a hosting BrowseSupportFragment.
        this.mainFragmentAdapter = new BrowseSupportFragment.MainFragmentAdapter<>(this);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        // The adapter picks a presenter by the item's class, so every SettingItem is drawn by
        // SettingCardPresenter.
        presenterSelector.addClassPresenter(SettingItem.class, new SettingCardPresenter());

        mBackgroundHelper = new BackgroundHelper(this);
        mSettingAdapter = new ArrayObjectAdapter(presenterSelector);
        // Items are added in display order; with the subtitle entry the grid shows three cards,
        // without it two.
        mSettingAdapter.add(new SettingItem(getActivity(), SettingItem.TYPE_LOGIN_INFO));
        mSettingAdapter.add(new SettingItem(getActivity(), SettingItem.TYPE_VIDEO_SETTING));

        if (Utils.supportAutoDlSubtitle()) {
            mSettingAdapter.add(new SettingItem(getActivity(), SettingItem.TYPE_SUBTITLE_SETTING));
        }

        // Goes through the host that the browse fragment sets on this adapter, so that host must
        // already be set when onCreate runs.
        getMainFragmentAdapter().getFragmentHost().showTitleView(false);

        setAdapter(mSettingAdapter);
        setTitle(getString(R.string.settings));
        setupFragment();
    }

    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Called before super.onDestroy, on the helper created in onCreate.
        mBackgroundHelper.clearBackgroundTask();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreate has already run, so mBackgroundHelper is set by the time the view exists.
        mBackgroundHelper.setBackgroundToDefault();
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Clicks on objects of any other class do nothing.
            if (item instanceof SettingItem) {
                // check which setting item is clicked
                int type = ((SettingItem)item).getType();

                // build up next activity to open
                Class<?> nextActivity = null;
                // Maps each of the three SettingItem type constants to the activity that edits
                // that setting.
                switch (type) {
                    case SettingItem.TYPE_LOGIN_INFO:
                        nextActivity = LoginInfoActivity.class;
                        break;
                    case SettingItem.TYPE_VIDEO_SETTING:
                        nextActivity = VideoSettingsActivity.class;
                        break;
                    case SettingItem.TYPE_SUBTITLE_SETTING:
                        nextActivity = SubtitleSettingsActivity.class;
                        break;
                }

                Intent intent = new Intent(SettingsGirdFragment.this.getActivity(), nextActivity);

                // The options bundle is built from the host activity and passed with the intent,
                // so the new activity opens with a scene transition.
                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        SettingsGirdFragment.this.getActivity())
                        .toBundle();

                SettingsGirdFragment.this.startActivity(intent, bundle);
            }
        }
    }

    /**
     * Selection has no effect; the listener body is empty.
     */
    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
        }
    }

    /**
     * Called once from onCreate: sets a VerticalGridPresenter with NUM_COLUMNS columns and
     * attaches the click and selection listeners.
     */
    private void setupFragment() {
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(NUM_COLUMNS);
        setGridPresenter(gridPresenter);

        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
    }

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mainFragmentAdapter;
    }

    /**
     * Setting item to carry data type and necessary data
     */
    public static class SettingItem {

        /* Setting item type */
        public static final int TYPE_LOGIN_INFO = 0;
        public static final int TYPE_VIDEO_SETTING = 1;
        public static final int TYPE_SUBTITLE_SETTING = 2;

        private int mType;
        private int mIconRes;
        private String mTitle;

        /**
         * Stores the type and looks up the icon resource and title string for it; a type outside
         * the three constants leaves the icon at 0 and the title null.
         */
        public SettingItem(Context context, int type) {
            mType = type;
            switch (mType) {
                case TYPE_LOGIN_INFO:
                    mIconRes = R.drawable.icon_default_person;
                    mTitle = context.getString(R.string.login_information);
                    break;
                case TYPE_VIDEO_SETTING:
                    mIconRes = R.drawable.icon_default_video_setting;
                    mTitle = context.getString(R.string.settings_video);
                    break;
                case TYPE_SUBTITLE_SETTING:
                    mIconRes = R.drawable.icon_default_subtitle_setting;
                    mTitle = context.getString(R.string.settings_subtitle);
                    break;
            }
        }

        public int getType() {
            return mType;
        }

        public int getIconRes() {
            return mIconRes;
        }

        public String getTitle() {
            return mTitle;
        }
    }
}
