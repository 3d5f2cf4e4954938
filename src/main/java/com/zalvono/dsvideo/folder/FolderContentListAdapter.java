/*
 * Base list adapter for a folder's contents. It holds the list it is given and serves counts and
 * items by position from it, with getView returning no view at this level. The constructor asks
 * the server for the highest version of the folder API and sets mHasWatchRatio from it.
 * showPopupMenu opens a play menu whose click fetches the video's details and then starts
 * VideoInfoActivity with them as extras.
 */
package com.zalvono.dsvideo.folder;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.VideoInfoActivity;
import com.zalvono.dsvideo.VideoItem;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.io.IOException;
import java.util.List;

abstract public class FolderContentListAdapter extends BaseAdapter implements FolderAdapter {

    protected Context mContext;
    protected List<FolderContentVo.FolderContent> mFolderContentList;
    protected Common.VideoType mVideoType;
    /**
     * Stays false when the version lookup throws an IOException, so watch ratio is treated as
     * unavailable.
     */
    protected boolean mHasWatchRatio = false;

    /**
     * Row view type ids, 0 for videos and 1 for folders, with TYPE_COUNT as the number of types.
     */
    protected static int TYPE_FOLDER = 1;
    protected static int TYPE_VIDEO = 0;
    protected static int TYPE_COUNT = 2;

    public FolderContentListAdapter(Context context, Common.VideoType videoType, List<FolderContentVo.FolderContent> folderList){
        mContext = context;
        mFolderContentList = folderList;
        mVideoType = videoType;

        try {
            // Watch ratio is only available from version 2 of the folder API
            int maxVersion = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Folder");
            // For example, a max version of 1 gives false, and 2 or 3 give true.
            mHasWatchRatio = (maxVersion >= 2);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return (mFolderContentList != null) ? mFolderContentList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for any position while no list has been set.
        return (mFolderContentList != null) ? mFolderContentList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list is replaced or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public void setFolderContentList(List<FolderContentVo.FolderContent> folderContentList) {
        // Keeps the caller's list reference, then notifies so the list redraws with it.
        mFolderContentList = folderContentList;
        notifyDataSetChanged();
    }

    public void setVideoType(Common.VideoType videoType) {
        mVideoType = videoType;
    }

    protected void showPopupMenu(final FolderContentVo.FolderContent folderContent, final View view){
        // In a TV show library the folder entries are episodes, so TVSHOW becomes TVSHOW_EPISODE
        // and every other type passes through unchanged.
        final Common.VideoType videoType = mVideoType == Common.VideoType.TVSHOW ? Common.VideoType.TVSHOW_EPISODE : mVideoType;
        PopupMenu popupMenu = new PopupMenu(mContext, view);
        popupMenu.inflate(R.menu.popup_menu_play);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The listener does not check which menu item was chosen, so any item starts the
                // same asynchronous details lookup, and returning true marks the click as handled.
                ConnectionManager.getVideoInfo(videoType, folderContent.getAddition().getVideo().getId(), new ConnectionManager.VideoListListener() {
                            @Override
                            public void onGetVideoList(VideoItems videoItems) {
                                // The first video in the result supplies the title, date and id
                                // passed on to the details screen.
                                final VideoItem video = (VideoItem) videoItems.getVideos().get(0);
                                Intent intent = new Intent(mContext, VideoInfoActivity.class);
                                // The file list and poster mtime are added only when the response
                                // carries additional info.
                                if (video.getAdditional() != null) {
                                    intent.putExtra("files", video.getAdditional().getFiles());
                                }
                                // file_id comes from the folder entry, not from the fetched video.
                                intent.putExtra("file_id", folderContent.getId());
                                intent.putExtra("video_title", video.getTitle());
                                intent.putExtra("date", video.getDate());
                                intent.putExtra("id", video.getId());
                                intent.putExtra("type", videoType.toString());
                                if (video.getAdditional() != null) {
                                    intent.putExtra("key_post_mtime", video.getAdditional().getPosterMtime());
                                }
                                mContext.startActivity(intent);
                            }
                            @Override
                            public void onGetError(int errNo) {
                            }
                            @Override
                            public void onCertFingerprintError(CertificateFingerprintException e) {
                            }
                        });
                return true;
            }
        });
        popupMenu.show();
    }
}
