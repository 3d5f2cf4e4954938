/*
 * Shows a TV show's detail screen: a two-page pager with tabs for overview and episodes, laid over
 * an optional backdrop image. The content view slides up and down by changing its top margin. A
 * touch drag keeps that margin between 0 and mBottomY, a loaded backdrop sets it to mBottomY, and
 * the episode page's last-watched callback resets it to 0. Intent extras supply the ids passed to
 * the page fragments and to the backdrop URL. Device scanning runs from onStart to onStop, and
 * each device change rebuilds the options menu to show either the select-player item or the
 * playing-now item.
 */
package com.zalvono.dsvideo.tvshow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.tabs.TabLayout;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.DeviceManager;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ToolbarActivity;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.controller.DeviceListVo;

import java.util.Locale;

public class TVShowActivity extends ToolbarActivity implements TVShowEpisodeFragment.FindLastWatchEpisodeListener {

    /**
     * Largest top margin the content may take, so the backdrop shows above it. It is computed once
     * in onCreate and is 0 when there is no backdrop.
     */
    private int mBottomY;

    private View mContent;

    public View getContentView() {
        return mContent;
    }

    /**
     * Taken from the "key_has_backdrop" extra; when false, dragging is ignored and mBottomY stays
     * 0.
     */
    private boolean mHasBackDrop;

    public boolean hasBackDrop() {
        return mHasBackDrop;
    }

    public int getBottomY() {
        return mBottomY;
    }

    private String mLibraryId;
    private String mId;
    private Common.VideoType mVideoType;
    private String mPosterMtime;

    private ViewPager mPager;
    private SimpleDraweeView mBackdrop;

    private DeviceManager mDeviceManager;
    private DeviceManager.OnDeviceChangerListener mDeviceChangerListener;

    /**
     * From the "has_filter" extra and passed to the episode fragment.
     */
    private boolean mHasFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tvshow);
        setToolBar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);
        setDisplayShowTitleEnabled(false);

        boolean isLarge = getResources().getBoolean(R.bool.large_screen);

        TabLayout tabLayout = ((TabLayout) findViewById(R.id.indicator));
        mPager = (ViewPager) findViewById(R.id.pager);
        mBackdrop = (SimpleDraweeView) findViewById(R.id.backdrop);

        //init backdrop
        mHasBackDrop = getIntent().getBooleanExtra("key_has_backdrop", false);
        mContent = findViewById(R.id.content);

        PercentFrameLayout.LayoutParams layoutParams = (PercentFrameLayout.LayoutParams) mBackdrop.getLayoutParams();

        // The backdrop covers the full height on large screens and half the height otherwise.
        if (isLarge) {
            layoutParams.getPercentLayoutInfo().heightPercent = 1.0f;
        } else {
            layoutParams.getPercentLayoutInfo().heightPercent = 0.5f;
        }

        mBackdrop.setLayoutParams(layoutParams);

        TVShowPagerAdapter adapter = new TVShowPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(mPager);

        // Example: a screen 1920 pixels tall on a small device gives 1920 / 3 = 640, and a
        // 168-pixel toolbar leaves mBottomY = 472. A large device starts from 960 instead.
        if (hasBackDrop()) {
            //caculate right bottom y edge.
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);

            if (isLarge) {
                mBottomY = point.y / 2; // Scroll to center at large screen
            } else {
                mBottomY = point.y / 3; // Scroll to 1/3 at small screen
            }
            int actionBarSize = getToolBar().getHeight();

            // The toolbar is usually not yet laid out during onCreate and reports a height of 0,
            // so the theme's action bar size is used instead.
            if (actionBarSize == 0) {
                TypedArray styledAttributes = getTheme().obtainStyledAttributes(
                        new int[]{R.attr.actionBarSize});
                actionBarSize = (int) styledAttributes.getDimension(0, 0);
                styledAttributes.recycle();
            }
            mBottomY -= actionBarSize;
        } else {
            mBottomY = 0;
        }

        // Raw screen Y is used because the view itself moves; coordinates relative to the view
        // would shift under the finger with every step. DOWN records the start point, MOVE applies
        // the change, and both are consumed.
        mContent.setOnTouchListener(new View.OnTouchListener() {
            private int mLastY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (!hasBackDrop()) {
                    return false;
                }

                int y = (int) motionEvent.getRawY();
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE:
                        // Example: a last Y of 500 and a current Y of 480 give an offset of -20,
                        // which moves the content 20 pixels up.
                        int offset = y - mLastY;
                        mLastY = y;
                        move(offset);
                        return true;

                    case MotionEvent.ACTION_DOWN:
                        mLastY = y;
                        return true;
                }

                return false;
            }

            private void move(int offset) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mContent.getLayoutParams();
                int newLayerY = params.topMargin + offset;
                // Clamps the margin to the range 0 to mBottomY. For example, a margin of 10 with
                // an offset of -30 gives -20, which becomes 0.
                if (newLayerY <= 0) { // above top edge
                    newLayerY = 0;
                }
                if (newLayerY >= mBottomY) { // below bottom edge
                    newLayerY = mBottomY;
                }
                moveContent(newLayerY);
            }
        });

        mDeviceManager = DeviceManager.getInstance(this);
        mDeviceChangerListener = new DeviceManager.OnDeviceChangerListener() {
            @Override
            public void onDeviceChange() {
                TVShowActivity.this.supportInvalidateOptionsMenu();
            }
        };

        mLibraryId = getIntent().getStringExtra("library_id");
        mPosterMtime = getIntent().getStringExtra("key_post_mtime");
        mId = getIntent().getStringExtra("id");
        // The extra is upper-cased with Locale.ENGLISH to match the enum constant names. A missing
        // extra throws NullPointerException, and an unknown name makes valueOf throw
        // IllegalArgumentException.
        mVideoType = Common.VideoType.valueOf(getIntent().getStringExtra("type").toUpperCase(Locale.ENGLISH));
        mHasFilter = getIntent().getBooleanExtra("has_filter", false);
        // The "mapper_id" extra picks the backdrop image.
        getBackdrop(getIntent().getStringExtra("mapper_id"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The same listener object is passed to stopScan in onStop, so each start is paired with a
        // stop.
        mDeviceManager.startScan(mDeviceChangerListener);
    }

    @Override
    protected void onStop() {
        mDeviceManager.stopScan(mDeviceChangerListener);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tv_show, menu);

        MenuItem selectMi = menu.findItem(R.id.menu_select_player);
        MenuItem playingMi = menu.findItem(R.id.menu_playing_now);
        // Three states: playing-now when a device is selected, select-player when devices exist
        // but none is selected, and neither when there are no devices.
        if (selectMi != null && playingMi != null) {
            if (mDeviceManager.isDeviceSelected()) {
                selectMi.setVisible(false);
                playingMi.setVisible(true);
            } else if (mDeviceManager.hasAnyDevices()) {
                selectMi.setVisible(true);
                playingMi.setVisible(false);
            } else {
                selectMi.setVisible(false);
                playingMi.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_select_player:
                // Both device dialogs rebuild the menu on any selection change, so the visible
                // item follows the new state.
                mDeviceManager.showDeviceListDialog(this, false,
                        new DeviceManager.OnDeviceSelectChangeListener() {
                            @Override
                            public void onDeviceUnSelected(DeviceListVo.Device device) {
                                TVShowActivity.this.supportInvalidateOptionsMenu();
                            }

                            @Override
                            public void onDeviceSelected(DeviceListVo.Device device) {
                                TVShowActivity.this.supportInvalidateOptionsMenu();
                            }
                        });
                break;

            case R.id.menu_playing_now:
                mDeviceManager.showConnectedDeviceDialog(this,
                        new DeviceManager.OnDeviceSelectChangeListener() {
                            @Override
                            public void onDeviceUnSelected(DeviceListVo.Device device) {
                                TVShowActivity.this.supportInvalidateOptionsMenu();
                            }

                            @Override
                            public void onDeviceSelected(DeviceListVo.Device device) {
                                TVShowActivity.this.supportInvalidateOptionsMenu();
                            }
                        });
                break;

            case android.R.id.home:
                onBackPressed();
        }
        // The superclass is called for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    private void moveContentToTop() {
        moveContent(0);
    }

    private void moveContentToCenter() {
        moveContent(mBottomY);
    }

    /**
     * Movement is done only through the top margin; the layout parameters must be set again for
     * the change to take effect.
     */
    private void moveContent(int y) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mContent.getLayoutParams();
        params.topMargin = y;
        mContent.setLayoutParams(params);
    }

    private void getBackdrop(String id) {
        String url = ConnectionManager.getBackDropUrl(id);
        // When no URL is returned, no image is loaded and the content keeps its current position.
        if (url != null) {
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(url))
                    .build();
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .build();

            mBackdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mBackdrop.setController(controller);
            // Moves the content down to mBottomY so the backdrop shows above it; with no backdrop
            // extra, mBottomY is 0 and the content stays at the top.
            moveContentToCenter();
        }
    }

    @Override
    public void onFindLastWatchEpisode() {
        // Index 1 is the episode page; the content then slides to the top.
        mPager.setCurrentItem(1);
        moveContentToTop();
    }

    /**
     * Serves two fixed pages: overview at index 0 and episodes at index 1. Each fragment is built
     * from the ids read from the intent.
     */
    public class TVShowPagerAdapter extends FragmentStatePagerAdapter {
        public static final int PAGE_INFO = 0;
        public static final int PAGE_EPISODE = 1;
        public static final int PAGE_NUM = 2;

        public TVShowPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_INFO:
                    return TVShowInfoFragment.newInstance(mId, mVideoType, mPosterMtime);
                case PAGE_EPISODE:
                    return TVShowEpisodeFragment.newInstance(mLibraryId, mId, mHasFilter);
                default:
                    // Not reached in practice, since getCount limits positions to 0 and 1.
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case PAGE_INFO:
                    return getString(R.string.overview);
                case PAGE_EPISODE:
                    return getString(R.string.episode);
                default:
                    return "";
            }
        }

        @Override
        public int getCount() {
            return PAGE_NUM;
        }

        @Override
        public int getItemPosition(Object o) {
            // not to use cache
            return POSITION_NONE;
        }

    }
}
