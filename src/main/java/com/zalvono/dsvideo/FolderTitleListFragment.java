/*
 * Shows folder contents as a plain list of titles with type icons, reusing the state and
 * downloading logic of FolderContentListFragment with a list layout and its own adapter.
 * newInstance fills the inherited fields directly. Rows whose type is "folder" get a folder icon
 * and no shortcut button. Other rows get an icon chosen by the video type and a shortcut that
 * opens a one-item "play" popup. Choosing play fetches the video's details, takes the first video
 * returned and starts VideoInfoActivity with its files, title and date plus the row's id; an error
 * shows a toast instead.
 */
package com.zalvono.dsvideo;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.dsvideo.vos.video.VideoListVo;
import com.zalvono.dsvideo.vos.video.VideoVo;

import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class FolderTitleListFragment extends FolderContentListFragment {

    /**
     * Inherited fields are set directly on the new instance; the total is passed in separately
     * from the list rather than taken from its size.
     */
    static FolderTitleListFragment newInstance(MainFragmentPagerActivity.VideoType videoType, String libraryId, List<FolderContentVo.FolderContent> videoList, int total, FolderContentListFragment.OnFolderChangeListener listener, FolderContentListFragment.FolderContentListDownloader downloader) {
        FolderTitleListFragment f = new FolderTitleListFragment();
        f.setFolderList(videoList);
        f.mVideoType = videoType;
        f.mLibraryId = libraryId;
        f.mListener = listener;
        f.mFCListDownloader = downloader;
        f.mTotal = total;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        v = inflater.inflate(R.layout.fragment_pager_list, container, false);
        // The inherited field is typed more generally; here it always holds a ListView, which
        // setAdapter relies on when it casts.
        mAbsListView = (ListView) v.findViewById(R.id.list);
        mAbsListView.setEmptyView(v.findViewById(R.id.empty_view));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds a fresh TitleListAdapter over the current folder list each time it is called, and
     * attaches it to the ListView created in onCreateView.
     */
    @Override
    public void setAdapter() {
        mAdapter = new TitleListAdapter(getActivity(), mVideoType, mFolderContentList); 
        ((ListView)mAbsListView).setAdapter(mAdapter);
    }

    public static class TitleListAdapter extends com.zalvono.dsvideo.FolderContentListFragment.FolderContentListAdapter {

        public TitleListAdapter(Context c, MainFragmentPagerActivity.VideoType videoType, List<FolderContentVo.FolderContent> vidoeList) {
            super(c, videoType, vidoeList);
        }

        @Override
        boolean isGrid() {
            return false;
        }
        /**
         * The poster view is inherited from ImageViewHolder; the holder is stored in the row's tag
         * so recycled rows skip the view lookups.
         */
        public static class ViewHolder extends ImageViewHolder {
            TextView title;
            ImageView shortcut;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.title_list_item, parent, false);
                holder = new ViewHolder();
                holder.poster = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.shortcut = (ImageView)convertView.findViewById(R.id.shortcut);
                convertView.setTag(holder);
            } else {
                // Recycled rows were all inflated by this method, so their tag is always this
                // ViewHolder.
                holder = (ViewHolder) convertView.getTag();
            }
            if (mFolderContentList != null) {
                FolderContentVo.FolderContent folderContent = mFolderContentList.get(position);
                holder.title.setText(folderContent.getTitle());
                
                Drawable icon;
                // Only the exact type string "folder" counts as a folder; every other value is
                // treated as a video row.
                if (folderContent.getType().equals("folder")) {
                    icon = mContext.getResources().getDrawable(R.drawable.icon_folder);
                    holder.shortcut.setVisibility(View.GONE);
                    
                } else {
                    // For example, TV_RECORD gets the recording icon, while any type not listed
                    // here falls back to the movie icon.
                    switch (mVideoType) {
                        case MOVIE:
                            icon = mContext.getResources().getDrawable(R.drawable.icon_movie);
                            break;
                        case TVSHOW:
                            icon = mContext.getResources().getDrawable(R.drawable.icon_tvshow);
                            break;
                        case HOME_VIDEO:
                            icon = mContext.getResources().getDrawable(R.drawable.icon_homevideo);
                            break;
                        case TV_RECORD:
                            icon = mContext.getResources().getDrawable(R.drawable.icon_recording);
                            break;
                        default:
                            icon = mContext.getResources().getDrawable(R.drawable.icon_movie);
                    }
                    holder.shortcut.setVisibility(View.VISIBLE);
                    // A new listener is set on every bind, so a recycled row's button acts on its
                    // current position, not on the row it showed before.
                    holder.shortcut.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            getQucikAction(position).show(v);
                        }
                    });
                }
                // The icon is drawn left of the title and replaces whatever icon a recycled row
                // had before.
                holder.title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            return convertView;
        }

        /**
         * A new popup is built on each shortcut click, bound to the item at this position.
         */
        public QuickAction getQucikAction(int position) {

            final FolderContentVo.FolderContent video = mFolderContentList.get(position);
            // TV shows are played by episode
            final MainFragmentPagerActivity.VideoType type = mVideoType == MainFragmentPagerActivity.VideoType.TVSHOW ? MainFragmentPagerActivity.VideoType.TVSHOW_EPISODE : mVideoType;

            ActionItem play = new ActionItem();
            play.setTitle(mContext.getString(R.string.play));
            QuickAction mQuickAction = new QuickAction(mContext);
            mQuickAction.addActionItem(play);
            mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

                @Override 
                public void onItemClick(QuickAction source, int pos, int actionId) {
                    // Position 0 is the only action added (play); any other position does nothing.
                    switch(pos){
                        case 0:
                            // The info request uses the id of the video nested in the row's
                            // addition, while the row's own id is passed on as "file_id".
                            ConnectionManager.getVideoInfo(type, video.getAddition().getVideo().getId(), new ConnectionManager.VideoListListener() {

                                @Override
                                public void onGetVideoList(VideoListVo result) {
                                    // Only the first video is used. An empty response opens
                                    // nothing.
                                    if (result.getData().getVideos().size() == 0) return;
                                    // Only the first video is read, as the check above ensures the
                                    // list is not empty.
                                    VideoVo videoVo = (VideoVo) result.getData().getVideos().get(0);
                                    VideoVo.FileVo[] files = videoVo.getAdditional().getFiles();
                                    String title = videoVo.getTitle();
                                    String date = videoVo.getDate();
                                    Intent intent = new Intent(mContext, VideoInfoActivity.class);
                                    intent.putExtra("files", files);
                                    intent.putExtra("file_id", video.getId());
                                    intent.putExtra("video_title", title);
                                    intent.putExtra("date", date);
                                    mContext.startActivity(intent);
                                }

                                @Override
                                public void onGetError(int error) {
                                    // ErrorCode turns the numeric error into the message shown to
                                    // the user.
                                    Toast.makeText(mContext, ErrorCode.getErrStrWithCode(error), Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                    }
                }
            });
            return mQuickAction;
        }
    }
}
