/*
 * Shows a list of videos as rows with a type icon, title, date and genre, and a shortcut button
 * that opens a quick-action popup for that row. newInstance fills the fragment with its list,
 * type, downloader and total, and onCreateView supplies the ListView. setAdapter then builds a
 * TitleListAdapter over that list, passing a collection id taken from the fragment arguments.
 * Choosing play from the popup fetches the video's details through ConnectionManager and starts
 * VideoInfoActivity. In a collection list, a delete action removes the video behind a cancellable
 * progress dialog, then refreshes the fragment and lowers its total by one.
 */
package com.zalvono.dsvideo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvono.dsvideo.MainFragmentPagerActivity.VideoType;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.dsvideo.vos.video.VideoListVo;
import com.zalvono.dsvideo.vos.video.VideoVo;

import java.util.List;
import java.util.Locale;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class TitleListFragment extends VideoListFragment {

    /**
     * Sets the fields directly instead of through arguments; the collection id is not passed here
     * and is only read from getArguments() in setAdapter.
     */
    static TitleListFragment newInstance(final VideoType videoType, final List<VideoVo> videoList,
            final int total, final VideoListDownloader downloader) {
        TitleListFragment f = new TitleListFragment();
        f.setVideoList(videoList);
        f.mVideoType = videoType;
        f.mVideoListDownloader = downloader;
        f.setTotal(total);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pager_list, container, false);
        // setAdapter casts mAbsListView back to ListView, so R.id.list must be a ListView; the
        // empty view is shown while the adapter has no rows.
        mAbsListView = (ListView) v.findViewById(R.id.list);
        mAbsListView.setEmptyView(v.findViewById(R.id.empty_view));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setAdapter() {
    	// Stays null when the fragment has no arguments; the adapter uses the id only when
    	// removing from a collection.
    	String collectionId = null;
    	if(getArguments() != null) {
    		collectionId = getArguments().getString("collection_id");
    	}
        mAdapter = new TitleListAdapter(getActivity(), mVideoType, mVideoList, collectionId);
        mAdapter.setFragment(this);
        ((ListView) mAbsListView).setAdapter(mAdapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the adapter so rows are inflated again with the resources for the new
        // configuration.
        setAdapter();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        case 4:
            if(data != null) {
                // Request code 4 carries the row position in the "position" extra, which defaults
                // to 0 when absent.
                int position = data.getIntExtra("position", 0);
                VideoVo item = (VideoVo)mAdapter.getItem(position);
            }
            break;
        }
    }

    /**
     * Binds VideoVo rows for one VideoType, and builds the per-row popup whose actions depend on
     * whether the list is a collection.
     */
    public static class TitleListAdapter extends VideoListAdapter {
    	String mCollectionId;
        /**
         * Leaves mCollectionId null, so this adapter has no collection id for removal.
         */
        public TitleListAdapter(Context c, VideoType videoType, List<VideoVo> vidoeList) {
            super(c, videoType, vidoeList);
        }

        public TitleListAdapter(Context c, VideoType videoType, List<VideoVo> vidoeList, String collectId) {
            super(c, videoType, vidoeList);
            mCollectionId = collectId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated only when nothing is recycled; the ViewHolder in the tag caches
            // the view lookups so rebinding a recycled row does not call findViewById again.
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if(mVideoType == VideoType.TV_RECORD) {
                    convertView = inflater.inflate(R.layout.title_list_item_tv_record, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.title_list_item, parent, false);
                }

                holder = new ViewHolder();
                holder.poster = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.shortcut = (ImageView) convertView.findViewById(R.id.shortcut);
                // date and genre are null-checked during binding, so a row layout without those
                // views still binds.
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.genre = (TextView) convertView.findViewById(R.id.genre);
                // Shortcut visibility is decided once at inflation; this works because every row
                // in one adapter shares mVideoType.
                if(mVideoType == VideoType.TVSHOW) {
                    holder.shortcut.setVisibility(View.GONE);
                } else {
                    holder.shortcut.setVisibility(View.VISIBLE);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // When mVideoList is null nothing is bound and the row is returned as inflated or
            // recycled.
            if(mVideoList != null) {
                final VideoVo videoVo = mVideoList.get(position);
                holder.title.setText(videoVo.getTitle());
                if(holder.date != null) {
                    String dateString = videoVo.getDate();
                    if(dateString != null) {
                        // A date of "0" is shown as the localized unknown string; a null date
                        // reaches setText(null) and the field shows empty.
                        if (dateString.equals("0")) {
                            dateString = mContext.getString(R.string.unknown);
                        }
                    }
                    holder.date.setText(dateString);
                }
                if(holder.genre != null) {
                    if(videoVo.getAdditional() != null) {
                        holder.genre.setText(videoVo.getAdditional().getGenreString());
                    } else {
                        // Cleared so a recycled row does not keep the genre of the item it showed
                        // before.
                        holder.genre.setText(null);
                    }
                }

                Drawable poster = null;
                // The icon follows the adapter's type, not the item's own type; a type with no
                // case, such as COLLECTION, gets the movie icon.
                switch(mVideoType) {
                case MOVIE:
                    poster = mContext.getResources().getDrawable(R.drawable.icon_movie); 
                    break;
                case TVSHOW:
                    poster = mContext.getResources().getDrawable(R.drawable.icon_tvshow);
                    break;
                case HOME_VIDEO:
                    poster = mContext.getResources().getDrawable(R.drawable.icon_homevideo);
                    break;
                case TV_RECORD:
                    poster = mContext.getResources().getDrawable(R.drawable.icon_recording);
                    break;
                default:
                    poster = mContext.getResources().getDrawable(R.drawable.icon_movie);
                    break;
                }
                holder.poster.setImageDrawable(poster);

                // The listener is replaced on every bind so it captures this row's position and
                // item instead of those from an earlier bind.
                holder.shortcut.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getQucikAction(position, videoVo).show(v);
                    }
                });
            }

            return convertView;
        }

        /**
         * The request type comes from the item's type string, uppercased in the English locale
         * (for example "movie" becomes MOVIE), and falls back to the adapter's type when that
         * string is null. Enum.valueOf throws on a name that matches no constant. Play is always
         * item 0; delete is added as item 1 only in collection lists.
         */
        public QuickAction getQucikAction(final int position, VideoVo video) {
            final VideoType type;
            if (video.getType() == null) {
                type = mVideoType;
            } else {
                type = VideoType.valueOf(video.getType().toUpperCase(Locale.ENGLISH));
            }
            
            ActionItem playItem = new ActionItem();
            playItem.setTitle(mContext.getString(R.string.play));

            QuickAction quickAction = new QuickAction(mContext);
            quickAction.addActionItem(playItem);
            if ( mVideoType == VideoType.COLLECTION ) {
            	ActionItem removeItem = new ActionItem();
            	removeItem.setTitle(mContext.getString(R.string.delete));
            	quickAction.addActionItem(removeItem);
            }

            quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {    
                @Override
                public void onItemClick(QuickAction source, int pos, int actionId) {
                    // The video is read again from mVideoList by position when the item is
                    // clicked, not taken from the video passed in.
                    final VideoVo video = mVideoList.get(position);
                    // pos is the index of the clicked action item, so 0 means play and 1 means
                    // delete.
                    switch(pos) {
                    case 0:
                        ConnectionManager.getVideoInfo(type, video.getId(), new ConnectionManager.VideoListListener() {

                            @Override
                            public void onGetVideoList(VideoListVo result) {
                                // Only the first video of the result is used; its files, title and
                                // date become extras for VideoInfoActivity.
                                VideoVo videoVo = result.getData().getVideos().get(0);
                                VideoVo.FileVo[] files = videoVo.getAdditional().getFiles();
                                String title = videoVo.getTitle();
                                String date = videoVo.getDate();
                                Intent intent = new Intent(mContext, VideoInfoActivity.class);
                                intent.putExtra("files", files);
                                intent.putExtra("video_title", title);
                                intent.putExtra("date", date);
                                mContext.startActivity(intent);
                            }

                            @Override
                            public void onGetError(int errorCode) {
                            }
                        });
                        break;
                    case 1:
                        if ( mVideoType == VideoType.COLLECTION ) {
                        	removeVideoFromCollection(video);
                        }
                    }
                }
            });
            return quickAction;
        }

        /**
         * Starts the removal request first and then shows a progress dialog. Both the success and
         * the error callbacks dismiss the dialog, and cancelling the dialog aborts the request.
         */
        private void removeVideoFromCollection(final VideoVo video) {
        	final ProgressDialog dialog = new ProgressDialog(mContext);
            // task is final so the cancel listener below can capture it and abort the request.
            final NetworkTask<Void, Void, BaseVo> task = ConnectionManager.removeFromCollection(mCollectionId, video.getType(), video.getId(), new ConnectionManager.CollectionRemoveVideoListener() {
    			
    			@Override
    			public void onVideoRemove() {
    				// On success the fragment reloads and its total drops by one, for example from
    				// 12 to 11.
    				if(mFragment != null) {
    					mFragment.refresh();
    					mFragment.setTotal(mFragment.getTotal() - 1);
    				}
    				dialog.dismiss();
    			}
    			
    			@Override
    			public void onGetError(int errorCode) {
    				dialog.dismiss();
    			}
    		});
            dialog.setMessage(mContext.getString(R.string.loading));
            dialog.setCanceledOnTouchOutside(false);
            // The back key can cancel the dialog, which aborts the request, but touching outside
            // it cannot.
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface stub) {
                    task.abort();
                }
            });
            dialog.show();

        }
        
        /**
         * Adds the row's text views and shortcut button to the image holder that the base adapter
         * provides.
         */
        public static class ViewHolder extends ImageViewHolder{
            TextView title;
            TextView date;
            TextView genre;
            ImageView shortcut;
        }

        /**
         * Marks this adapter as a list layout rather than a grid.
         */
        @Override
        boolean isGrid() {
            return false;
        }
    }
}
