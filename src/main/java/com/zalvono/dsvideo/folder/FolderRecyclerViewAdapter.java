/*
 * Turns a folder listing into one flat RecyclerView list: a "folder" header, the subfolders, a
 * "file" header, then the videos. Each entry is a GirdViewItem whose viewType picks both the
 * layout and the binding code. setFolderContentList builds that list and onCreateViewHolder
 * inflates one of three layouts per type. onBindViewHolder fills each row, passing folder taps to
 * the registered listener and loading video posters through Fresco. A video's shortcut icon opens
 * a popup that fetches the video's details and starts VideoInfoActivity, and watch-progress charts
 * depend on a folder API version checked once in the constructor.
 */
package com.zalvono.dsvideo.folder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.OnRecyclerViewItemClickListener;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.VideoInfoActivity;
import com.zalvono.dsvideo.VideoItem;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FolderRecyclerViewAdapter extends RecyclerView.Adapter<FolderRecyclerViewAdapter.ViewHolder> implements FolderAdapter, OnFolderItemClickListener {

    /**
     * View type codes stored in GirdViewItem.viewType and returned by getItemViewType;
     * onCreateViewHolder and onBindViewHolder both switch on these same three values, so a new
     * type needs a case in both.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_FOLDER = 1;
    public static final int VIEW_TYPE_VIDEO = 2;

    private Context mContext;
    private Common.VideoType mVideoType;
    /**
     * True only when the server reports version 2 or higher of the folder API; it stays false if
     * that query throws, which hides the watch-ratio chart on every video row.
     */
    private boolean mHasWatchRatio = false;

    /**
     * Null until setFolderContentList runs with a non-null list; getItemCount reports 0 in that
     * state, so no position is ever requested.
     */
    private List<GirdViewItem> mItems;
    private OnRecyclerViewItemClickListener mListener;

    public FolderRecyclerViewAdapter(Context context, Common.VideoType videoType) {

        this.mContext = context;
        this.mVideoType = videoType;


        try {
            // Queried once per adapter instance; an IOException is only printed and leaves the
            // flag at its false default.
            int maxVersion = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Folder");

            if (maxVersion >= 2) {
                mHasWatchRatio = true;
            } else {
                mHasWatchRatio = false;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    public void setOnRecyclerViewItemClickListener(OnRecyclerViewItemClickListener listener) {
        mListener = listener;
    }


    @Override
    public void setFolderContentList(List<FolderContentVo.FolderContent> list) {

        // A null list is ignored, so any previous items stay in place.
        if(list == null) return;

        List<GirdViewItem> folders = new ArrayList<>();
        List<GirdViewItem> videos = new ArrayList<>();

        // Every entry whose type is not exactly "folder" is treated as a video, and each entry
        // keeps its order within its own group.
        for (FolderContentVo.FolderContent content : list) {
            if (content.getType().equals("folder")) {
                folders.add(GirdViewItem.createFolder(content));
            } else {
                videos.add(GirdViewItem.createVideo(content));
            }

        }

        // Both headers are added even when their group is empty. Example: [folder A, video B,
        // video C] gives Folder header, A, File header, B, C, so getItemCount is 5 and position 2
        // is the File header.
        mItems = new ArrayList<>();
        mItems.add(GirdViewItem.createHeader(mContext.getString(R.string.folder)));
        mItems.addAll(folders);
        mItems.add(GirdViewItem.createHeader(mContext.getString(R.string.file)));
        mItems.addAll(videos);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;

        switch (viewType){
            case VIEW_TYPE_HEADER:{
                View root = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.session_title, parent, false);

                holder = ViewHolder.createHeader(root) ;
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                break;
            }

            case VIEW_TYPE_FOLDER: {

                View root = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.folder_screenshot_grid_item, parent, false);


                holder = ViewHolder.createFolder(root);
                break;
            }

            case VIEW_TYPE_VIDEO:{
                View root = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.thumbnail_grid_item, parent, false);

                holder = ViewHolder.createVideo(root);
                break;
            }
        }


        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Each ViewHolder factory fills only the fields its layout has, so each case must read
        // only those: a header holder has only titleText, and a folder holder has no shortcut,
        // infoLayout or watchStatus.
        final GirdViewItem item = mItems.get(position);
        switch (item.viewType){
            case VIEW_TYPE_HEADER:{
                 holder.titleText.setText(item.title);
                break;
            }
            case VIEW_TYPE_FOLDER:{
                final FolderContentVo.FolderContent folderContent = item.folderContent;
                // The listener is set again on every bind, so a recycled holder reports the
                // content now at its position; mListener is read at click time, so a listener set
                // after binding still receives the tap.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mListener != null){
                            mListener.onItemClick(holder, folderContent);
                        }

                    }
                });
                holder.titleText.setText(folderContent.getTitle());

                //prepare image
                Common.Size imageSize = Common.getGridImageSize(Common.VideoType.FOLDER, 0);
                // Folder tiles take their size from the FOLDER type with 0 as the second argument,
                // whatever video type this adapter was created with, and the frame is centred in
                // its parent.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageSize.getWidth(), imageSize.getHeight());
                params.gravity = Gravity.CENTER;
                holder.posterOuter.setLayoutParams(params);

                folderContent.getPreviewVideos();
                break;
            }
            case VIEW_TYPE_VIDEO:{
                final FolderContentVo.FolderContent folderContent = item.folderContent;
                holder.titleText.setText(folderContent.getTitle());

                Common.Size imageSize = Common.getGridImageSize(mVideoType, 0);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageSize.getWidth(), imageSize.getHeight());

                //prepare image view and image
                params.gravity = Gravity.CENTER;
                holder.posterOuter.setLayoutParams(params);
                // The outer frame and the poster share one params object, so both get the width
                // and height that getGridImageSize returned for the adapter's video type.
                holder.poster.setLayoutParams(params);

                //prepare info layout
                params = new FrameLayout.LayoutParams(imageSize.getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
                // The info strip is as wide as the poster and pinned to the bottom centre of the
                // frame, so it sits over the lower edge of the image.
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                holder.infoLayout.setLayoutParams(params);
                holder.infoLayout.setBackgroundResource(R.drawable.bg_name);

                //load image
                Uri uri = Uri.parse(ConnectionManager.getPosterUri(folderContent.getAddition().getVideo().getId(), mVideoType.toString()));
                // The poster URI is built from the id of the video nested in the folder item and
                // the adapter's video type name. A new controller is set on every bind, so a
                // recycled view shows the poster for its new item.
                ImageRequest imageRequest2 = ImageRequestBuilder.newBuilderWithSource(uri).build();
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest2)
                        .build();
                holder.poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.poster.setController(controller);



                //set listener
                holder.shortcut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopupMenu(folderContent, v);
                    }
                });

                // The chart shows only when the server supports watch ratio and the global setting
                // is on, and only for a partly watched video: a ratio of 0.4 draws it, while 0 or
                // 1 hides it. Every branch sets visibility explicitly because holders are
                // recycled.
                if (mHasWatchRatio && Common.gIsShowWatchRatio) {
                    float ratio = folderContent.getWatchRatio();
                    if (ratio > 0 && ratio < 1) {
                        holder.watchStatus.setVisibility(View.VISIBLE);
                        Common.drawWatchStatusChart(mContext, holder.watchStatus, ratio, false);
                    } else {
                        holder.watchStatus.setVisibility(View.GONE);
                    }
                } else {
                    holder.watchStatus.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Any item in the play menu triggers the same action: it requests the video's details and,
     * when they arrive, opens VideoInfoActivity for the first video returned.
     */
    protected void showPopupMenu(final FolderContentVo.FolderContent folderContent, View view) {

        // TV-show libraries look up and label the video as an episode; other types pass through
        // unchanged.
        final Common.VideoType videoType = mVideoType == Common.VideoType.TVSHOW ? Common.VideoType.TVSHOW_EPISODE : mVideoType;

        PopupMenu popup = new PopupMenu(mContext, view);
        popup.inflate(R.menu.popup_menu_play);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                ConnectionManager.VideoListListener l =  new ConnectionManager.VideoListListener() {

                    @Override
                    public void onGetVideoList(VideoItems videoItems) {
                        // Only the first returned video is used; the info screen gets its files,
                        // title, date and id from it, plus the folder entry's own id as file_id.
                        VideoItem videoItem = (VideoItem) videoItems.getVideos().get(0);
                        Intent intent = new Intent(mContext, VideoInfoActivity.class);
                        intent.putExtra("files", videoItem.getAdditional().getFiles());
                        intent.putExtra("file_id", folderContent.getId());
                        intent.putExtra("video_title", videoItem.getTitle());
                        intent.putExtra("date", videoItem.getDate());
                        intent.putExtra("id", videoItem.getId());
                        intent.putExtra("type", videoType.toString());
                        mContext.startActivity(intent);

                    }

                    @Override
                    public void onGetError(int error) {
                    }

                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException certException) {
                    }
                };

                // The menu click is reported as handled at once, before the info request answers.
                ConnectionManager.getVideoInfo(videoType, folderContent.getAddition().getVideo().getId(), l);

                return true;
            }
        });
        popup.show();
    }

    @Override
    public int getItemCount() {

        if(mItems != null){
            return mItems.size();
        }else{
            return 0;
        }

    }


    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).viewType;
    }

    @Override
    public void onFolderItemClick(FolderContentVo.FolderContent content) {

    }

    /**
     * One holder class serves all three layouts; the factory picked in onCreateViewHolder decides
     * which fields are looked up, and the others stay null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {


        SimpleDraweeView preview1;
        SimpleDraweeView preview2;
        SimpleDraweeView preview3;
        SimpleDraweeView preview4;
        TextView titleText;
        SimpleDraweeView poster;
        View posterOuter;
        ViewGroup previewLayout;
        TextView dateText;
        ImageView shortcut;
        View infoLayout;
        ImageView watchStatus;

        private ViewHolder(View itemView) {
            super(itemView);
        }

        public static ViewHolder createHeader(View root){

            ViewHolder v = new ViewHolder(root);
            v.titleText = (TextView) root.findViewById(R.id.season_title);

            return v;
        }

        public static ViewHolder createFolder(View root){
            ViewHolder holder = new ViewHolder(root);

            holder.titleText = (TextView) root.findViewById(R.id.title);
            holder.poster = (SimpleDraweeView) root.findViewById(R.id.poster);
            holder.posterOuter = root.findViewById(R.id.poster_outer);
            holder.previewLayout = (ViewGroup)root.findViewById(R.id.preview_layout);
            holder.preview1 = (SimpleDraweeView) root.findViewById(R.id.preview_image_1);
            holder.preview2 = (SimpleDraweeView) root.findViewById(R.id.preview_image_2);
            holder.preview3 = (SimpleDraweeView) root.findViewById(R.id.preview_image_3);
            holder.preview4 = (SimpleDraweeView) root.findViewById(R.id.preview_image_4);

            return holder;
        }

        public static ViewHolder createVideo(View root){
            ViewHolder holder = new ViewHolder(root);
            holder.titleText = (TextView) root.findViewById(R.id.title);
            holder.dateText = (TextView) root.findViewById(R.id.date);
            holder.poster = (SimpleDraweeView) root.findViewById(R.id.poster);
            holder.shortcut = (ImageView) root.findViewById(R.id.shortcut);
            holder.infoLayout = root.findViewById(R.id.info_layout);
            holder.watchStatus = (ImageView) root.findViewById(R.id.watch_status);
            holder.posterOuter = root.findViewById(R.id.poster_outer);

            return holder;
        }
    }


    /**
     * Flat-list entry: a header carries only title, while folder and video entries carry only
     * folderContent. Because the constructor is private, entries come only from the three
     * factories, which keep viewType and payload consistent.
     */
    public static class GirdViewItem{
        int viewType;
        String title;
        FolderContentVo.FolderContent folderContent;

        public static GirdViewItem createHeader(String title){
            GirdViewItem item = new GirdViewItem();
            item.viewType = VIEW_TYPE_HEADER;
            item.title = title;
            return item;
        }

        public static GirdViewItem createFolder(FolderContentVo.FolderContent folderContent){
            GirdViewItem item = new GirdViewItem();
            item.viewType = VIEW_TYPE_FOLDER;
            item.folderContent = folderContent;
            return item;
        }

        public static GirdViewItem createVideo(FolderContentVo.FolderContent folderContent){
            GirdViewItem item = new GirdViewItem();
            item.viewType = VIEW_TYPE_VIDEO;
            item.folderContent = folderContent;
            return item;
        }

        private GirdViewItem(){
        }
    }
}
