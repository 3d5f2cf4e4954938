/*
 * Shows a library's videos as a one-column list of rows, each with a thumbnail, title, date and an
 * optional genre line. newInstance stores the library, loader type, filter flag, collection id,
 * smart-collection flag and query as fragment arguments, and onCreate reads them back into
 * inherited fields and builds the loader through VideoLoaderFactory. onCreateView inflates a
 * ListView and registers it with the base class, and setAdapter binds a ThumbnailListAdapter over
 * mVideoList and gives it a reference to this fragment. The adapter binds each row's text, markers
 * and thumbnail and wires the shortcut button to a quick-action menu that changes the item's watch
 * ratio in place.
 */
package com.zalvono.dsvideo;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.zalvono.dsvideo.loader.VideoLoaderFactory;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.LibraryListVo;

import java.util.List;
import java.util.Locale;

public class ThumbnailListFragment extends VideoListFragment {

    /**
     * The values travel in the arguments Bundle so the framework can restore them when it
     * recreates the fragment; the library must be Serializable.
     */
    public static ThumbnailListFragment newInstance(final LibraryListVo.Library library,
                                                    final String loader_type,
                                                    final boolean has_filter,
                                                    final String collectionId, final boolean isSmart,
                                                    final String query) {
        final ThumbnailListFragment fragment = new ThumbnailListFragment();

        final Bundle b = new Bundle();

        b.putSerializable("library", library);
        b.putString("loader_type", loader_type);
        b.putBoolean("has_filter", has_filter);
        b.putString("collection_id", collectionId);
        b.putBoolean("is_smart", isSmart);
        b.putString("query", query);

        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keys must match newInstance; a missing boolean reads as false and a missing string
        // as null.
        final Bundle b = getBundle();
        final LibraryListVo.Library library = (LibraryListVo.Library) b.getSerializable("library");
        final String loader_type = b.getString("loader_type");
        final String query = b.getString("query");
        mCollectionId = b.getString("collection_id");
        mIsSmartCollection = b.getBoolean("is_smart");
        mHasFilter = b.getBoolean("has_filter");
        setLibrary(library);
        // The loader gets the same library, collection id and query that were just stored.
        mVideoListLoader = VideoLoaderFactory.getLoaderByType(loader_type, library, mCollectionId, query);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.thumbnail_list, container, false);
        ListView mPosterListView = (ListView) view.findViewById(R.id.list);
        // The list shows this view on its own while the adapter has no items.
        mPosterListView.setEmptyView((View) view.findViewById(R.id.empty_view));
        // The base class works with the view through getAbsListView, so the ListView registered
        // here is the one setAdapter fills.
        setAbsListView(mPosterListView);
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void setAdapter() {
        mAdapter = new ThumbnailListAdapter(getActivity(), getLibrary().getVideoType(), mVideoList, mCollectionId, mIsSmartCollection);
        // The adapter is given a reference to this fragment.
        mAdapter.setFragment(this);
        getAbsListView().setAdapter(mAdapter);
    }

    /////////////////
    // Adapter
    /////////////////
    public static class ThumbnailListAdapter extends VideoListFragment.VideoListAdapter {
        /**
         * Caches a row's child views so recycled rows skip findViewById. Unlike the grid tile, it
         * keeps no poster URI because rows get no delayed reload.
         */
        static class ViewHolder extends ImageViewHolder {
            TextView titleText;
            ImageView shortcut;
            TextView yearText;
            TextView genreText;
            ImageView watchStatus;
            ImageView unwatchMark;
        }

        public ThumbnailListAdapter(final Context context,
                                    final Common.VideoType type,
                                    final List<VideoItem> videoList,
                                    final String collectionId,
                                    final boolean isSmartCollection) {
            super(context, type, videoList, collectionId, isSmartCollection);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder holder;

            // A new row is inflated and tagged with its holder only when there is nothing to
            // recycle; otherwise the holder comes back from the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.thumbnail_list_item, parent, false);

                holder = new ViewHolder();
                holder.titleText = (TextView) convertView.findViewById(R.id.title);
                holder.yearText = (TextView) convertView.findViewById(R.id.year);
                holder.genreText = (TextView) convertView.findViewById(R.id.genre);
                holder.poster = (SimpleDraweeView) convertView.findViewById(R.id.thumbnail);
                holder.shortcut = (ImageView)convertView.findViewById(R.id.shortcut);
                holder.watchStatus = (ImageView) convertView.findViewById(R.id.watch_status);
                holder.unwatchMark = (ImageView) convertView.findViewById(R.id.unwatch_mark);

                //set shortcut
                if(mVideoType == Common.VideoType.TVSHOW){
                    // Visibility depends only on the adapter's type, so it is set once per
                    // inflated row.
                    holder.shortcut.setVisibility(View.GONE);
                }else{
                    holder.shortcut.setVisibility(View.VISIBLE);
                }


                // exchange View with its tagged holder
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            
            // With no list, the row is returned as inflated or recycled, with nothing bound.
            if( null != mVideoList) {
                Common.VideoType videoType = mVideoType;
                final VideoItem video = mVideoList.get(position);

                // Check if type exists!
                if(video.getType() != null){
                    // An item's own type, upper-cased with the English locale to match the enum
                    // names, overrides the adapter's type; an unknown name makes valueOf throw
                    // IllegalArgumentException.
                    videoType = Common.VideoType.valueOf(video.getType().toUpperCase(Locale.ENGLISH));
                }

                // reset image info
                Common.Size imageSize = Common.getListImageSize(this.mVideoType);
                // The size comes from the adapter's type alone, not the item's type or the parent
                // width, and only the thumbnail gets these vertically centred params.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(imageSize.getWidth(), imageSize.getHeight());
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                holder.poster.setLayoutParams(layoutParams);

                // Every type shows title and date here, including episodes.
                holder.titleText.setText((video.getTitle()));
                holder.yearText.setText(video.getDate());



                // set channel name
                String genreStr = "";
                // In a collection adapter the genre line shows a label derived from the item's
                // lower-cased type through Common.getTypeStrFromString. In any other adapter it
                // shows the channel name when there is one.
                if (mVideoType == Common.VideoType.COLLECTION)
                    genreStr = Common.getTypeStrFromString(video.getType().toLowerCase(Locale.ENGLISH));
                else if (video.getChannelName() != null)
                    genreStr = video.getChannelName();

                // TextUtils.isEmpty is true for both null and "", so the genre line is hidden
                // whenever there is no label or channel name.
                if (TextUtils.isEmpty(genreStr)) {
                    holder.genreText.setVisibility(View.GONE);
                } else {
                    holder.genreText.setVisibility(View.VISIBLE);
                    holder.genreText.setText(genreStr);
                }

                // Here the global watch-ratio flag gates both markers, so with that flag off even
                // a ratio of 0 hides the unwatched mark. With the flag on and a type other than
                // TVSHOW, 0.4 draws the chart, 0 shows the mark if its own flag is on, and 1.0
                // shows neither.
                if (null == video.getAdditional()) {
                    holder.watchStatus.setVisibility(View.GONE);
                    holder.unwatchMark.setVisibility(View.GONE);
                } else {
                    float watchRatio = video.getAdditional().getWatchRatio();

                    if (Common.gIsShowWatchRatio && videoType != Common.VideoType.TVSHOW) {
                        if (watchRatio > 0 && watchRatio < 1.0f) {
                            holder.watchStatus.setVisibility(View.VISIBLE);
                            Common.drawWatchStatusChart(mContext, holder.watchStatus, watchRatio, false);
                        } else {
                            holder.watchStatus.setVisibility(View.GONE);
                        }

                        if (Common.gIsShowUnwatchMark && watchRatio == 0.0f) {
                            holder.unwatchMark.setVisibility(View.VISIBLE);
                        } else {
                            holder.unwatchMark.setVisibility(View.GONE);
                        }
                    } else {
                        holder.watchStatus.setVisibility(View.GONE);
                        holder.unwatchMark.setVisibility(View.GONE);
                    }
                }

                // The listener is set on every bind, so a recycled row's shortcut acts on its
                // current item and captures its holder and resolved type.
                final ViewHolder finalHolder = holder;
                final Common.VideoType finalVideoType = videoType;
                holder.shortcut.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getQuickAction(video,v,new OnSetWatchRatioListener() {
                            @Override
                            public void onSetWatchRatio(boolean isWatched) {
                                // Watched sets the ratio to 1.0 and hides the mark; unwatched sets
                                // 0.0 and shows it where the bind would. A rebind then draws the same state.
                                finalHolder.watchStatus.setVisibility(View.GONE);
                                if(isWatched){
                                    if (null != video.getAdditional()) video.getAdditional().setWatchRatio(1.0f);
                                    finalHolder.unwatchMark.setVisibility(View.GONE);
                                }else{
                                    if (null != video.getAdditional()) video.getAdditional().setWatchRatio(0.0f);
                                    // The mark is shown again under the same conditions the bind
                                    // uses for a ratio of 0, including the watch-ratio flag that
                                    // gates markers in this list.
                                    finalHolder.unwatchMark.setVisibility(null != video.getAdditional() && Common.gIsShowWatchRatio && Common.gIsShowUnwatchMark
                                            && finalVideoType != Common.VideoType.TVSHOW ? View.VISIBLE : View.GONE);
                                }

                            }
                        }).show();
                    }
                });


                // Set picture
                String uri = null;
                // The thumbnail URI comes from the item id and resolved type, plus the poster
                // modification time when extra data is present.
                if (null == video.getAdditional()) {
                    uri = ConnectionManager.getPosterUri(video.getId(), videoType.toString());
                } else {
                    uri = ConnectionManager.getPosterUri(video.getId(), videoType.toString(), video.getAdditional().getPosterMtime());
                }
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri)).build();
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .build();
                holder.poster.setScaleType(ScaleType.CENTER_CROP);
                // The new controller replaces any image request still attached to a recycled
                // thumbnail view.
                holder.poster.setController(controller);
            }

            // Returns the bound row; it is returned unbound when there is no list.
            return convertView;
        }
    }
}
