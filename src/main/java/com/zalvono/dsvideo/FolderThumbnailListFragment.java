/*
 * Shows a folder's contents as a vertical list of rows, each with a thumbnail, a title and a
 * subtitle line. newInstance copies the list, library id, total count, listener and downloader
 * into fields inherited from FolderContentListFragment. onCreateView must run before setAdapter,
 * because it assigns the ListView that setAdapter binds to. ThumbnailListAdapter builds rows with
 * a cached view holder. Folder entries get a fixed folder tile and a file count, while video
 * entries get a downloaded poster, a date, a popup-menu shortcut and an optional watch-progress
 * marker.
 */
package com.zalvono.dsvideo;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvono.dsvideo.MainFragmentPagerActivity.VideoType;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.video.ImageDownloader;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.dsvideo.vos.video.FolderContentVo.FolderContent;

import java.util.List;

public class FolderThumbnailListFragment extends FolderContentListFragment {
	/**
	 * Sets the inherited fields directly on a new instance. mTotal keeps the passed total, which
	 * can differ from the size of folderContentList.
	 */
	static FolderThumbnailListFragment newInstance(VideoType type, String libraryId, List<FolderContent> folderContentList,
			int total, OnFolderChangeListener listener, FolderContentListDownloader folderContentListDownloader) {
		FolderThumbnailListFragment fragment = new FolderThumbnailListFragment();
		fragment.setFolderList(folderContentList);
		fragment.mVideoType = type;
		fragment.mLibraryId = libraryId;
		fragment.mListener = listener;
		fragment.mFCListDownloader = folderContentListDownloader;
		fragment.mTotal = total;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates with attachToRoot false, because the framework adds the returned root to the
		// container itself.
		View root = inflater.inflate(R.layout.thumbnail_list, container, false);
		mAbsListView = (ListView) root.findViewById(R.id.list);
		// The ListView shows this view in place of rows whenever the adapter reports zero items.
		mAbsListView.setEmptyView(root.findViewById(R.id.empty_view));
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {	
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void setAdapter() {
		// Relies on mAbsListView having been assigned in onCreateView; called earlier, it would
		// dereference null.
		mAdapter = new ThumbnailListAdapter(this.getActivity(),
				mVideoType, mFolderContentList);
		mAbsListView.setAdapter(mAdapter);
	}
	
	public static class ThumbnailListAdapter extends
			FolderContentListAdapter {

		public ThumbnailListAdapter(Context context, VideoType type,
				List<FolderContent> folderContentsList) {
			super(context, type, folderContentsList);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// TV shows are listed with episode-sized posters
			VideoType type = mVideoType;
			// TV shows are mapped to the episode type for the image size and the poster URL only;
			// the margins below still use the unmapped mVideoType.
			if (type == VideoType.TVSHOW) {
				type = VideoType.TVSHOW_EPISODE;
			}
			// Sizes and margins are set only when a row view is first inflated. Recycled rows get
			// their holder back from the tag, so they keep the sizes computed then.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.thumbnail_list_item, parent, false);
				holder = new ViewHolder();
				holder.titleText = (TextView) convertView
						.findViewById(R.id.title);
				holder.yearText = (TextView) convertView.findViewById(R.id.year);
				holder.genreText = (TextView) convertView.findViewById(R.id.genre);
				holder.poster = (ImageView) convertView
						.findViewById(R.id.thumbnail);
				holder.shortcut = (ImageView) convertView
						.findViewById(R.id.shortcut);
				holder.posterOuter = convertView.findViewById(R.id.thumbnail_outer);
				holder.watchStatus = (ImageView) convertView.findViewById(R.id.watch_status);
				holder.unwatch = (ImageView) convertView.findViewById(R.id.unwatch);
				
				// isGrid() is false here, so the size chosen is the list-row variant for the
				// mapped type.
				Common.Size imageSize = Common.getProperImageSize(type, FolderContentListFragment.isInfoPage(), isGrid());
				FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(imageSize.getWidth(), imageSize.getHeight());
				holder.poster.setLayoutParams(lparams);
				
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.leftMargin = Common.getMarginLeft(mVideoType);
				layoutParams.rightMargin = Common.getMarginRight(mVideoType);
				layoutParams.gravity = Gravity.CENTER_VERTICAL;
				holder.posterOuter.setLayoutParams(layoutParams);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// With a null list, a row is returned without being bound to any data.
			if (mFolderContentList != null) {
				FolderContent folderContent = mFolderContentList.get(position);
				holder.titleText.setText(folderContent.getTitle());
				// Folders are recognised by the literal type string "folder"; every other type is
				// treated as a video with an addition and a video object.
				if (folderContent.getType().equals("folder")) {
					// Fills the "{0}" placeholder with the count, so a folder holding 12 files
					// shows the string with 12 in place of {0}.
					String str = mContext.getString(R.string.dir_files).replace("{0}", String.valueOf(folderContent.getFileCount()));
					holder.yearText.setText(str);
					holder.genreText.setText("");
					// Both branches set every optional view explicitly, because a recycled row may
					// still show the previous row's poster, shortcut or watch marker.
					holder.poster.setScaleType(ScaleType.CENTER_INSIDE);
					holder.poster.setImageResource(R.drawable.tile_folder);
					holder.watchStatus.setVisibility(View.GONE);
					holder.unwatch.setVisibility(View.GONE);
					holder.shortcut.setVisibility(View.GONE);
				} else {
					holder.poster.setScaleType(ScaleType.CENTER_CROP);
					holder.yearText.setText(folderContent.getAddition().getVideo().getDate());
					holder.genreText.setText("");
					holder.shortcut.setVisibility(View.VISIBLE);
					// A new listener is attached on each bind so that the captured position
					// matches the row currently shown, not the one the view was first built for.
					holder.shortcut.setOnClickListener(new OnClickListener(){
	
						@Override
						public void onClick(View v) {
							getPopupMenu(position, v).show();
						}
		
					});
					String videoId = folderContent.getAddition().getVideo().getId();
					String urlStr = ConnectionManager.getPosterUri(videoId,
							type.toString());
					ImageDownloader.download(urlStr, holder.poster);
					if (mHasWatchRatio && Common.gIsShowWatchRatio) {
						float watchRatio = folderContent.getWatchRatio();
						// A ratio of exactly 0 shows the unwatched icon, and 0.4 draws a progress
						// chart. A ratio of 1.0, any larger value or a negative value hides both
						// markers.
						if (watchRatio == 0.0f) {
							holder.watchStatus.setVisibility(View.GONE);
							holder.unwatch.setVisibility(View.VISIBLE);
						}
						else if (watchRatio > 0.0f && watchRatio < 1.0f) {
							holder.watchStatus.setVisibility(View.VISIBLE);
							holder.unwatch.setVisibility(View.GONE);
							Common.drawWatchStatusChart(mContext, holder.watchStatus, watchRatio, false);
						}
						else {
							holder.watchStatus.setVisibility(View.GONE);
							holder.unwatch.setVisibility(View.GONE);
						}
					} else {
						holder.watchStatus.setVisibility(View.GONE);
						holder.unwatch.setVisibility(View.GONE);
					}	
				}
			}
			return convertView;
		}
		
		@Override
		boolean isGrid() {
			return false;
		}
		
		/**
		 * Caches the row's child views so that binding a recycled row needs no findViewById
		 * lookups.
		 */
		static class ViewHolder extends ImageViewHolder {
			View posterOuter;
			TextView titleText;
			TextView yearText;
			TextView genreText;
			ImageView shortcut;
			ImageView watchStatus;
			ImageView unwatch;
		}
	}
}
