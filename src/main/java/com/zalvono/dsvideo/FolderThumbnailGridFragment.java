/*
 * Shows a folder's contents as a grid of posters, building on the list base class. onCreateView
 * takes the GridView and its empty view from the layout. setAdapter attaches a
 * ThumbnailGridAdapter and sets the column width to the poster width. The adapter inflates one
 * layout for folders and another for videos, and reports these as two view types so that recycled
 * views always match the entry's kind. Video cells size their poster from the grid's width,
 * download the poster image, open the play popup from a shortcut icon and may show watch-progress
 * marks.
 */
package com.zalvono.dsvideo;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalvono.dsvideo.Common.Size;
import com.zalvono.dsvideo.MainFragmentPagerActivity.VideoType;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.video.ImageDownloader;
import com.zalvono.dsvideo.vos.video.FolderContentVo;

import java.util.List;

public class FolderThumbnailGridFragment extends FolderContentListFragment {
    public FolderThumbnailGridFragment() {
    }

    /**
     * Sets the fields directly instead of through arguments. setFolderList only stores the list
     * here, because no view or adapter exists yet.
     */
    static FolderThumbnailGridFragment newInstance(MainFragmentPagerActivity.VideoType type,
                                                   String libraryId,
                                                   List<FolderContentVo.FolderContent> folderContentList, int total,
                                                   OnFolderChangeListener listener,
                                                   FolderContentListDownloader downloader) {
        FolderThumbnailGridFragment f = new FolderThumbnailGridFragment();

        f.setFolderList(folderContentList);
        f.mVideoType = type;
        f.mLibraryId = libraryId;
        f.mListener = listener;
        f.mFCListDownloader = downloader;
        f.mTotal = total;

        return f;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.thumbnail_grid, container, false);

        // Assigned here because the base class's onActivityCreated uses mAbsListView right after
        // this method.
        mAbsListView = (GridView) v.findViewById(R.id.posterGridView);
        // This is the view whose spinner and text setupEmptyView switches.
        mAbsListView.setEmptyView(v.findViewById(R.id.empty_view));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds a new adapter on each call. The column width comes from the poster size, and TVSHOW
     * is sized as an episode.
     */
    public void setAdapter() {
        mAdapter = new ThumbnailGridAdapter(
                getActivity(), mVideoType, mFolderContentList);

        VideoType infoType = mVideoType == VideoType.TVSHOW ? VideoType.TVSHOW_EPISODE : mVideoType;
        Size imageSize = Common.getProperImageSize(infoType, isInfoPage(), true);

        mAbsListView.setAdapter(mAdapter);
        ((GridView)mAbsListView).setColumnWidth(imageSize.getWidth());
    }

    public static class ThumbnailGridAdapter extends FolderContentListAdapter {
        public boolean isGrid() {
            return true;
        }

        public ThumbnailGridAdapter(Context c, MainFragmentPagerActivity.VideoType type, List<FolderContentVo.FolderContent> videoList) {
            super(c, type, videoList);
        }

        /**
         * Caches the cell's views so recycled cells skip findViewById. The poster field comes from
         * ImageViewHolder.
         */
        static class ViewHolder extends ImageViewHolder {
            TextView titleText;
            TextView dateText;
            ImageView shortcut;
            ImageView watchStatus;
            ImageView unwatch;
            View infoLayout;
            View posterOuter;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final FolderContentVo.FolderContent folderContent = mFolderContentList.get(position);
            ViewHolder holder;
            // TV show folders hold episodes, so sizes and poster requests use the episode type.
            VideoType videoType = mVideoType;

            if (videoType == VideoType.TVSHOW) {
                videoType = VideoType.TVSHOW_EPISODE;
            }

            boolean isFolder = folderContent.getType().equals("folder");

            // The layout depends on isFolder. getItemViewType makes sure a recycled convertView
            // came from the same layout.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (!isFolder) {
                     convertView = vi.inflate(R.layout.thumbnail_grid_item, parent, false);
                } else {
                    convertView = vi.inflate(R.layout.folder_screenshot_grid_item, parent, false);
                }

                holder = new ViewHolder();

                holder.titleText = (TextView) convertView.findViewById(R.id.title);
                holder.dateText = (TextView) convertView.findViewById(R.id.date);
                holder.poster = (ImageView) convertView.findViewById(R.id.poster);
                holder.shortcut = (ImageView) convertView.findViewById(R.id.shortcut);
                holder.posterOuter = convertView.findViewById(R.id.poster_outer);
                holder.infoLayout = convertView.findViewById(R.id.info_layout);
                holder.watchStatus = (ImageView) convertView.findViewById(R.id.watch_status);
                holder.unwatch = (ImageView) convertView.findViewById(R.id.unwatch);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Recomputed for every bind from the grid's current width, so cells follow width
            // changes.
            Size imageSize = Common.getProperImageSize(videoType, isInfoPage(), true, parent.getWidth());

            int posterOuterContainerHeight = imageSize.getHeight();
            // Types other than MOVIE get extra height from thumbnail_grid_folder_addition_height,
            // added to the poster height for the outer frame.
            if (videoType != VideoType.MOVIE) {
                posterOuterContainerHeight += (int) mContext.getResources().getDimension(R.dimen.thumbnail_grid_folder_addition_height);
            }

            FrameLayout.LayoutParams posterOuterParams = new FrameLayout.LayoutParams(imageSize.getWidth(), posterOuterContainerHeight);
            posterOuterParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            holder.posterOuter.setLayoutParams(posterOuterParams);

            if (mFolderContentList != null) {
                holder.titleText.setText(folderContent.getTitle());
            }

            // Folders show a fixed tile centred without cropping, a transparent info bar and no
            // date.
            if (isFolder) {
                holder.poster.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.poster.setImageResource(R.drawable.tile_folder);
                holder.infoLayout.setBackgroundColor(Color.TRANSPARENT);
                holder.dateText.setVisibility(View.GONE);
            } else {
                // Sizes and gravity are set again on every bind because a recycled cell may have
                // been laid out for another width.
                FrameLayout.LayoutParams posterLayoutParams =
                        new FrameLayout.LayoutParams(imageSize.getWidth(), imageSize.getHeight());
                posterLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                holder.poster.setLayoutParams(posterLayoutParams);

                FrameLayout.LayoutParams infoLayoutParams =
                        new FrameLayout.LayoutParams(imageSize.getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
                infoLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                holder.infoLayout.setLayoutParams(infoLayoutParams);
                holder.infoLayout.setBackgroundResource(R.drawable.bg_name);

                holder.poster.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // The poster URI is built from the video's id and the adjusted type.
                String uri = ConnectionManager.getPosterUri(
                        folderContent.getAddition().getVideo().getId(), videoType.toString());

                ImageDownloader.download(uri, holder.poster);

                // The listener is replaced on every bind so it captures this cell's current
                // position.
                holder.shortcut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        PopupMenu popupMenu =
                                getPopupMenu(position, v);
                        popupMenu.show();
                    }
                });

                // Watch Ratio
                if (mHasWatchRatio && Common.gIsShowWatchRatio) {
                    // Read only when the server supports watch ratios and the global setting is
                    // on.
                    float watchRatio = folderContent.getWatchRatio();

                    // A ratio of exactly 0 shows the unwatched mark, and a ratio strictly between
                    // 0 and 1 draws the progress chart. Any other value hides both views.
                    if (0 == watchRatio) {
                        holder.watchStatus.setVisibility(View.GONE);
                        holder.unwatch.setVisibility(View.VISIBLE);
                    } else if (watchRatio > 0 && watchRatio < 1) {
                        holder.watchStatus.setVisibility(View.VISIBLE);
                        holder.unwatch.setVisibility(View.GONE);
                        Common.drawWatchStatusChart(mContext, holder.watchStatus, watchRatio, false);
                    } else {
                        holder.watchStatus.setVisibility(View.GONE);
                        holder.unwatch.setVisibility(View.GONE);
                    }
                } else {
                    // Both marks are hidden so that a recycled cell does not keep marks from its
                    // previous entry.
                    holder.watchStatus.setVisibility(View.GONE);
                    holder.unwatch.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        /**
         * Returns TYPE_FOLDER for "folder" entries and TYPE_VIDEO for everything else, matching
         * the layout choice in getView.
         */
        @Override
        public int getItemViewType(int position) {
            FolderContentVo.FolderContent folderContent = mFolderContentList.get(position);

            return folderContent.getType().equals("folder") ? TYPE_FOLDER : TYPE_VIDEO;
        }

        /**
         * Two types, with ids 0 and 1, both below this count as the adapter contract requires.
         */
        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }
    }
}
