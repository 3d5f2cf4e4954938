/*
 * Abstract RecyclerView fragment that shows a folder's contents, loading them through
 * mFCListDownloader and handing each result to mAdapter via setFolderList. A click on a folder
 * entry passes only the folder id, with no scroll state, to mListener. A click on a video opens
 * VideoInfoActivity directly, except in TV show libraries. There it first fetches the episode's
 * details under a progress dialog to learn the show id. refresh clears the list and reloads it,
 * and errors show a dialog whose button can lead to the login page.
 */
package com.zalvono.dsvideo.folder;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.ContentRecyclerFragment;
import com.zalvono.dsvideo.ErrorCode;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.VideoInfoActivity;
import com.zalvono.dsvideo.VideoItem;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.loader.FolderContentLoader;
import com.zalvono.dsvideo.loader.OnLoadFolderContentListener;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.dsvideo.vos.video.FolderContentVo.FolderContent;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.util.List;

abstract public class FolderContentRecyclerFragment extends ContentRecyclerFragment implements OnFolderItemClickListener{

    protected List<FolderContent> mFolderContentList;
    protected FolderRecyclerViewAdapter mAdapter;
    /**
     * Must be assigned before refresh is called, because refresh uses it without a null check.
     */
    FolderContentLoader mFCListDownloader;

    OnFolderChangeListener mListener;

    public interface OnFolderChangeListener {
        /**
         * Receives the folder id string, and the list state argument is always null from this
         * class.
         */
        void onFolderChange(String folderId,  Parcelable listViewState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.folder_content, menu);
        if (mIsLargeScreen) {
            MenuItem menuItem = menu.findItem(R.id.menu_navigation);
            if (menuItem != null) {
                MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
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
     * Passing null clears the adapter; setupEmptyView gets the same value to decide whether the
     * empty state shows.
     */
    public void setFolderList(List<FolderContent> folderList) {
        mFolderContentList = folderList;
        if (mAdapter != null) {
            mAdapter.setFolderContentList(mFolderContentList);
            mAdapter.notifyDataSetChanged();
        }
        setupEmptyView(mFolderContentList);
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder recyclerHolder, Object item) {
        // Items that are not FolderContent are ignored.
        if (item instanceof FolderContent){
            onFolderItemClick((FolderContent) item);
        }
    }

    @Override
    public void onFolderItemClick(FolderContent folderContent) {
        // Only the type "folder" navigates; every other type is treated as a video.
        if (folderContent.getType().equals("folder")) {
            String folderContentId =folderContent.getId();
            if (mListener != null) {
                mListener.onFolderChange(folderContentId, null);
            }

        }else{
            String folderContentId =folderContent.getId();
            String videoId = folderContent.getAddition().getVideo().getId();
            String data = folderContent.getAddition().getVideo().getDate();
            String videoType = getLibrary().getVideoType().toString();
            // TV show episodes need the show id, which the folder entry does not provide here, so
            // a server lookup runs before the details screen opens.
            if (getLibrary().getVideoType() == Common.VideoType.TVSHOW) {
                getTVShowIdAndShowInfo(videoId, folderContentId, data);
            } else {
                Intent intent = new Intent(getActivity(), VideoInfoActivity.class);
                intent.putExtra("library_id", getLibrary().getId());
                intent.putExtra("id", videoId);
                intent.putExtra("type", videoType);
                intent.putExtra("file_id", folderContentId);
                intent.putExtra("date", data);
                // Uses request code 4, the same one the list fragment uses for the details screen.
                startActivityForResult(intent, 4);

            }
        }
    }

    private void getTVShowIdAndShowInfo(final String videoId, final String folderContentId, final String date){
        // Every callback below dismisses this dialog, including the certificate error path, so it
        // never stays on screen after the request ends.
        showProgressDialog();
        ConnectionManager.getVideoInfo(Common.VideoType.TVSHOW_EPISODE, videoId, new ConnectionManager.VideoListListener() {
            @Override
            public void onGetVideoList(VideoItems videoItems) {
                dismissProgressDialog();
                // With an empty result the dialog closes and nothing opens.
                if (videoItems.getVideos().size() == 0) return;
                final VideoItem video = (VideoItem) videoItems.getVideos().get(0);
                // Only the show id comes from the fetched episode; the id, file id and date passed
                // on are the ones the click supplied.
                String tvShowId = video.getTVShowId();
                Intent intent = new Intent(getActivity(), VideoInfoActivity.class);
                intent.putExtra("library_id", getLibrary().getId());
                intent.putExtra("tv_show_id", tvShowId);
                intent.putExtra("id", videoId);
                intent.putExtra("type", Common.VideoType.TVSHOW_EPISODE.toString());
                intent.putExtra("file_id", folderContentId);
                intent.putExtra("date", date);
                startActivityForResult(intent, 4);
            }
            @Override
            public void onGetError(final int errNo) {
                dismissProgressDialog();
                // Error code 105 opens the login page when the dialog's button is clicked.
                showError(ErrorCode.getErrStrWithCode(errNo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (errNo == 105) {
                            Utils.showLoginPage(getContext());
                        }
                    }
                });
            }
            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                // A certificate fingerprint failure only closes the dialog, with no message shown.
                dismissProgressDialog();
            }
        });
    }

    @Override
    public void refresh(boolean forceDownload) {
        // Clears the list before reloading; unlike the list fragment, no scroll state is saved or
        // restored.
        setFolderList(null);
        mFCListDownloader.refresh(forceDownload, new OnLoadFolderContentListener() {
            @Override
            public void onLoadFolderContent(FolderContentVo folderContentVo) {
                List<FolderContent> folderList = folderContentVo.getData().getFolderContents();
                setFolderList(folderList);
            }

            @Override
            public void onGetError(final int errNo) {
                showError(ErrorCode.getErrStrWithCode(errNo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (errNo == 105) {
                            Utils.showLoginPage(getContext());
                        }
                    }
                });
                // On failure the list is cleared so the empty view shows instead of stale rows.
                setFolderList(null);
            }
        });
    }

}
