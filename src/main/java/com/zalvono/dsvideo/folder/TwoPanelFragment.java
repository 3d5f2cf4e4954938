/*
 * Shows a library's folder tree in two panes: the left list holds the contents of one folder, and
 * the right pane shows the folder picked there as a sectioned grid or list, chosen by
 * Common.sNavigationMode. Navigation state lives in mCurrentStateData. Opening a folder from the
 * right pane pushes that state onto mStack and moves the right folder into the left pane;
 * onBackPressed pops it again. Each refresh first clears a pane's contents to null, which shows
 * its loading view, then asks FolderContentLoader for the folder and rebuilds the adapter from the
 * result. Picking an item that is not a folder opens VideoInfoActivity; for TV-show libraries the
 * show id is looked up first.
 */
package com.zalvono.dsvideo.folder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.zalvono.dsvideo.BasicFragment;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Refreshable;
import com.zalvono.dsvideo.VideoInfoActivity;
import com.zalvono.dsvideo.VideoItem;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.loader.FolderContentLoader;
import com.zalvono.dsvideo.loader.OnLoadFolderContentListener;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.util.List;
import java.util.Stack;

public class TwoPanelFragment extends BasicFragment implements Refreshable {
    /**
     * Read back from the arguments set by newInstance; supplies the library id and video type, and
     * is passed to every FolderContentLoader.
     */
    private LibraryListVo.Library mLibrary;
    private String mLibraryId;
    private Common.VideoType mVideoType;
    /**
     * Null while a load is pending, so setLeftListAdapter passes null to setupEmptyView and the
     * loading indicator shows.
     */
    private FolderContentVo.FolderContents mLeftFolderContents;
    /**
     * Same null-while-loading rule as the left contents; onCreate starts it non-null.
     */
    private FolderContentVo.FolderContents mRightFolderContents;
    /**
     * One entry is pushed for each folder opened from the right pane. When the stack is empty,
     * onBackPressed does not consume the back press.
     */
    private Stack<StateData> mStack = new Stack<StateData>();
    /**
     * Replaced by a new object on each forward step, but the left click listener and the left load
     * callback edit it in place.
     */
    private StateData mCurrentStateData;
    private Activity mActivity;

    private ListView mLeftListView;
    private ExpandableListView mVideoListView;
    private ExpandableListView mVideoGridView;

    /**
     * First visible row of the left list, saved on each left click so the scroll position survives
     * the adapter rebuild.
     */
    int mIndex;

    /**
     * Pixel offset of that first row. For example, row 12 with its top at -30 gives
     * setSelectionFromTop(12, -30) on the next rebuild.
     */
    int mTop;

    /**
     * One navigation level: the folder listed on the left, the checked row in it, and the folder
     * listed on the right. An empty rightFolderId makes refreshRight skip loading.
     */
    private static class StateData {
        int leftSelectionPos;
        String leftFolderId;
        String rightFolderId;
    }

    /**
     * The library travels as a Serializable argument so onCreate can read it again when the
     * framework recreates the fragment.
     */
    public static TwoPanelFragment newInstance(LibraryListVo.Library library) {
        TwoPanelFragment fragment = new TwoPanelFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("library", library);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-instantiate them;
     * state comes only from the arguments.
     */
    public TwoPanelFragment() {

    }

    /**
     * Handles left-row clicks. It saves the selection and scroll, then for a folder points the
     * right pane at it and reloads only that pane. refreshLeft also fires this listener through
     * performItemClick.
     */
    private AdapterView.OnItemClickListener mMetaDataListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
            mCurrentStateData.leftSelectionPos = pos;
            mIndex = mLeftListView.getFirstVisiblePosition();
            View v = mLeftListView.getChildAt(0);
            mTop = (v == null) ? 0 : v.getTop();
            BaseAdapter adapter = ((BaseAdapter)parent.getAdapter());
            FolderContentVo.FolderContent folderContent = (FolderContentVo.FolderContent) adapter.getItem(pos);

            // Only the type "folder" counts as navigable; every other type is treated as a video
            // and opens its info page.
            if (folderContent.getType().equals("folder")) {
                mCurrentStateData.rightFolderId = folderContent.getId();
                refreshRight(false);
            } else {
                showVideoInfoPage(folderContent);
            }
        }
    };

    /**
     * Item clicks from either right view resolve the row's item and go through the same
     * onRightItemClick path as the adapters' own folder-item callbacks.
     */
    private AdapterView.OnItemClickListener mVideoItemListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            BaseAdapter adapter = ((BaseAdapter) parent.getAdapter());
            FolderContentVo.FolderContent folderContent = (FolderContentVo.FolderContent) adapter.getItem(pos);
            onRightItemClick(folderContent);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity is kept for building adapters and intents and for reaching the window
        // service.
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the fragment to have been made by newInstance. If the bundle holds no library,
        // mVideoType and mLibraryId stay null.
        mLibrary = (LibraryListVo.Library) this.getArguments().getSerializable("library");

        if (mLibrary != null) {
            mVideoType = mLibrary.getVideoType();
            mLibraryId = mLibrary.getId();
        }

        // The first navigation level checks the first left row and has no right folder yet, so the
        // first left load chooses it.
        mCurrentStateData = new StateData();
        mCurrentStateData.leftSelectionPos = 0;
        mCurrentStateData.leftFolderId = "";
        mRightFolderContents = new FolderContentVo.FolderContents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_two_panel, container, false);
        mLeftListView = (ListView) view.findViewById(R.id.metadata_list);
        mVideoListView = (ExpandableListView) view.findViewById(R.id.video_list);
        mVideoGridView = (ExpandableListView) view.findViewById(R.id.video_grid);

        mLeftListView.setEmptyView(view.findViewById(R.id.meta_empty_view));

        // Both right views share one empty view, and setupEmptyView toggles its loading and empty
        // children.
        mVideoListView.setEmptyView(view.findViewById(R.id.empty_view));
        mVideoGridView.setEmptyView(view.findViewById(R.id.empty_view));

        mLeftListView.setOnItemClickListener(mMetaDataListener);
        mVideoGridView.setOnItemClickListener(mVideoItemListener);
        mVideoListView.setOnItemClickListener(mVideoItemListener);

        // Returning true consumes group clicks, so sections cannot collapse. With the indicator
        // removed, groups act as fixed headers that Common.expandAllChild keeps open.
        mVideoListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });
        mVideoListView.setGroupIndicator(null);

        mVideoGridView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });
        mVideoGridView.setGroupIndicator(null);

        // Single-choice mode lets setItemChecked highlight only the folder whose contents the
        // right pane shows.
        mLeftListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this flag, onCreateOptionsMenu is not called and the refresh item never appears.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume reloads the panes with the flag false; only the menu refresh passes true to
        // the loader.
        refresh(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a rotation, the grid waits for its next layout pass and then rebuilds the right
        // adapter 200 ms later, rereading the display width. The listener removes itself, so this
        // runs once per configuration change.
        mVideoGridView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRightListAdapter();
                        }
                    }, 200);

                    // this has been deprecated
                    mVideoGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)  {
        inflater.inflate(R.menu.two_panel_folder_content, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                refresh(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rebuilds the left adapter from the current contents, with null while loading. It then
     * restores the saved scroll and re-checks leftSelectionPos. It runs once before each left
     * request and again with the result.
     */
    private void setLeftListAdapter() {
        List<FolderContentVo.FolderContent> folderContents = (mLeftFolderContents == null ? null : mLeftFolderContents.getFolderContents());
        FolderThumbnailListAdapter adapter = new FolderThumbnailListAdapter(mActivity, mVideoType, folderContents);

        this.setupEmptyView(mLeftListView, folderContents);

        mLeftListView.setAdapter(adapter);
        mLeftListView.setSelectionFromTop(mIndex, mTop);
        mLeftListView.setItemChecked(mCurrentStateData.leftSelectionPos, true);
    }

    /**
     * Builds a new adapter for the mode in Common.sNavigationMode, shows that view and hides the
     * other, so only one right view is visible after each call.
     */
    private void setRightListAdapter() {
        final List<FolderContentVo.FolderContent> folderContents = (mRightFolderContents == null ? null : mRightFolderContents.getFolderContents());

        FolderSectionGridAdapter folderGridAdapter;
        FolderSectionListAdapter folderListAdapter;

        switch (Common.sNavigationMode) {
            case THUMBNAIL_GRID:
                final FolderSectionGridAdapter gridAdapter = new FolderSectionGridAdapter(mActivity, mVideoType);

                gridAdapter.setFolderContentList(folderContents);
                gridAdapter.setOnFolderItemClickListener(new OnFolderItemClickListener() {
                    @Override
                    public void onFolderItemClick(FolderContentVo.FolderContent folderContent) {
                        onRightItemClick(folderContent);
                    }
                });

                folderGridAdapter = gridAdapter;

                // The right pane is sized as two thirds of the screen width. For example, a 1920
                // px wide display passes 1280 to setViewWidth.
                WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int rightListWidth = size.x * 2 / 3;
                gridAdapter.setViewWidth(rightListWidth);

                mVideoGridView.setVisibility(View.VISIBLE);
                mVideoGridView.setAdapter(folderGridAdapter);
                // Every section is opened so all children show, because group clicks cannot expand
                // them.
                Common.expandAllChild(mVideoGridView);

                mVideoListView.setVisibility(View.GONE);

                setupEmptyView(mVideoGridView, folderContents);

                // Once contents exist, the grid adapter is told to redraw 200 ms after being set.
                if (folderContents != null) {
                    try {
                        mVideoListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gridAdapter.notifyDataSetChanged();
                            }
                        }, 200);
                    } catch (Exception e) {}
                }
                break;

            case THUMBNAIL_LIST:
                final FolderSectionListAdapter listAdapter = new FolderSectionListAdapter(mActivity, mVideoType);

                listAdapter.setFolderContentList(folderContents);
                listAdapter.setOnFolderItemClickListener(new OnFolderItemClickListener() {
                    @Override
                    public void onFolderItemClick(FolderContentVo.FolderContent folderContent) {
                        onRightItemClick(folderContent);
                    }
                });

                folderListAdapter = listAdapter;
                // The list adapter also serves as the child-click listener, so clicks on rows
                // inside sections reach it.
                mVideoListView.setOnChildClickListener(folderListAdapter);
                mVideoListView.setAdapter(folderListAdapter);
                mVideoListView.setVisibility(View.VISIBLE);

                Common.expandAllChild(mVideoListView);

                mVideoGridView.setVisibility(View.GONE);

                setupEmptyView(mVideoListView, folderContents);
                break;
        }
    }

    /**
     * Steps one level deeper. The clicked folder's index in the right contents becomes the checked
     * left row, or 0 if it is not found. For example, with A on the left, B on the right, and
     * folder C clicked at index 3 of B: state {A, B} is pushed and the new state has B on the
     * left, row 3 checked and C on the right.
     */
    private void onRightItemClick(FolderContentVo.FolderContent folderContent) {
        if (folderContent.getType().equals("folder")) {
            String childFolderId = folderContent.getId();
            int leftPos = 0;
            if (mRightFolderContents != null) {
                List<FolderContentVo.FolderContent> subFolders = mRightFolderContents.getFolderContents();
                for (int i = 0; i < subFolders.size(); i++) {
                    if (subFolders.get(i).getId().equals(childFolderId)) {
                        leftPos = i;
                        break;
                    }
                }
            }
            // The current object itself is pushed; since mCurrentStateData is then replaced, later
            // edits go to the new level and onBackPressed restores this one as it was.
            mStack.push(mCurrentStateData);
            StateData stateData = new StateData();
            stateData.leftSelectionPos = leftPos;
            stateData.leftFolderId = mCurrentStateData.rightFolderId;
            stateData.rightFolderId = childFolderId;
            mCurrentStateData = stateData;
            // Both panes change folder, so both are reloaded.
            refresh(false);
        } else {
            showVideoInfoPage(folderContent);
        }
    }

    /**
     * An empty list shows the "empty" child. A null list (still loading) or a non-empty one shows
     * "loading"; the list only displays this view while its adapter has no items.
     */
    private void setupEmptyView(AbsListView lv, List<?> list) {
        View emptyView = lv.getEmptyView();
        if (emptyView != null) {
            if (list != null && list.size() == 0) {
                emptyView.findViewById(R.id.loading).setVisibility(View.GONE);
                emptyView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
            } else {
                emptyView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                emptyView.findViewById(R.id.empty).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the info intent from the item's file id and its addition's video id and date; the
     * type extra is the library's video type.
     */
    private void showVideoInfoPage(FolderContentVo.FolderContent folderContent) {
        String fileId = folderContent.getId();
        String id = folderContent.getAddition().getVideo().getId();
        String date = folderContent.getAddition().getVideo().getDate();
        String type = mVideoType.toString();

        // In a TV-show library the item's video id is queried as an episode so its show id can be
        // added before opening the page.
        if (mVideoType == Common.VideoType.TVSHOW) {
            getTVShowIdAndShowInfo(id, fileId, date);
            return;
        }

        Intent intent = new Intent(mActivity, VideoInfoActivity.class);
        intent.putExtra("library_id", mLibraryId);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        intent.putExtra("file_id", fileId);
        intent.putExtra("date", date);
        intent.putExtra("key_post_mtime", folderContent.getVideoMtime());
        intent.putExtra("key_has_backdrop", folderContent.getAddition().getVideo().hasBackDrop());

        startActivity(intent);
    }

    /**
     * Shows a progress dialog while the episode info is requested; success, error and
     * certificate-fingerprint callbacks all dismiss it.
     */
    private void getTVShowIdAndShowInfo(final String videoId, final String fileId, final String date) {
        showProgressDialog();

        ConnectionManager.getVideoInfo(Common.VideoType.TVSHOW_EPISODE,
                videoId,
                new ConnectionManager.VideoListListener() {
                    @Override
                    public void onGetVideoList(VideoItems videoItems) {
                        dismissProgressDialog();

                        // An empty result opens no page.
                        if (videoItems.getVideos().size() == 0)
                            return;

                        VideoItem videoItem = (VideoItem) videoItems.getVideos().get(0);
                        String tvShowId = videoItem.getTVShowId();

                        Intent intent = new Intent(mActivity, VideoInfoActivity.class);
                        intent.putExtra("library_id", mLibraryId);
                        intent.putExtra("tv_show_id", tvShowId);
                        intent.putExtra("id", videoId);
                        intent.putExtra("type", Common.VideoType.TVSHOW_EPISODE.toString());
                        intent.putExtra("file_id", fileId);
                        intent.putExtra("date", date);

                        // The poster mtime is added only when the episode has additional data; the
                        // backdrop flag is always set.
                        if (videoItem.getAdditional() != null)
                            intent.putExtra("key_post_mtime", videoItem.getAdditional().getPosterMtime());
                        intent.putExtra("key_has_backdrop", videoItem.hasTvShowBackdrop());

                        startActivityForResult(intent, 4);
                    }

                    @Override
                    public void onGetError(int errorId) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException e) {
                        dismissProgressDialog();
                    }
                }
        );
    }

    /**
     * Returns true after popping one level and reloading both panes; returns false at the top so
     * the caller can handle back itself.
     */
    public boolean onBackPressed() {
        if (!mStack.empty()) {
            mCurrentStateData = mStack.pop();
            refresh(false);
            return true;
        }

        return false;
    }

    /**
     * The left pane loads first. refreshRight does nothing while no right folder is set; in that
     * case the left result chooses one.
     */
    @Override
    public void refresh(boolean needRemoveAndRequest) {
        refreshLeft(needRemoveAndRequest);
        refreshRight(needRemoveAndRequest);
    }

    /**
     * Clears the left pane, then loads the left folder. The result can pick the right folder,
     * clear the right pane, or leave an existing right load alone.
     */
    private void refreshLeft(boolean needRemoveAndRequest) {
        mLeftFolderContents = null;
        setLeftListAdapter();

        FolderContentLoader loader = new FolderContentLoader(mLibrary, mCurrentStateData.leftFolderId);

        loader.refresh(needRemoveAndRequest, new OnLoadFolderContentListener() {
            @Override
            public void onLoadFolderContent(FolderContentVo folderContentVo) {
                mLeftFolderContents = folderContentVo.getData();
                // Clamps a stale selection. For example, checked row 5 in a list that now has 3
                // items becomes row 0.
                if (mLeftFolderContents != null && mCurrentStateData.leftSelectionPos >= mLeftFolderContents.getFolderContents().size()) {
                    mCurrentStateData.leftSelectionPos = 0;
                }
                setLeftListAdapter();

                if (mLeftFolderContents == null || mLeftFolderContents.getFolderContents().size() == 0) {
                    setRightListAdapter();
                } else {
                    FolderContentVo.FolderContent folderContent = mLeftFolderContents.getFolderContents().get(mCurrentStateData.leftSelectionPos);

                    // A folder selection with no right folder yet is simulated as a click, which
                    // sets rightFolderId and loads it. If a right folder is already set,
                    // refreshRight handles it.
                    if (folderContent.getType().equals("folder")) {
                        if (TextUtils.isEmpty(mCurrentStateData.rightFolderId)) {
                            mLeftListView.performItemClick(mLeftListView, mCurrentStateData.leftSelectionPos, 0);
                        }
                    } else {
                        // A selected video has no folder to show, so the right pane is given empty
                        // contents.
                        mRightFolderContents = new FolderContentVo.FolderContents();
                        setRightListAdapter();
                    }
                }
            }

            @Override
            public void onGetError(int errorType) {
                // On failure the left pane gets empty contents. The right pane is cleared here
                // only if it had no folder of its own to load.
                mLeftFolderContents = new FolderContentVo.FolderContents();
                setLeftListAdapter();

                if (TextUtils.isEmpty(mCurrentStateData.rightFolderId)) {
                    mRightFolderContents = new FolderContentVo.FolderContents();
                    setRightListAdapter();
                }
            }
        });
    }

    /**
     * The folder id is captured so the callbacks can tell whether the user has moved on. For
     * example, after clicking X and then Y, a late answer for X is dropped and cannot overwrite Y.
     */
    private void refreshRight(boolean needRemoveAndRequest) {
        String rightFolderId = mCurrentStateData.rightFolderId;

        if (TextUtils.isEmpty(rightFolderId))
            return;

        mRightFolderContents = null;
        setRightListAdapter();

        FolderContentLoader loader = new FolderContentLoader(mLibrary, rightFolderId);

        loader.refresh(needRemoveAndRequest, new OnLoadFolderContentListener() {
            @Override
            public void onLoadFolderContent(FolderContentVo folderContentVo) {
                if (!TextUtils.equals(rightFolderId, mCurrentStateData.rightFolderId)) return;
                mRightFolderContents = folderContentVo.getData();
                setRightListAdapter();
            }

            @Override
            public void onGetError(int errorType) {
                if (!TextUtils.equals(rightFolderId, mCurrentStateData.rightFolderId)) return;
                mRightFolderContents = new FolderContentVo.FolderContents();
                setRightListAdapter();
            }
        });
    }

}
