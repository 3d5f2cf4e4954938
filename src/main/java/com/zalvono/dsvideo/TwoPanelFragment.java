/*
 * Shows a two-panel folder browser: a left list of folder contents and a right panel with the
 * contents of the folder selected on the left. The right panel is a grid or a list, chosen by the
 * activity's static navigation mode. Each screen state is a StateData snapshot. Opening a folder
 * from the right panel pushes the current snapshot and moves the right contents to the left, and
 * onBackPressed pops the snapshot back. Folder contents come from
 * ConnectionManager.getFolderContent with offset 0 and limit 1000; while a request runs, the right
 * list is null, which the empty view shows as loading. Video items open VideoInfoActivity, and TV
 * show episodes first look up their show id.
 */
package com.zalvono.dsvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvono.dsvideo.Common.Size;
import com.zalvono.dsvideo.FolderThumbnailGridFragment.ThumbnailGridAdapter;
import com.zalvono.dsvideo.FolderThumbnailListFragment.ThumbnailListAdapter;
import com.zalvono.dsvideo.MainFragmentPagerActivity.NavigationMode;
import com.zalvono.dsvideo.MainFragmentPagerActivity.VideoType;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.ConnectionManager.GetFolderContentListener;
import com.zalvono.dsvideo.net.ConnectionManager.VideoListListener;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.dsvideo.vos.video.FolderContentVo.FolderContent;
import com.zalvono.dsvideo.vos.video.VideoListVo;
import com.zalvono.dsvideo.vos.video.VideoVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class TwoPanelFragment extends BasicFragment implements Refreshable {
	
	private ListView mLeftListView;
	private GridView mVideoGridView;
	private ListView mVideoListView;
	
	private VideoType mVideoType;
	private String mLibraryId;
	
	private String mCategoryId;
	private NetworkTask<?, ?, ?> mCategoryClickTask;
	
	/**
	 * Snapshot being displayed; every adapter rebuild reads its lists, totals and selection from
	 * here, so swapping this reference and calling updateBothAdapter switches the whole screen.
	 */
	private StateData mCurrentStateData;
	/**
	 * Snapshots saved when a folder in the right panel is opened; onBackPressed pops them in
	 * reverse order.
	 */
	private Stack<StateData> mStack = new Stack<StateData>();
	private Activity mActivity;
	/**
	 * First visible left position and its pixel offset, recorded on each left click and reapplied
	 * by setLeftListAdapter so rebuilding the adapter does not jump the scroll back to the top.
	 */
	int mIndex;
	int mTop;
	
	/**
	 * Static, so one map is shared by every instance of this fragment; clearCache empties it.
	 */
	public static Map<String, List<FolderContent>> sFolderCache = new HashMap<String, List<FolderContent>>();
	
	/**
	 * Initial state: the given left list with its first item selected, an empty selected folder id
	 * (which refresh treats as nothing selected), and an empty right list with total 0.
	 */
	public static TwoPanelFragment newInstance(VideoType videoType, String libraryId, List<FolderContent> leftFolder, int leftTotal) {
		TwoPanelFragment f = new TwoPanelFragment();
		f.mCurrentStateData = new StateData();

		f.mVideoType = videoType;
		f.mLibraryId = libraryId;
		f.mCurrentStateData.leftSelectionPos = 0;
		f.mCurrentStateData.selectedFolderId = "";
		f.mCurrentStateData.leftFolderContents = leftFolder;
		f.mCurrentStateData.leftTotal = leftTotal;
		f.mCurrentStateData.rightFolderContents = new ArrayList<FolderContent>();
		f.mCurrentStateData.rightTotal = 0;
		return f;
	}
	
	/**
	 * Android re-creates fragments through a public no-argument constructor, so this must remain.
	 */
	public TwoPanelFragment() {
	}
	
	@Override 
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the WindowManager lookup in setVideoListAdapter.
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.two_panel, container, false);
		mLeftListView = (ListView) v.findViewById(R.id.metadata_list);
		mVideoListView = (ListView) v.findViewById(R.id.video_list);
		mVideoGridView = (GridView) v.findViewById(R.id.video_grid);
		
		mLeftListView.setEmptyView(v.findViewById(R.id.meta_empty_view));
		mVideoListView.setEmptyView(v.findViewById(R.id.empty_view));
		mVideoGridView.setEmptyView(v.findViewById(R.id.empty_view));
		
		// Reads back the value written by onSaveInstanceState.
		if (savedInstanceState != null && savedInstanceState.containsKey("category_id")) {
			mCategoryId = savedInstanceState.getString("category_id");
		}
		// Single choice lets setItemChecked highlight exactly one left item.
		mLeftListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mLeftListView.setOnItemClickListener(mMetaDataListener);
		mVideoGridView.setOnItemClickListener(mVideoItemListener);
		mVideoListView.setOnItemClickListener(mVideoItemListener);

		// A retained instance keeps mCurrentStateData and mStack across configuration changes,
		// since neither is written to the Bundle.
		setRetainInstance(true);
		updateBothAdapter();
		
		// Listeners are attached above, so the simulated click runs mMetaDataListener and loads
		// the right panel. If the selected item is not a folder, the right panel gets an empty
		// list and shows no data. leftSelectionPos must be inside the left list.
		if (mCurrentStateData.leftFolderContents != null && mCurrentStateData.leftFolderContents.size() > 0) {
			FolderContent folderContent = mCurrentStateData.leftFolderContents.get(mCurrentStateData.leftSelectionPos);
			if (folderContent.getType().equals("folder")) {
				mLeftListView.performItemClick(mLeftListView, mCurrentStateData.leftSelectionPos, 0);
				mLeftListView.setItemChecked(mCurrentStateData.leftSelectionPos, true);
			} else {
				
				mCurrentStateData.rightFolderContents = new ArrayList<FolderContentVo.FolderContent>();
				updateBothAdapter();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Rebuild the video adapter shortly after the new layout has been applied.
		final ViewTreeObserver vto = mVideoGridView.getViewTreeObserver();
		// The listener removes itself on the first layout pass, so the adapter is rebuilt once per
		// configuration change, 200 ms later, when the new display width applies.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						setVideoListAdapter();
					}
				}, 200);
				mVideoGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
	
	/**
	 * Called after every snapshot swap so both panels reflect the new state.
	 */
	public void updateBothAdapter() {
		setLeftListAdapter();
		setVideoListAdapter();
	}
	
	/**
	 * A fresh adapter is built each time, so scroll position and checked item must be restored
	 * after setAdapter.
	 */
	private void setLeftListAdapter() {
		BaseAdapter metaDataAdapter = new ThumbnailListAdapter(getActivity(), mVideoType, mCurrentStateData.leftFolderContents);
    	setupLeftEmptyView(mLeftListView, mCurrentStateData.leftFolderContents);
		mLeftListView.setAdapter(metaDataAdapter);
		mLeftListView.setSelectionFromTop(mIndex, mTop);
		mLeftListView.setItemChecked(mCurrentStateData.leftSelectionPos, true);
	}
	
	/**
	 * Only one of grid and list is visible at a time. Any other navigation mode leaves both views
	 * untouched.
	 */
	private void setVideoListAdapter() {
		switch (MainFragmentPagerActivity.sNavigationMode) {
		case THUMBNAIL_GRID:
			BaseAdapter adapter = new ThumbnailGridAdapter(getActivity(), mVideoType, mCurrentStateData.rightFolderContents);
			mVideoGridView.setVisibility(View.VISIBLE);
			mVideoGridView.setAdapter(adapter);

	    	// A TV show folder lists episodes, so its thumbnails are sized as episodes.
	    	VideoType type = mVideoType == VideoType.TVSHOW ? VideoType.TVSHOW_EPISODE : mVideoType;
			
	        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// The video grid takes two thirds of the screen width
			int videoGridWidth = size.x * 2/3;
			Size gridSize = Common.getProperImageSize(type, false, true, videoGridWidth);
			mVideoGridView.setColumnWidth(gridSize.getWidth());

			mVideoListView.setVisibility(View.GONE);
	    	setupEmptyView(mVideoGridView, mCurrentStateData.rightFolderContents);
			break;
		case THUMBNAIL_LIST:
			BaseAdapter videoListAdapter = new ThumbnailListAdapter(getActivity(), mVideoType, mCurrentStateData.rightFolderContents);
			mVideoListView.setAdapter(videoListAdapter);
			
			mVideoGridView.setVisibility(View.GONE);
			mVideoListView.setVisibility(View.VISIBLE);
			setupEmptyView(mVideoListView, mCurrentStateData.rightFolderContents);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The empty view has three states: null list means loading (spinner plus processing text),
	 * empty list means no data (spinner hidden), non-empty hides it. The spinner and text are
	 * reset first so an earlier no-data state does not persist into a new load.
	 */
	private void setupEmptyView(AbsListView adapterView, List<?> videoVos) {
		View emptyView = adapterView.getEmptyView();
		if (emptyView != null) {
	    	emptyView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
	    	((TextView) emptyView.findViewById(R.id.tv_loading)).setText(R.string.processing);
	    	if (videoVos == null) {
	    		emptyView.setVisibility(View.VISIBLE);
	    	} else if (videoVos.size() == 0) {
	    		emptyView.findViewById(R.id.progress).setVisibility(View.GONE);
	    		((TextView) emptyView.findViewById(R.id.tv_loading)).setText(R.string.no_data);
	    		emptyView.setVisibility(View.VISIBLE);
	    	} else {
	    		emptyView.setVisibility(View.INVISIBLE);	
	    	}
		}
	}
	
	/**
	 * Same three-state logic as setupEmptyView, using the left panel's own progress and text ids.
	 */
	private void setupLeftEmptyView(AbsListView adapterView, List<?> videoVos) {
		View emptyView = adapterView.getEmptyView();
		if (emptyView != null) {
	    	emptyView.findViewById(R.id.left_progress).setVisibility(View.VISIBLE);
	    	((TextView) emptyView.findViewById(R.id.left_tv_loading)).setText(R.string.processing);
	    	if (videoVos == null) {
	    		emptyView.setVisibility(View.VISIBLE);
	    	} else if (videoVos.size() == 0) {
	    		emptyView.findViewById(R.id.left_progress).setVisibility(View.GONE);
	    		((TextView) emptyView.findViewById(R.id.left_tv_loading)).setText(R.string.no_data);
	    		emptyView.setVisibility(View.VISIBLE);
	    	} else {
	    		emptyView.setVisibility(View.INVISIBLE);	
	    	}
		}
	}
	
	/**
	 * Refreshes the existing adapter in place rather than rebuilding it; the adapter for the given
	 * mode must already be set, or the cast result is null.
	 */
	private void updateVideoListAdapter(NavigationMode mode) {
		switch (mode) {
		case THUMBNAIL_GRID:
			BaseAdapter videoGridAdapter = (BaseAdapter) mVideoGridView.getAdapter();
			videoGridAdapter.notifyDataSetChanged();
			break;
		case THUMBNAIL_LIST:
			BaseAdapter videoListAdapter = (BaseAdapter) mVideoListView.getAdapter();
			videoListAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
	
	/**
	 * A left click changes the selection within the same snapshot; nothing is pushed, so back does
	 * not undo it.
	 */
	private OnItemClickListener mMetaDataListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mCurrentStateData.leftSelectionPos = position;
			// Scroll position is saved here so the next setLeftListAdapter restores it.
			mIndex = mLeftListView.getFirstVisiblePosition();
			View v = mLeftListView.getChildAt(0);
			mTop = (v == null) ? 0 : (v.getTop());
			
			BaseAdapter adapter = (BaseAdapter) parent.getAdapter();
			FolderContent folderContent = (FolderContent) adapter.getItem(position);
			
			if (folderContent.getType().equals("folder")) {
				mCurrentStateData.selectedFolderId = folderContent.getId();
				// Null puts the right empty view into its loading state until the response
				// arrives.
				mCurrentStateData.rightFolderContents = null;
				mCurrentStateData.rightTotal = 0;
				setVideoListAdapter();
				// The callback checks the folder id captured here against the snapshot's current
				// one. Example: click folder A, then B before A returns; A's response sees
				// selectedFolderId B and is dropped. A snapshot that has since been pushed is
				// still updated but is not redrawn until it is shown again.
				final StateData requestState = mCurrentStateData;
				final String requestFolderId = requestState.selectedFolderId;
				ConnectionManager.getFolderContent(mCurrentStateData.selectedFolderId, mVideoType.toString(), mLibraryId, 0, 1000, new GetFolderContentListener() {
					@Override
					public void onGetFolderContent(FolderContentVo vo) {
						if (!TextUtils.equals(requestFolderId, requestState.selectedFolderId)) return;
						requestState.rightFolderContents = vo.getData().getFolderContents();
						requestState.rightTotal = vo.getData().getTotal();
						if (requestState == mCurrentStateData) setVideoListAdapter();
					}

					@Override
					public void onGetError(int errId) {
						if (!TextUtils.equals(requestFolderId, requestState.selectedFolderId)) return;
						requestState.rightFolderContents = new ArrayList<FolderContentVo.FolderContent>();
						requestState.rightTotal = 0;
						if (requestState == mCurrentStateData) setVideoListAdapter();
					}
				});
			} else {
				showVideoInfoPage(folderContent);
			}
		}
	};
	
	/**
	 * Right-panel clicks drill down: the opened folder's parent contents become the left list of a
	 * new snapshot.
	 */
	private OnItemClickListener mVideoItemListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BaseAdapter adapter = (BaseAdapter) parent.getAdapter();
			FolderContent folderContent = (FolderContent) adapter.getItem(position);
			
			if (folderContent.getType().equals("folder")) {
				final String folderId = folderContent.getId();
				StateData lastStateData = mCurrentStateData;
				// Pushed before replacement so onBackPressed can restore exactly this state.
				mStack.push(lastStateData);
				
				// The opened folder's parent content moves to the left panel
				mCurrentStateData = new StateData();
				mCurrentStateData.leftFolderContents = lastStateData.rightFolderContents;
				mCurrentStateData.leftTotal = lastStateData.rightTotal;
				// The right list becomes the left list unchanged, so the clicked position still
				// points at the opened folder and stays highlighted.
				mCurrentStateData.leftSelectionPos = position;
				mCurrentStateData.selectedFolderId = folderId;
				mCurrentStateData.rightFolderContents = null;
				mCurrentStateData.rightTotal = 0;

				updateBothAdapter();

				final StateData requestState = mCurrentStateData;
				ConnectionManager.getFolderContent(folderId, mVideoType.toString(), mLibraryId, 0, 1000, new GetFolderContentListener() {
					@Override
					public void onGetFolderContent(FolderContentVo vo) {
						if (!TextUtils.equals(folderId, requestState.selectedFolderId)) return;
						requestState.rightFolderContents = vo.getData().getFolderContents();
						requestState.rightTotal = vo.getData().getTotal();
						if (requestState == mCurrentStateData) setVideoListAdapter();
					}

					@Override
					public void onGetError(int errId) {
						if (!TextUtils.equals(folderId, requestState.selectedFolderId)) return;
						requestState.rightFolderContents = new ArrayList<FolderContentVo.FolderContent>();
						requestState.rightTotal = 0;
						if (requestState == mCurrentStateData) setVideoListAdapter();
					}
				});
			} else {
				showVideoInfoPage(folderContent);
			}
		}
	};
	
	private void showVideoInfoPage(FolderContent folderContent) {
		String fileId = folderContent.getId();
		// Non-folder items must carry video addition data, or this chain fails.
		final String videoId = folderContent.getAddition().getVideo().getId();
		String date = folderContent.getAddition().getVideo().getDate();
	
		String type = mVideoType.toString();
		// TV shows need the show id, which the folder item does not carry, so it is fetched first.
		if (mVideoType == VideoType.TVSHOW) {
			getTVShowIdAndShowInfo(videoId, fileId, date);
		} else {
			Intent intent = new Intent(getActivity(), VideoInfoActivity.class);
			intent.putExtra("library_id", mLibraryId);
			intent.putExtra("id", videoId);
			intent.putExtra("type", type);
			intent.putExtra("file_id", fileId);
			intent.putExtra("date", date);
			startActivity(intent);
		}
	}
	
	
	/**
	 * Shows a progress dialog while the episode is looked up. If the lookup returns no videos or
	 * fails, the dialog is dismissed and no page opens. The info page is started for result with
	 * request code 4.
	 */
	private void getTVShowIdAndShowInfo(final String videoId, final String fileId, final String date) {
		showProgressDialog();
		ConnectionManager.getVideoInfo(VideoType.TVSHOW_EPISODE, videoId, new VideoListListener() {
			@Override
			public void onGetVideoList(VideoListVo videoListVo) {
				dismissProgressDialog();
				
				List<?> videoVos = videoListVo.getData().getVideos();
				if (videoVos.size() != 0) {
					// Only the first returned video is used to get the show id.
					VideoVo videoVo = (VideoVo) videoVos.get(0);
					String tvShowId = videoVo.getTVShowId();
					
					Intent intent = new Intent(getActivity(), VideoInfoActivity.class);
					intent.putExtra("library_id", mLibraryId);
					intent.putExtra("tv_show_id", tvShowId);
					intent.putExtra("id", videoId);
					intent.putExtra("type", VideoType.TVSHOW_EPISODE.toString());
					intent.putExtra("file_id", fileId);
					intent.putExtra("date", date);
					startActivityForResult(intent, 4);
				}
			}

			@Override
			public void onGetError(int errorId) {
				dismissProgressDialog();
			}
		});
	}
	
	/**
	 * Returns true when it consumed back by restoring a saved snapshot, and false at the root
	 * level so the caller can handle back itself. A restored snapshot may contain right contents
	 * that arrived while it was stacked.
	 */
	public boolean onBackPressed() {
		boolean ret = false;
		if (!mStack.empty()) {
			mCurrentStateData = mStack.pop();
			updateBothAdapter();
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Left holds the parent level, right holds the selected folder's contents. A null
	 * rightFolderContents means a load is in progress.
	 */
	private static class StateData {
		List<FolderContent> leftFolderContents;
		int leftTotal;
		
		int leftSelectionPos;
		String selectedFolderId;
		
		List<FolderContent> rightFolderContents;
		int rightTotal;
	}
	
	/**
	 * Only the category id goes into the Bundle; folder navigation survives through the retained
	 * instance.
	 */
	@Override 
	public void onSaveInstanceState(Bundle outState) {
		if (mCategoryId != null) {
			outState.putString("category_id", mCategoryId);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void refresh(boolean updateLibrary) {
		VideoType videoType = mVideoType; 
		
		if (mCategoryClickTask != null) {
			mCategoryClickTask.abort();
		}
		
		// With no folder selected, the right list is kept as it is and no request is sent.
		if (!TextUtils.isEmpty(mCurrentStateData.selectedFolderId)) {
			mCurrentStateData.rightFolderContents = null;
			mCurrentStateData.rightTotal = 0;
			setVideoListAdapter();
			mCategoryClickTask = ConnectionManager.getFolderContent(mCurrentStateData.selectedFolderId, videoType.toString(), mLibraryId, 0, 1000, new GetFolderContentListener() {
				@Override
				public void onGetFolderContent(FolderContentVo vo) {
					mCurrentStateData.rightFolderContents = vo.getData().getFolderContents();
					mCurrentStateData.rightTotal = vo.getData().getTotal();
					setVideoListAdapter();
					// Cleared on completion so the next refresh does not abort a finished task.
					mCategoryClickTask = null;
				}

				@Override
				public void onGetError(int errId) {
					mCurrentStateData.rightFolderContents = new ArrayList<FolderContentVo.FolderContent>();
					mCurrentStateData.rightTotal = 0;
					setVideoListAdapter();
					mCategoryClickTask = null;
				}
			});
		} 
	}
	
	/**
	 * Empties the map shared by all instances.
	 */
	public static void clearCache() {
		sFolderCache.clear();
	}
}
