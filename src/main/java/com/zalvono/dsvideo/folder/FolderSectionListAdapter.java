/*
 * Backs an ExpandableListView that splits one folder's listing into up to two sections, folders
 * first and then files, each kept as an entry of mTreeNodes that pairs a header with its items.
 * setFolderContentList rebuilds the sections from a full page, and addFolderContentList merges a
 * later page into the existing sections. Both end in notifyDataSetChanged, after which the list
 * asks getGroupView and getChildView for rows. Folder rows show a preview mosaic or a default icon
 * plus a file count. File rows show a poster, date, watch state and a shortcut whose popup fetches
 * video details and opens VideoInfoActivity, while child clicks go to the registered
 * OnFolderItemClickListener.
 */
package com.zalvono.dsvideo.folder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.ImageViewHolder;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.VideoInfoActivity;
import com.zalvono.dsvideo.VideoItem;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.dsvideo.vos.video.PreviewVideo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both the adapter and the child click listener, so the fragment registers the same
 * instance for both roles.
 */
public class FolderSectionListAdapter extends BaseExpandableListAdapter implements FolderAdapter, ExpandableListView.OnChildClickListener {
    private Context mContext;
    /**
     * Sections in display order; index 0 is the folder section whenever one exists, and a section
     * with no items is never added.
     */
    private List<FolderTreeNode> mTreeNodes = new ArrayList<>();
    private LayoutInflater mInflater;
    /**
     * Library type chosen at construction; wherever a type is passed to image lookups, TVSHOW is
     * swapped for TVSHOW_EPISODE.
     */
    private Common.VideoType mVideoType;
    private OnFolderItemClickListener mListener;
    /**
     * Gates the watch-ratio chart and the unwatched mark in file rows.
     */
    protected boolean mHasWatchRatio = false;

    public FolderSectionListAdapter(Context context, Common.VideoType videoType) {
        mContext = context;
        mVideoType = videoType;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            // Requires version 2 or higher of the folder API; an IOException is only logged and
            // leaves the flag false, so the markers stay hidden.
            mHasWatchRatio = (ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Folder") >= 2);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null is allowed; onChildClick then forwards nothing.
     */
    public void setOnFolderItemClickListener(OnFolderItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Replaces all sections: items of type "folder" go to the folder section and everything else
     * to the file section, and an empty section is dropped, so a list of 3 videos yields a single
     * group. A null list clears the view.
     */
    @Override
    public void setFolderContentList(List<FolderContentVo.FolderContent> folderContentList) {
        mTreeNodes.clear();

        if (folderContentList == null) {
            notifyDataSetChanged();
            return;
        }

        FolderTreeNode nodeFolder = new FolderTreeNode();
        FolderTreeNode nodeVideo = new FolderTreeNode();
        nodeFolder.parent = new FolderSectionItem(mContext.getString(R.string.folder), 0);
        nodeVideo.parent = new FolderSectionItem(mContext.getString(R.string.file), 1);
        for (FolderContentVo.FolderContent folderContent : folderContentList) {
            if ("folder".equals(folderContent.getType())) {
                nodeFolder.children.add(folderContent);
            } else {
                nodeVideo.children.add(folderContent);
            }
        }
        // The folder section is added first so it sits at index 0, which addFolderContentList
        // relies on when it inspects mTreeNodes.get(0).
        if (nodeFolder.children.size() > 0)
            mTreeNodes.add(nodeFolder);
        if (nodeVideo.children.size() > 0)
            mTreeNodes.add(nodeVideo);

        notifyDataSetChanged();
    }

    /**
     * Appends a further page without clearing, reusing existing sections when present. With
     * sections Folder(2 items) and File(3 items), a page of 1 folder and 2 videos leaves Folder(3)
     * and File(5); with only File present, a new folder section is built and, if it receives
     * items, inserted at index 0. Null input only refreshes the view.
     */
    public void addFolderContentList(List<FolderContentVo.FolderContent> folderContentList) {
        if (folderContentList == null) {
            notifyDataSetChanged();
            return;
        }

        // sections in mTreeNodes always hold at least one child, so the first child tells the section kind
        FolderTreeNode nodeFolder, nodeVideo;
        if (mTreeNodes.size() > 0 && "folder".equals(mTreeNodes.get(0).children.get(0).getType())) {
            nodeFolder = mTreeNodes.get(0);
        } else {
            nodeFolder = new FolderTreeNode();
            nodeFolder.parent = new FolderSectionItem(mContext.getString(R.string.folder), 0);
        }
        // The last section counts as the file section only if it is not the folder section picked
        // above; with only a folder section present, or no sections, a new file section is
        // created.
        if (mTreeNodes.size() > 0 && mTreeNodes.get(mTreeNodes.size() - 1) != nodeFolder) {
            nodeVideo = mTreeNodes.get(mTreeNodes.size() - 1);
        } else {
            nodeVideo = new FolderTreeNode();
            nodeVideo.parent = new FolderSectionItem(mContext.getString(R.string.file), 1);
        }
        for (FolderContentVo.FolderContent folderContent : folderContentList) {
            if ("folder".equals(folderContent.getType())) {
                nodeFolder.children.add(folderContent);
            } else {
                nodeVideo.children.add(folderContent);
            }
        }
        // A newly created section that stayed empty is not added, which keeps every section
        // non-empty.
        if (nodeFolder.children.size() > 0 && !mTreeNodes.contains(nodeFolder)) // folder section not added yet
            mTreeNodes.add(0, nodeFolder);
        if (nodeVideo.children.size() > 0 && !mTreeNodes.contains(nodeVideo)) // video section not added yet
            mTreeNodes.add(nodeVideo);

        notifyDataSetChanged();
    }

    /**
     * Looks up the clicked item and passes it to the listener; returning false leaves the click
     * unconsumed, so the list's default handling still runs.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int group, int childIdx, long id) {
        FolderContentVo.FolderContent children = (FolderContentVo.FolderContent) getChild(group, childIdx);
        if (mListener != null)
            mListener.onFolderItemClick(children);
        return false;
    }

    @Override
    public int getGroupCount() {
        return mTreeNodes.size();
    }

    @Override
    public int getChildrenCount(int group) {
        return mTreeNodes.get(group).children.size();
    }

    @Override
    public Object getGroup(int group) {
        return mTreeNodes.get(group).parent;
    }

    @Override
    public Object getChild(int group, int childIdx) {
        return mTreeNodes.get(group).children.get(childIdx);
    }

    /**
     * Ids are plain positions and hasStableIds reports false, since a reload or merge can move
     * items to other positions.
     */
    @Override
    public long getChildId(int group, int childIdx) {
        return childIdx;
    }

    @Override
    public long getGroupId(int group) {
        return group;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Header rows reuse convertView and only rebind the section title, the folder or file string
     * set when the section was built.
     */
    @Override
    public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.session_title, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.season_title);
        title.setText(mTreeNodes.get(group).parent.getTitle());

        return convertView;
    }

    /**
     * Binds one item row, inflating the layout and caching its views in a ViewHolder on first use.
     * Each branch sets the visibility of every view the other branch may show, so a recycled row
     * that last showed a video keeps no shortcut, chart or poster state when it shows a folder,
     * and the reverse.
     */
    @Override
    public View getChildView(int group, int childIdx, boolean isLastChild, View convertView, ViewGroup parent) {
        final FolderContentVo.FolderContent folderContent = (FolderContentVo.FolderContent)getChild(group, childIdx);
        // TV show libraries request episode images, so TVSHOW becomes TVSHOW_EPISODE here; the
        // final copy is used by the preview and poster lookups.
        Common.VideoType videoType = mVideoType;
        if (videoType == Common.VideoType.TVSHOW) {
            videoType = Common.VideoType.TVSHOW_EPISODE;
        }
        final Common.VideoType fVideoType = videoType;

        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.thumbnail_list_item, parent, false);
            holder = new ViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.title);
            holder.yearText = (TextView) convertView.findViewById(R.id.year);
            holder.genreText = (TextView) convertView.findViewById(R.id.genre);
            holder.poster = (SimpleDraweeView) convertView.findViewById(R.id.thumbnail);
            holder.shortcut = (ImageView) convertView.findViewById(R.id.shortcut);
            holder.watchStatus = (ImageView) convertView.findViewById(R.id.watch_status);
            holder.unwatchMark = (ImageView) convertView.findViewById(R.id.unwatch_mark);
            holder.previewLayout = (ViewGroup) convertView.findViewById(R.id.preview_layout);
            holder.preview1 = (SimpleDraweeView) convertView.findViewById(R.id.preview_image_1);
            holder.preview2 = (SimpleDraweeView) convertView.findViewById(R.id.preview_image_2);
            holder.preview3 = (SimpleDraweeView) convertView.findViewById(R.id.preview_image_3);
            holder.preview4 = (SimpleDraweeView) convertView.findViewById(R.id.preview_image_4);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.titleText.setText(folderContent.getTitle());
        // Folder rows are sized with the FOLDER list image size and show either the preview mosaic
        // from PreviewImageHandler or, with no previews, the default folder drawable loaded by
        // Glide into the poster view.
        if (folderContent.getType().equals("folder")) {
            Common.Size previewImageSize = Common.getListImageSize(Common.VideoType.FOLDER);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    previewImageSize.getWidth(), previewImageSize.getHeight());
            params.gravity = Gravity.CENTER_VERTICAL;

            List<PreviewVideo> previewVideos = folderContent.getPreviewVideos();
            PreviewImageHandler previewImageHandler = new PreviewImageHandler(mContext, fVideoType.toString(), previewVideos, previewImageSize);
            if (previewImageHandler.hasPreview()) {
                holder.previewLayout.setLayoutParams(params);
                holder.previewLayout.setVisibility(View.VISIBLE);
                holder.poster.setVisibility(View.GONE);
                previewImageHandler.setPreviewImage(holder.preview1, holder.preview2, holder.preview3, holder.preview4);
            } else {
                holder.poster.setLayoutParams(params);
                holder.previewLayout.setVisibility(View.GONE);
                holder.poster.setVisibility(View.VISIBLE);

                Glide.with(mContext).load(R.drawable.default_folder).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.poster);
            }
            // String.replace swaps every "{0}" in the resource text for the file count, so a count
            // of 12 puts "12" there.
            String fileText = mContext.getString(R.string.dir_files).replace("{0}", String.valueOf(folderContent.getFileCount()));
            holder.yearText.setText(fileText);
            holder.genreText.setVisibility(View.GONE);

            // watch status related
            holder.watchStatus.setVisibility(View.GONE);
            holder.unwatchMark.setVisibility(View.GONE);
            // shortcut related
            holder.shortcut.setVisibility(View.GONE);
        } else {
            holder.previewLayout.setVisibility(View.GONE);
            holder.poster.setVisibility(View.VISIBLE);

            // Video rows always use the poster view, sized for the adjusted item type.
            Common.Size previewImageSize = Common.getListImageSize(fVideoType);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    previewImageSize.getWidth(), previewImageSize.getHeight());
            params.gravity = Gravity.CENTER_VERTICAL;

            holder.poster.setLayoutParams(params);
            holder.yearText.setText(folderContent.getAddition().getVideo().getDate());
            holder.genreText.setVisibility(View.GONE);

            // The listener captures this row's item and is reassigned on every bind, so a recycled
            // row never opens the menu for an earlier item.
            holder.shortcut.setVisibility(View.VISIBLE);
            holder.shortcut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupMenu(folderContent, view);
                }
            });

            // Builds the poster URI from the video id, the adjusted type and the video mtime, then
            // gives the view a new Fresco controller that loads it.
            String posterUri = ConnectionManager.getPosterUri(folderContent.getAddition().getVideo().getId(), fVideoType.toString(), folderContent.getVideoMtime());
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(posterUri)).build();
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).build();
            holder.poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.poster.setController(controller);

            if (mHasWatchRatio) {
                float watched_ratio = folderContent.getWatchRatio();
                // The chart appears only for a partly watched item: a ratio of 0.4 draws it, while
                // 0 or 1 hides it, and the global setting must also allow it.
                if (Common.gIsShowWatchRatio && watched_ratio > 0 && watched_ratio < 1) {
                    holder.watchStatus.setVisibility(View.VISIBLE);
                    Common.drawWatchStatusChart(mContext, holder.watchStatus, watched_ratio, false);
                } else {
                    holder.watchStatus.setVisibility(View.GONE);
                }

                // The unwatched mark needs a ratio of exactly 0; a ratio of 1 shows neither
                // marker.
                if (Common.gIsShowUnwatchMark && watched_ratio == 0) {
                    holder.unwatchMark.setVisibility(View.VISIBLE);
                } else {
                    holder.unwatchMark.setVisibility(View.GONE);
                }
            } else {
                holder.watchStatus.setVisibility(View.GONE);
                holder.unwatchMark.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int group, int childIdx) {
        return true;
    }

    /**
     * Shows the play popup anchored at the shortcut icon. Selecting any menu item fetches the
     * video's details asynchronously and, on success, opens VideoInfoActivity with the folder
     * item's id plus the title, date, id and type of the first returned video; the files list and
     * poster mtime are added only when additional data is present.
     */
    private void showPopupMenu(final FolderContentVo.FolderContent folderContent, View anchor) {
        Common.VideoType videoType = mVideoType;
        if (videoType == Common.VideoType.TVSHOW) {
            videoType = Common.VideoType.TVSHOW_EPISODE;
        }

        final Common.VideoType finalVideoType = videoType;
        PopupMenu popupMenu = new PopupMenu(mContext, anchor);
        popupMenu.inflate(R.menu.popup_menu_play);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ConnectionManager.getVideoInfo(finalVideoType, folderContent.getAddition().getVideo().getId(), new ConnectionManager.VideoListListener() {
                    @Override
                    public void onGetVideoList(VideoItems videoItems) {
                        // Only the first entry of the result is used, and it is cast to VideoItem.
                        VideoItem videoItem = (VideoItem) videoItems.getVideos().get(0);
                        Intent intent = new Intent(mContext, VideoInfoActivity.class);
                        intent.putExtra("file_id", folderContent.getId());
                        intent.putExtra("video_title", videoItem.getTitle());
                        intent.putExtra("date", videoItem.getDate());
                        intent.putExtra("id", videoItem.getId());
                        intent.putExtra("type", finalVideoType.toString());
                        if (videoItem.getAdditional() != null) {
                            intent.putExtra("files", videoItem.getAdditional().getFiles());
                            intent.putExtra("key_post_mtime", videoItem.getAdditional().getPosterMtime());
                        }
                        mContext.startActivity(intent);
                    }

                    // Both error callbacks are empty, so on failure no screen opens.
                    @Override
                    public void onGetError(int errorcode) {}

                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException e) {}
                });
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Caches the row's child views; the poster field comes from ImageViewHolder, since it is
     * assigned but not declared here.
     */
    static class ViewHolder extends ImageViewHolder {
        TextView titleText;
        TextView yearText;
        TextView genreText;
        ImageView shortcut;
        ImageView watchStatus;
        ImageView unwatchMark;
        ViewGroup previewLayout;
        SimpleDraweeView preview1;
        SimpleDraweeView preview2;
        SimpleDraweeView preview3;
        SimpleDraweeView preview4;
    }
}
