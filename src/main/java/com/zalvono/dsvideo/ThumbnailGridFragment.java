/*
 * Shows a library's videos as a grid of poster tiles. newInstance packs the library, loader type,
 * filter flag, collection id, smart-collection flag and query into the fragment arguments, and
 * onCreate reads them back into inherited fields and builds the loader through VideoLoaderFactory.
 * onCreateView inflates the GridView and registers it with the base class through setAbsListView.
 * setAdapter binds a ThumbnailGridAdapter over mVideoList and sets the column width from the grid
 * image size for the library's video type. The adapter fills each tile's text, watch markers and
 * poster, and wires the shortcut button to a quick-action menu that changes the item's watch ratio
 * in place.
 */
package com.zalvono.dsvideo;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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

public class ThumbnailGridFragment extends VideoListFragment {

    /**
     * Every value goes into the arguments Bundle under a fixed key rather than into fields, so the
     * framework can hand the same arguments back when it recreates the fragment; the library must
     * therefore be Serializable.
     */
    public static ThumbnailGridFragment newInstance(final LibraryListVo.Library library,
                                                    final String loader_type,
                                                    final boolean has_filter,
                                                    final String collectionId, final boolean isSmart,
                                                    final String query) {
        final ThumbnailGridFragment fragment = new ThumbnailGridFragment();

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

        // The keys must match those written by newInstance; a missing boolean reads as false and a
        // missing string as null.
        final Bundle b = getBundle();
        final LibraryListVo.Library library = (LibraryListVo.Library) b.getSerializable("library");
        final String loader_type = b.getString("loader_type");
        final String query = b.getString("query");
        mCollectionId = b.getString("collection_id");
        mIsSmartCollection = b.getBoolean("is_smart");
        mHasFilter = b.getBoolean("has_filter");
        setLibrary(library);
        // The loader is built from the same library, collection id and query that were just
        // stored, so it fetches the items this fragment shows.
        mVideoListLoader = VideoLoaderFactory.getLoaderByType(loader_type, library, mCollectionId, query);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_thumbnail_grid, container, false);

        GridView mPosterGridView = (GridView) view.findViewById(R.id.posterGridView);
        // The grid shows this view on its own whenever the adapter reports no items.
        mPosterGridView.setEmptyView((View) view.findViewById(R.id.empty_view));
        // Later code casts getAbsListView() back to GridView in isLastRow, setAdapter and
        // onConfigurationChanged, so the view registered here must stay a GridView.
        setAbsListView(mPosterGridView);
        return view;
    }

    @Override
    protected boolean isLastRow(int i) {
        // The row count is the item count divided by the column count, rounded up, and the
        // position is in the last row when its row index reaches that count minus one. For 7 items
        // in 3 columns, 7 / 3 gives 2 and the remainder 1 makes it 3 rows; position 6 is in row 2,
        // so the result is true, while position 5 is in row 1 and gives false.
        final int numColumns = ((GridView)getAbsListView()).getNumColumns();
        int rows = (mVideoList.size() / numColumns);
        if (mVideoList.size() % numColumns != 0) {
            rows ++;
        }

        return i / numColumns >= rows - 1;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void setAdapter() {
        // The adapter starts from the library's video type as its default; each item's own type
        // can override it during binding.
        mAdapter = new ThumbnailGridAdapter(getActivity(), getLibrary().getVideoType(), mVideoList, mCollectionId, mIsSmartCollection);

        // The column width is taken from the poster width for this video type, so each column is
        // as wide as one poster.
        Common.Size imageSize = Common.getGridImageSize(getLibrary().getVideoType());

        getAbsListView().setAdapter(mAdapter);
        ((GridView) getAbsListView()).setColumnWidth(imageSize.getWidth());
    }


    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // The column width is recomputed when the configuration changes. The null check covers the
        // case where no grid view is registered at that moment.
        Common.Size imageSize = Common.getGridImageSize(getLibrary().getVideoType());
        GridView mPosterGridView = (GridView) getAbsListView();
        if( mPosterGridView != null ) {
            mPosterGridView.setColumnWidth(imageSize.getWidth());
        }
    }


    /////////////////
    // Adapter
    /////////////////
    public static class ThumbnailGridAdapter extends VideoListFragment.VideoListAdapter {
        /**
         * Caches the child views of one tile so a recycled tile skips findViewById. posterUri
         * holds the URI last bound to the tile, and the delayed reload compares against it to tell
         * whether the tile has since been bound to another item.
         */
        static class ViewHolder extends ImageViewHolder {
            TextView titleText;
            TextView yearText;
            View posterOuter;
            View infoLayout;
            ImageView shortcut;
            ImageView watchStatus;
            ImageView unwatchMark;
            String posterUri;
        }

        public ThumbnailGridAdapter(final Context context,
                                    final Common.VideoType type,
                                    final List<VideoItem> videoList,
                                    final String collectionId,
                                    final boolean isSmartCollection) {
            super(context, type, videoList, collectionId, isSmartCollection);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder holder;

            // With no view to recycle, a new tile is inflated and its holder is built and stored
            // as the tag; otherwise the holder is read back from the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.thumbnail_grid_item, parent, false);

                holder = new ViewHolder();
                holder.titleText = (TextView) convertView.findViewById(R.id.title);
                holder.yearText = (TextView) convertView.findViewById(R.id.year);
                holder.poster = (SimpleDraweeView) convertView.findViewById(R.id.poster);
                holder.posterOuter = convertView.findViewById(R.id.poster_outer);
                holder.infoLayout = convertView.findViewById(R.id.info_layout);
                holder.shortcut = (ImageView)convertView.findViewById(R.id.shortcut);
                holder.watchStatus = (ImageView) convertView.findViewById(R.id.watch_status);
                holder.unwatchMark = (ImageView) convertView.findViewById(R.id.unwatch_mark);

                //set shortcut
                if(mVideoType == Common.VideoType.TVSHOW){
                    // Shortcut visibility depends only on the adapter's type, not on the item, so
                    // it is set once when the tile is inflated rather than on every bind.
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

            VideoItem video = mVideoList.get(position);
            Common.VideoType videoType = mVideoType;
            // An item's own type wins over the adapter's type. It is upper-cased with the English
            // locale so it matches the enum constant names whatever the device locale, for example
            // "tvshow_episode" becomes TVSHOW_EPISODE; valueOf throws IllegalArgumentException for
            // a name that has no constant.
            if (video.getType() != null) {
                videoType = Common.VideoType.valueOf(video.getType().toUpperCase(Locale.ENGLISH));
            }

            // set title and year text
            if (videoType == Common.VideoType.TVSHOW_EPISODE) {
                // Episodes use the tagline as the title. The second line comes from the
                // episode_title string with "{0}" replaced by the episode number, so episode 5
                // puts "5" where the placeholder was.
                holder.titleText.setText(video.getTagline());
                String episode = mContext.getString(R.string.episode_title).replace("{0}", String.valueOf(video.getEpisode()));
                holder.yearText.setText(episode);

            } else {
                holder.titleText.setText(video.getTitle());
                holder.yearText.setText(video.getDate());
            }


            // The second line is visible only for movies, TV shows and episodes; any other type
            // hides it, even though its text was set above.
            switch (videoType ) {
                case MOVIE:
                case TVSHOW:
                case TVSHOW_EPISODE:
                    holder.yearText.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.yearText.setVisibility(View.GONE);
            }

            // reset image info
            Common.Size imageSize = Common.getGridImageSize(this.mVideoType, parent.getWidth());

            // The size is recomputed on every bind from the adapter's type and the parent's
            // current width. The same centred LayoutParams instance is applied to the outer frame
            // and to the poster, so both get the same size.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(imageSize.getWidth(), imageSize.getHeight());
            layoutParams.gravity = Gravity.CENTER;
            holder.posterOuter.setLayoutParams(layoutParams);
            holder.poster.setLayoutParams(layoutParams);

            // Both markers are set explicitly in every branch so a recycled tile never keeps the
            // previous item's markers. Without extra data both are hidden. Otherwise, for any type
            // but TVSHOW, the chart shows only for a ratio strictly between 0 and 1 and the
            // unwatched mark only for exactly 0, each behind its own global flag. A ratio of 0.4
            // draws the chart, 0 shows the mark, and 1.0 shows neither.
            if (null == video.getAdditional()) {
                holder.watchStatus.setVisibility(View.GONE);
                holder.unwatchMark.setVisibility(View.GONE);
            } else {
                float watchRatio = video.getAdditional().getWatchRatio();
                if (videoType != Common.VideoType.TVSHOW) {
                    if (Common.gIsShowWatchRatio && watchRatio > 0 && watchRatio < 1.0f) {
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
                } else {//tvshow
                    holder.watchStatus.setVisibility(View.GONE);
                    holder.unwatchMark.setVisibility(View.GONE);
                }
            }

            // Set picture
            String uri = null;
            // The poster URI is built from the item id and its resolved type; when extra data is
            // present, the poster modification time is passed as well.
            if (null == video.getAdditional()) {
                uri = ConnectionManager.getPosterUri(video.getId(), videoType.toString());
            } else {
                uri = ConnectionManager.getPosterUri(video.getId(), videoType.toString(), video.getAdditional().getPosterMtime());
            }

            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri)).build();
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .build();
            // Setting a new controller replaces whatever request a recycled poster view was still
            // showing or loading.
            holder.poster.setScaleType(ScaleType.CENTER_CROP);
            holder.poster.setController(controller);
            // The URI is recorded so the delayed reload below can check that the tile still
            // belongs to this item.
            holder.posterUri = uri;


            // reload the poster of the last item after a short delay
            if (mVideoList.size() - 1 == position) {
                // Only the last item in the list gets a second load of the same poster, 200 ms
                // later, through a runnable posted to the poster view.
                final String finalUri = uri;
                final ViewHolder finalHolder = holder;
                holder.poster.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the tile was bound to another poster URI during the delay, the reload
                        // is skipped so it cannot overwrite the new poster.
                        if (!finalUri.equals(finalHolder.posterUri)) {
                            return;
                        }
                        // A reload that throws is dropped silently, and the poster keeps whatever
                        // the first request produced.
                        try {
                            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(finalUri)).build();
                            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(request)
                                    .build();
                            finalHolder.poster.setScaleType(ScaleType.CENTER_CROP);
                            finalHolder.poster.setController(controller);
                        } catch (Exception e) {

                        }
                    }
                }, 200);
            }
            // The holder and the resolved type are captured for the click listener. The listener
            // is set again on every bind, so a recycled tile's shortcut acts on the item it
            // currently shows.
            final ViewHolder finalHolder = holder;
            final Common.VideoType finalVideoType = videoType;
            holder.shortcut.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // getQuickAction builds the menu for this item and view; the callback updates
                    // the item's ratio and the tile's markers directly instead of waiting for a
                    // rebind.
                    getQuickAction(video,v,new OnSetWatchRatioListener() {
                        @Override
                        public void onSetWatchRatio(boolean isWatched) {
                            // Marking watched sets the ratio to 1.0 and hides the unwatched mark.
                            // Marking unwatched sets it to 0.0 and shows the mark where the bind
                            // would, so a rebind draws the same state.
                            finalHolder.watchStatus.setVisibility(View.GONE);
                            if(isWatched){
                                if (video.getAdditional() != null) {
                                    video.getAdditional().setWatchRatio(1.0f);
                                }
                                finalHolder.unwatchMark.setVisibility(View.GONE);
                            }else{
                                if (video.getAdditional() != null) {
                                    video.getAdditional().setWatchRatio(0.0f);
                                }
                                // The mark reappears only under the same conditions the bind uses
                                // for a ratio of 0: extra data present, the unwatched-mark flag
                                // on, and a type other than TVSHOW.
                                finalHolder.unwatchMark.setVisibility(video.getAdditional() != null && Common.gIsShowUnwatchMark
                                        && finalVideoType != Common.VideoType.TVSHOW ? View.VISIBLE : View.GONE);
                            }

                        }
                    }).show();
                }
            });
            // The same view is returned whether it was just inflated or recycled.
            return convertView;
        }
    }
}
