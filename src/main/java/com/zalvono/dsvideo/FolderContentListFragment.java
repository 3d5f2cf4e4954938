/*
 * Shows one folder's contents (subfolders and videos) in a list or grid supplied by a subclass,
 * and reacts when the user taps an entry. The subclass builds the view and adapter, and this base
 * class keeps the item list, the empty-state view and the adapter in step through setFolderList.
 * Tapping a folder fetches that folder's entries and passes them to OnFolderChangeListener.
 * Tapping a video opens VideoInfoActivity, and a TV show first needs an episode lookup to find its
 * show id. refresh either reloads the list through FolderContentListDownloader or only redraws the
 * current data.
 */
package com.zalvono.dsvideo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvono.dsvideo.MainFragmentPagerActivity.VideoType;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.dsvideo.vos.video.VideoListVo;
import com.zalvono.dsvideo.vos.video.VideoVo;

import java.io.IOException;
import java.util.List;

/**
 * Subclasses must assign mAbsListView before onActivityCreated runs. Their setAdapter must assign
 * mAdapter and attach it to mAbsListView.
 */
public abstract class FolderContentListFragment extends BasicFragment implements
        AdapterView.OnItemClickListener, Refreshable {
    /**
     * Sent as a string in server requests and intents. In the grid subclass and popup menu, TVSHOW
     * entries are treated as TVSHOW_EPISODE.
     */
    protected MainFragmentPagerActivity.VideoType mVideoType;
    /**
     * A null list means loading is still in progress, and setupEmptyView then shows the spinner
     * instead of "no data".
     */
    protected List<FolderContentVo.FolderContent> mFolderContentList;
    protected FolderContentListAdapter mAdapter;
    /**
     * Set in onCreate to the arguments, or to an empty bundle, so later getBoolean calls always
     * have a bundle to read.
     */
    protected Bundle mBundle;
    protected String mLibraryId;
    protected int mTotal;
    /**
     * Must be set before a folder entry is tapped, because onItemClick calls it directly.
     */
    OnFolderChangeListener mListener;
    /**
     * When this is null, refresh(true) does nothing.
     */
    FolderContentListDownloader mFCListDownloader;
    protected AbsListView mAbsListView;

    /**
     * Always false here. The grid subclass passes it to Common.getProperImageSize.
     */
    public static boolean isInfoPage() {
        return false;
    }

    /**
     * Receives the tapped subfolder's entries, the total the server reported and that subfolder's
     * id.
     */
    public interface OnFolderChangeListener {
        void onFolderChange(List<FolderContentVo.FolderContent> contentList, int total, String id);
    }

    /**
     * Pages by offset and limit, and the result comes back through the listener. refresh asks for
     * offset 0 and limit 1000.
     */
    public interface FolderContentListDownloader {
        void downloadFolderContentList(int offset, int limit,
                final ConnectionManager.GetFolderContentListener mListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBundle = getArguments();
        if (null == mBundle) {
            mBundle = new Bundle();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps the list, listener and downloader fields, which newInstance
        // sets directly, when the activity is recreated.
        setRetainInstance(true);

        mAbsListView.setOnItemClickListener(this);

        // Fast scrolling is off unless the "is_fastscroll" argument is true.
        boolean isFastScroll = mBundle.getBoolean("is_fastscroll", false);
        mAbsListView.setFastScrollEnabled(isFastScroll);

        // Sets the empty view's state before the adapter exists, so a list that is still null
        // shows the spinner right away.
        setupEmptyView(mFolderContentList);
        setAdapter();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-set the adapter after the next layout so that the column layout
        // is re-calculated for the new size.
        // Post a runnable because the gridView has not changed its size yet.
        final ViewTreeObserver observer = mAbsListView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The 200 ms delay gives the grid time to take on its new size before setAdapter
                // recomputes the column width.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setAdapter();
                    }
                }, 200);
                // Remove myself, I have done my job, I do not want this anymore
                mAbsListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * May be called before views or the adapter exist, as newInstance does. The list is then only
     * stored, and setAdapter picks it up later.
     */
    public void setFolderList(List<FolderContentVo.FolderContent> res) {
        mFolderContentList = res;
        if (null != mAdapter) {
            mAdapter.setFolderContentList(res);
        }

        setupEmptyView(res);
    }

    /**
     * A null list (still loading) or a non-empty one shows the spinner with "processing". Only an
     * empty list, for example size 0, shows "no data" without the spinner. AbsListView displays
     * the empty view only while the adapter has no rows.
     */
    public void setupEmptyView(List<FolderContentVo.FolderContent> res) {
        if (null != mAbsListView) {
            View view = mAbsListView.getEmptyView();
            if (null != view) {
                if (null == res || res.size() != 0) {
                    view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.tv_loading)).setText(R.string.processing);
                } else {
                    view.findViewById(R.id.progress).setVisibility(View.GONE);
                    ((TextView) view.findViewById(R.id.tv_loading)).setText(R.string.no_data);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The entry is read from the adapter, so the position matches what is on screen.
        final FolderContentVo.FolderContent folderContent = (FolderContentVo.FolderContent) parent
                .getAdapter().getItem(position);
        // Any type other than "folder" is treated as a video and must carry addition.video data.
        if (folderContent.getType().equals("folder")) {
            showProgressDialog();
            final String folderId = folderContent.getId();
            // Loads the first 1000 entries of the folder, starting at offset 0.
            ConnectionManager.getFolderContent(folderId, mVideoType.toString(), mLibraryId, 0, 1000, new ConnectionManager.GetFolderContentListener() {
                @Override
                public void onGetFolderContent(FolderContentVo result) {
                    dismissProgressDialog();
                    // When the result carries an error, the dialog is already closed and nothing
                    // else happens.
                    if (null == result.getError()) {
                        mListener.onFolderChange(result.getData().getFolderContents(), result.getData().getTotal(), folderId);
                    }
                }

                @Override
                public void onGetError(final int error) {
                    dismissProgressDialog();
                    showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Error code 105 opens the login page once the user dismisses the
                            // error dialog.
                            if (error == 105) {
                                Utils.showLoginPage();
                            }
                        }
                    });
                }
            });

        } else {
            final String fileId = folderContent.getId();
            final String videoId = folderContent.getAddition().getVideo().getId();
            final String date = folderContent.getAddition().getVideo().getDate();
            final String type = mVideoType.toString();
            // TV show entries need the show id, which only the episode info provides.
            if (mVideoType == MainFragmentPagerActivity.VideoType.TVSHOW)
                getTVShowIdAndShowInfo(videoId, fileId, date);
            else {
                // Show VideoInfoActivity
                Intent intent = new Intent(getActivity(), VideoInfoActivity.class);
                intent.putExtra("library_id", mLibraryId);
                intent.putExtra("id", videoId);
                intent.putExtra("type", type);
                intent.putExtra("file_id", fileId);
                intent.putExtra("date", date);
                // Opens the info screen with request code 4.
                startActivityForResult(intent, 4);
            }
        }
    }

    /**
     * Queries the episode info for videoId and takes the TV show id from the first returned video.
     * It then opens VideoInfoActivity with the episode type. An empty result only closes the
     * progress dialog.
     */
    private void getTVShowIdAndShowInfo(final String videoId, final String fileId, final String date) {
        showProgressDialog();
        ConnectionManager.getVideoInfo(MainFragmentPagerActivity.VideoType.TVSHOW_EPISODE, videoId, new ConnectionManager.VideoListListener() {
            @Override
            public void onGetVideoList(VideoListVo result) {
                dismissProgressDialog();

                if (result.getData().getVideos().size() != 0) {
                    final VideoVo video = result.getData().getVideos().get(0);
                    String tvshowId = video.getTVShowId();

                    Intent intent = new Intent(getActivity(), VideoInfoActivity.class);
                    intent.putExtra("library_id", mLibraryId);
                    intent.putExtra("tv_show_id", tvshowId);
                    intent.putExtra("id", videoId);
                    intent.putExtra("type", MainFragmentPagerActivity.VideoType.TVSHOW_EPISODE.toString());
                    intent.putExtra("file_id", fileId);
                    intent.putExtra("date", date);
                    startActivityForResult(intent, 4);
                }
            }


            @Override
            public void onGetError(final int error) {
                dismissProgressDialog();
                showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (error == 105) {
                            Utils.showLoginPage();
                        }
                    }
                });
            }
        });
    }

    /**
     * Keeps the fragment's type and the adapter's type the same, for later bindings and popup
     * menus.
     */
    public void setVideoType(MainFragmentPagerActivity.VideoType type) {
        mVideoType = type;
        if (null != mAdapter) {
            mAdapter.setVideoType(type);
        }
    }

    public AbsListView getAbsListView() {
        return mAbsListView;
    }

    /**
     * Called from onActivityCreated and again after a configuration change, so it must build a
     * fresh adapter from the current mFolderContentList each time.
     */
    public abstract void setAdapter();

    /**
     * Base adapter that serves rows from the shared list. Subclasses provide the row views and
     * isGrid.
     */
    public static abstract class FolderContentListAdapter extends BaseAdapter {
        protected Context mContext;
        protected List<FolderContentVo.FolderContent> mFolderContentList;
        protected MainFragmentPagerActivity.VideoType mVideoType;
        /**
         * Stays false when the API version lookup throws IOException.
         */
        protected boolean mHasWatchRatio = false;
        /**
         * View-type ids returned by getItemViewType. Each id must be below TYPE_COUNT.
         */
        protected static int TYPE_VIDEO = 0;
        protected static int TYPE_FOLDER = 1;
        protected static int TYPE_COUNT = 2;

        abstract boolean isGrid();

        public FolderContentListAdapter(Context c, MainFragmentPagerActivity.VideoType type, List<FolderContentVo.FolderContent> videoList) {
            mContext = c;
            mFolderContentList = videoList;
            mVideoType = type;

            try {
                // Watch ratios are shown only for API version 2 or above. For example, a maximum
                // version of 1 gives false and 2 gives true.
                int folderApiVersion = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Folder");
                mHasWatchRatio = folderApiVersion >= 2;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, which lets the empty view appear.
            return (mFolderContentList != null ? mFolderContentList.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            return (mFolderContentList != null ? mFolderContentList.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids change whenever the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Placeholder that subclasses override to build the real row.
            return null;
        }

        /**
         * Notifies the view so rows are rebuilt from the new list. A null list gives zero rows.
         */
        public void setFolderContentList(List<FolderContentVo.FolderContent> videoList) {
            this.mFolderContentList = videoList;
            notifyDataSetChanged();
        }

        public List<FolderContentVo.FolderContent> getFolderContentList() {
            return mFolderContentList;
        }

        public void setVideoType(MainFragmentPagerActivity.VideoType type) {
            mVideoType = type;
        }

        /**
         * Builds the play popup for one entry. Choosing any item fetches that video's info and
         * opens VideoInfoActivity with its files, title, date and id. TVSHOW entries are looked up
         * as episodes.
         */
        protected PopupMenu getPopupMenu(final int position, View anchor) {
            final VideoType type;
            final FolderContentVo.FolderContent folderContent = mFolderContentList.get(position);

            if (mVideoType == MainFragmentPagerActivity.VideoType.TVSHOW) {
                type = MainFragmentPagerActivity.VideoType.TVSHOW_EPISODE;
            } else {
                type = mVideoType;
            }

            PopupMenu popupMenu = new PopupMenu(mContext, anchor);
            popupMenu.inflate(R.menu.popup_menu_play);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The chosen menu item is not checked, so every item in popup_menu_play
                    // triggers the same lookup.
                    ConnectionManager.getVideoInfo(type, folderContent.getAddition().getVideo().getId(), new ConnectionManager.VideoListListener() {
                        @Override
                        public void onGetVideoList(VideoListVo result) {
                            // An empty video list is ignored and no screen opens.
                            if (result.getData().getVideos().size() == 0) return;
                            VideoVo video = result.getData().getVideos().get(0);
                            Intent intent = new Intent(mContext, VideoInfoActivity.class);
                            intent.putExtra("files", video.getAdditional().getFiles());
                            intent.putExtra("file_id", folderContent.getId());
                            intent.putExtra("video_title", video.getTitle());
                            intent.putExtra("date", video.getDate());
                            intent.putExtra("id", video.getId());
                            intent.putExtra("type", type.toString());
                            // Starts from mContext rather than the fragment, so no result comes
                            // back to the fragment.
                            mContext.startActivity(intent);
                        }

                        @Override
                        public void onGetError(int error) {
                            // Popup errors appear as a short toast rather than a dialog.
                            Toast.makeText(mContext, ErrorCode.getErrStrWithCode(error), Toast.LENGTH_SHORT).show();
                        }
                    });

                    return true;
                }
            });
            return popupMenu;
        }

    }

    /**
     * With true, this clears the list and downloads entries 0 to 1000 again. With false, it only
     * redraws the rows the adapter already has.
     */
    @Override
    public void refresh(boolean isReloadData) {
        if (isReloadData) {
            if (null != mFCListDownloader) {
                // Setting the list to null shows the spinner while the download runs.
                setFolderList(null);

                mFCListDownloader.downloadFolderContentList(0, 1000,
                        new ConnectionManager.GetFolderContentListener() {
                            // Errors are ignored, so the list stays null and the spinner remains.
                            @Override
                            public void onGetError(int error) {

                            }

                            @Override
                            public void onGetFolderContent(FolderContentVo result) {
                                // A result with an error also leaves the list null and the spinner
                                // showing.
                                if (null != result.getError()) return;
                                List<FolderContentVo.FolderContent> folderContentList = result.getData().getFolderContents();
                                setFolderList(folderContentList);
                            }
                        });
            }
        }
        else {
            if (null != mAdapter) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
