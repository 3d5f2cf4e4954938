/*
 * Shows the detail page for one video, chosen by the id and type in the fragment arguments, and
 * lets the user play, download, rate, mark as watched, share and file it into collections. refresh
 * loads the item from CacheManager or, on a cache miss, from ConnectionManager, and may follow
 * with a share-status request; setFragmentData then paints every view from the shared mVideoItem.
 * mCollectionMap, mWatchRatio and the rating fields hold the state that click handlers and menu
 * items read and update after each server reply. The host activity must implement Callbacks, and
 * setupView must bind the views before refresh or setFragmentData touches them.
 */
package com.zalvono.dsvideo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.zalvono.dsvideo.download.DownloadContentProvider;
import com.zalvono.dsvideo.download.DownloadPermissionUtils;
import com.zalvono.dsvideo.main.collection.AddToCollectionFragment;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.utils.DialogHelper;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.dsvideo.vos.controller.DeviceListVo;
import com.zalvono.dsvideo.vos.video.CollectionListVo;
import com.zalvono.dsvideo.vos.video.VideoShareDataVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;
import com.zalvono.sylibx.synofile.PermissionUtils;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements AddToCollectionFragment.CallBacks so that the collection dialog opened from the
 * playlist button can report edits back here, which triggers a re-render.
 */
public class VideoInfoFragment extends BasicFragment implements AddToCollectionFragment.CallBacks {
    /**
     * Dialog id passed to DialogHelper when storage permission is still missing after the storage
     * picker returns.
     */
    private static final int DIALOG_ID_NO_PERMISSION = 0;

    /**
     * Spacer above the info content. setupView sizes it from the screen height, and moveInfoUp may
     * shrink it to the toolbar height.
     */
    private View mBlank;
    private Toolbar mToolbar;
    /**
     * The activity's own toolbar. It is hidden while this fragment is started and becomes the
     * action bar again in onStop.
     */
    private Toolbar mActivityToolbar;
    private SimpleDraweeView mPoster;
    private SimpleDraweeView mBackdrop;
    private View mPlay;
    private TextView mSeasonEpisode;
    private TextView mTitle;
    private TextView mDate;
    private TextView mDuration;
    private TextView mGenre;
    private TextView mDirector;
    private TextView mCast;
    private TextView mSummary;
    private TextView mWriter;
    private View mUnwatched;
    private View mClassificationLayout;
    private TextView mClassification;
    private View mRatingLayout;
    private RatingBar mRatingBar;
    private ImageView mWatchStatus;
    private ImageView mFavorite;
    private ImageView mWatchlist;
    private ImageView mPlaylist;
    private ImageView mShare;
    private View mReferenceLayout;
    private TextView mIMDBRef;
    private TextView mAtMovieRef;
    private TextView mTmdbRef;
    private View mInfoContent;
    private Callbacks mCallbacks;
    /**
     * Pending info request, kept so the progress dialog's cancel listener can abort it; it is
     * cleared once a reply arrives.
     */
    private NetworkTask<Void, Void, VideoItems> mGetVideoInfoTask;
    /**
     * The item currently shown. It is null until the first cache hit or server reply, and play,
     * download and delete do nothing while it is null.
     */
    private VideoItem mVideoItem;
    private CacheManager mCacheManager;
    /**
     * Read from the arguments. When false, setupView collapses the spacer so the info sits
     * directly under the toolbar.
     */
    private boolean hasBackDrop;
    private String mId;

    private Common.VideoType mVideoType;

    /**
     * Watched fraction read from the item. The starting value -1 hides both watch indicators and
     * both watch menu items until data is loaded.
     */
    private float mWatchRatio = -1;
    /**
     * Value shown on the page's rating bar, which is the server rating divided by two. The rating
     * popup compares it with mTmpRating to decide whether to send a new rating.
     */
    private float mOriginRating = 0;
    /**
     * Last value picked in the rating popup. The popup's listener writes it, and the dismiss
     * handler reads it.
     */
    private float mTmpRating = 0;

    /**
     * Collections that contain this video, keyed by collection id. The favorite and watchlist
     * entries use the fixed keys -1 and -2. initCollectionMap rebuilds it, and the favorite and
     * watchlist handlers edit it in place after a successful reply.
     */
    Map<String, String> mCollectionMap;

    private DeviceManager mDeviceManager;
    /**
     * Created in onCreate and passed to startScan in onStart and stopScan in onStop, so the same
     * instance is registered and removed.
     */
    private DeviceManager.OnDeviceChangerListener mDeviceChangerListener;

    /**
     * These menu items stay null until onCreateOptionsMenu runs, so every helper that touches them
     * checks for null first.
     */
    private MenuItem mMenuDownload;
    private MenuItem mMenuSetWatched;
    private MenuItem mMenuSetUnwatched;

    /**
     * Passed to getPosterUri together with id and type. It defaults to empty when the argument is
     * missing.
     */
    private String mPosterMtime;

    private NetworkTask<?, ?, ?> mGetShareDataTask;
    /**
     * True only when the server supports sharing and the stored preference allows it. It controls
     * the share button and the extra share request made during a load.
     */
    private boolean mIsSupportShare = false;

    /**
     * The last rating popup opened, kept so onDetach can dismiss it if it is still showing.
     */
    protected AlertDialog mPopup;

    /**
     * Registered in onStart for the local watch-ratio update broadcast. It forces a reload that
     * bypasses the cache, so a watch ratio changed elsewhere shows up on this page.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh(true);
        }
    };

    /**
     * Actions the host activity carries out for this page. onAttach requires the activity to
     * implement this interface, and onDetach drops the reference.
     */
    public interface Callbacks {
        void onPlayPressed(String title, VideoItem.File[] files);
        void onShowFileDeletePage(VideoItem.File[] files);
        void onAddFileDownloadTask(VideoItem videoItem);
    }
    /**
     * Called by the collection dialog after an edit. It re-renders without forcing, so a cached
     * item is reused if one is still present.
     */
    @Override
    public void onVideoCollectionEdited() {
        refresh(false);
    }

    /**
     * Throws IllegalStateException when the activity does not implement Callbacks, because play,
     * delete and download all go through that interface.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof VideoInfoFragment.Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (VideoInfoFragment.Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
        // Closes a rating popup that is still open so it does not outlive the fragment's
        // attachment.
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }

    /**
     * Rebuilds the view hierarchy in place. The existing root is emptied and refilled with the
     * layout for the new configuration, setupView rebinds every view field and handler to the new
     * views, and refresh(false) repaints them, normally from the cache.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup rootView = (ViewGroup) getView();
        // Before onCreateView has run there is no view to rebuild.
        if (rootView == null) return;
        rootView.removeAllViews();
        View.inflate(getActivity(), R.layout.fragment_video_info, rootView);
        setupView(rootView);
        refresh(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the host is a ToolbarActivity; with any other activity the cast throws.
        mActivityToolbar = ((ToolbarActivity) getBasicActivity()).getToolBar();
        Bundle args = getArguments();
        // The fragment must be created with arguments, otherwise getArguments returns null here.
        mId = args.getString("id");
        hasBackDrop = args.getBoolean("key_has_backdrop", false);
        String videoType = args.getString("type");
        mPosterMtime = args.getString("key_post_mtime", "");
        // The type string is upper-cased with Locale.US before the enum lookup, so a lowercase
        // name matches its constant whatever the device locale is. A name with no matching
        // constant makes valueOf throw, and a missing type leaves mVideoType null.
        if (videoType != null) {
            mVideoType = Common.VideoType.valueOf(videoType.toUpperCase(Locale.US));
        }

        mCacheManager = CacheManager.getInstance();
        mDeviceManager = DeviceManager.getInstance(App.getContext());
        // Rebuilds the options menu whenever the scanned set of devices changes, so the
        // select-player and playing-now items stay in step with it.
        mDeviceChangerListener = new DeviceManager.OnDeviceChangerListener() {
            @Override
            public void onDeviceChange() {
                getBasicActivity().supportInvalidateOptionsMenu();
            }
        };

        SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(getBasicActivity());
        boolean canSharing = pref.getBoolean("can_sharing", false);
        // Both conditions must hold. When this flag is off, refresh renders right after the info
        // reply instead of waiting for getShareInfo.
        mIsSupportShare = ConnectionManager.isSupportSharing() && canSharing;


        getProgressDialog().setCancelable(true);
        // Cancelling the shared progress dialog aborts whichever requests are still pending and
        // leaves the page, because nothing can be shown without the item.
        getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if(mGetVideoInfoTask != null) {
                    mGetVideoInfoTask.abort();
                }
                if(mGetShareDataTask != null) {
                    mGetShareDataTask.abort();
                }
                getBasicActivity().onBackPressed();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_info, container, false);
        setupView(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Makes the fragment's toolbar the action bar and hides the activity's toolbar, starts
        // device scanning and listens for watch-ratio updates. onStop undoes each of these steps.
        setupToolBar();
        mActivityToolbar.setVisibility(View.GONE);
        mDeviceManager.startScan(mDeviceChangerListener);
        LocalBroadcastManager.getInstance(getBasicActivity()).registerReceiver(mBroadcastReceiver,
                new IntentFilter("com.zalvono.dsvideo.UPDATE_WATCH_RATIO"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. Because forceRefresh is false, a cached item is rendered without a
        // network call.
        refresh(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Gives the action bar back to the activity's toolbar before making that toolbar visible
        // again.
        getBasicActivity().setSupportActionBar(mActivityToolbar);
        mActivityToolbar.setVisibility(View.VISIBLE);
        mDeviceManager.stopScan(mDeviceChangerListener);
        LocalBroadcastManager.getInstance(getBasicActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Binds every view field from the given root and attaches the click handlers. It runs from
     * onCreateView and again from onConfigurationChanged with a newly inflated root, so all wiring
     * has to live here.
     */
    private void setupView(View rootView) {
        mToolbar = rootView.findViewById(R.id.toolbar);
        mInfoContent = rootView.findViewById(R.id.info_content);
        mPoster = rootView.findViewById(R.id.poster);
        mBackdrop = rootView.findViewById(R.id.backdrop);
        mPlay = rootView.findViewById(R.id.play);
        mTitle = rootView.findViewById(R.id.title);
        mSeasonEpisode = rootView.findViewById(R.id.season_episode);
        mGenre = rootView.findViewById(R.id.genre);
        mDate = rootView.findViewById(R.id.date);
        mDuration = rootView.findViewById(R.id.duration);
        mDirector = rootView.findViewById(R.id.director);
        mWriter = rootView.findViewById(R.id.writer);
        mCast = rootView.findViewById(R.id.cast);
        mSummary = rootView.findViewById(R.id.summary);
        mFavorite = rootView.findViewById(R.id.favorite);
        mWatchlist = rootView.findViewById(R.id.watchlist);
        mPlaylist = rootView.findViewById(R.id.playlist);
        mShare = rootView.findViewById(R.id.share);
        mWatchStatus = rootView.findViewById(R.id.watch_status);
        mUnwatched = rootView.findViewById(R.id.unwatched);
        mRatingLayout = rootView.findViewById(R.id.rating_layout);
        mRatingBar = rootView.findViewById(R.id.rating_bar);

        mClassificationLayout = rootView.findViewById(R.id.classification_layout);
        mClassification = rootView.findViewById(R.id.classification);

        mReferenceLayout = rootView.findViewById(R.id.reference_layout);
        mIMDBRef = rootView.findViewById(R.id.reference_imdb);
        mAtMovieRef = rootView.findViewById(R.id.reference_atmovie);
        mTmdbRef = rootView.findViewById(R.id.reference_tmdb);

        // The rating row opens the edit popup only when the server supports editing ratings;
        // otherwise the row is display only.
        if (Utils.isSupportEditRating()) {
            mRatingLayout.setOnClickListener(new RatingBarClickListener());
        }

        setupToolBar();
        // The screen height in pixels sizes the spacer and the minimum content height. For
        // example, a 1920 px tall display gives a 640 px spacer in the phone layout and a 960 px
        // spacer in the tablet layout.
        WindowManager wm = (WindowManager) getBasicActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The phone and tablet layouts use different spacer ids, and the code takes whichever one
        // the inflated layout contains. If neither exists, mBlank keeps its previous value.
        if (rootView.findViewById(R.id.blank) != null) {
            mBlank = rootView.findViewById(R.id.blank);
            mBlank.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size.y / 3));
        } else if (rootView.findViewById(R.id.blank_tablet) != null) {
            mBlank = rootView.findViewById(R.id.blank_tablet);
            mBlank.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size.y / 2));
        }

        mInfoContent.setMinimumHeight(size.y);

        // Adds an @ prefix to the reference label when the layout supplies it without one.
        if (mAtMovieRef.getText().equals("movies")) {
            mAtMovieRef.setText("@movies");
        }

        // Underlines the three reference labels so they look like links.
        mIMDBRef.setPaintFlags(mIMDBRef.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mAtMovieRef.setPaintFlags(mAtMovieRef.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mTmdbRef.setPaintFlags(mTmdbRef.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Poster dimensions depend on the video type, so setupView relies on onCreate having set
        // mVideoType. The poster is centered inside its frame.
        Common.Size infoImageSize = Common.getInfoImageSize(mVideoType);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                infoImageSize.getWidth(), infoImageSize.getHeight());
        lp.gravity = Gravity.CENTER;
        mPoster.setLayoutParams(lp);

        // With no backdrop, the spacer shrinks to the toolbar height so the info starts right
        // under the toolbar rather than a third of the screen down.
        if (!hasBackDrop) {
            moveInfoUp();
        }

        // Toggles membership in the favorite collection (key -1), reading the current state from
        // mCollectionMap. The map, the icon and the cached item change only on a successful reply,
        // and errors leave all three as they were. Dropping the cached item makes the next refresh
        // read the new collections from the server.
        mFavorite.setOnClickListener(new View.OnClickListener() {
            // The type string is captured when this listener is built, which happens in setupView.
            final String type = mVideoType.toString();
            @Override
            public void onClick(View view) {
                if (mCollectionMap.containsKey("-1")) {
                    ConnectionManager.removeFromCollection("-1", type, mId, new ConnectionManager.CollectionRemoveVideoListener() {
                        @Override
                        public void onVideoRemove() {
                            mCollectionMap.remove("-1");
                            mCacheManager.removeVideoItemCache(mVideoType, mId);
                            mFavorite.setImageResource(R.drawable.btn_favorite_off);
                            if (isAdded()) {
                                Toast.makeText(getActivity(), R.string.collection_alert_removed_from_favorite, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onGetError(int errorCode) {

                        }

                        @Override
                        public void onCertFingerprintError(CertificateFingerprintException exception) {
                            // do nothing
                        }
                    });
                } else {
                    ConnectionManager.addToCollection("-1", type, mId, new ConnectionManager.CollectionAddVideoListener() {
                        @Override
                        public void onVideoAdd(BaseVo vo) {
                            mCollectionMap.put("-1", getString(R.string.collection_favorite));
                            mCacheManager.removeVideoItemCache(mVideoType, mId);
                            mFavorite.setImageResource(R.drawable.btn_favorite);
                            // Adding also clears the list cache so list screens pick up the new
                            // membership; the remove path only drops this item's cache entry.
                            mCacheManager.clearVideoListCache();
                            if (isAdded()) {
                                Toast.makeText(getActivity(), R.string.collection_alert_added_to_favorite, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onGetError(int errorCode) {

                        }

                        @Override
                        public void onCertFingerprintError(CertificateFingerprintException exception) {
                            // do nothing
                        }
                    });
                }
            }
        });

        // Works the same way as the favorite toggle, but against the watchlist collection stored
        // under key -2.
        mWatchlist.setOnClickListener(new View.OnClickListener() {
            final String type = mVideoType.toString();
            @Override
            public void onClick(View view) {
                if (mCollectionMap.containsKey("-2")) {
                    ConnectionManager.removeFromCollection("-2", type, mId, new ConnectionManager.CollectionRemoveVideoListener() {
                        @Override
                        public void onVideoRemove() {
                            mCollectionMap.remove("-2");
                            mCacheManager.removeVideoItemCache(mVideoType, mId);
                            mWatchlist.setImageResource(R.drawable.btn_watchlist_off);
                            if (isAdded()) {
                                Toast.makeText(getActivity(), R.string.collection_alert_removed_from_watchlist, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onGetError(int errorCode) {

                        }

                        @Override
                        public void onCertFingerprintError(CertificateFingerprintException exception) {
                            // do nothing
                        }
                    });
                } else {
                    ConnectionManager.addToCollection("-2", type, mId, new ConnectionManager.CollectionAddVideoListener() {
                        @Override
                        public void onVideoAdd(BaseVo vo) {
                            mCollectionMap.put("-2", getString(R.string.collection_watchlist));
                            mCacheManager.removeVideoItemCache(mVideoType, mId);
                            mWatchlist.setImageResource(R.drawable.btn_watchlist);
                            mCacheManager.clearVideoListCache();
                            if (isAdded()) {
                                Toast.makeText(getActivity(), R.string.collection_alert_added_to_watchlist, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onGetError(int errorCode) {

                        }

                        @Override
                        public void onCertFingerprintError(CertificateFingerprintException exception) {
                            // do nothing
                        }
                    });
                }
            }
        });

        // Passes only user-made collections, skipping the -1 and -2 entries, as parallel id and
        // name arrays together with this video's id and type. The dialog reports back through
        // onVideoCollectionEdited.
        mPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] id = new String[mCollectionMap.size()];
                String[] value = new String[mCollectionMap.size()];
                int index = 0;
                for (Map.Entry<String, String> entry : mCollectionMap.entrySet()) {
                    if (!entry.getKey().equals("-1") && !entry.getKey().equals("-2")) {
                        id[index] = entry.getKey();
                        value[index] = entry.getValue();
                        index++;
                    }
                }

                Bundle args = new Bundle();
                args.putStringArray("ids", id);
                args.putStringArray("names", value);
                args.putString("id", mId);
                args.putString("type", mVideoType.toString());
                AddToCollectionFragment fragment = (AddToCollectionFragment) AddToCollectionFragment.newInstance(args, VideoInfoFragment.this);
                fragment.show(getFragmentManager(), "dialog");
            }
        });

        // Visibility follows the flag computed in onCreate. setFragmentData later sets the icon
        // from the item's public-share state.
        if (!mIsSupportShare) {
            mShare.setVisibility(View.GONE);
        } else {
            mShare.setVisibility(View.VISIBLE);
        }

        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareFragment();
            }
        });

        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPlayPressed();
            }
        });
    }

    /**
     * Installs the fragment's toolbar as the support action bar, with an up arrow and no title.
     * onStart repeats this because onStop hands the action bar back to the activity.
     */
    private void setupToolBar() {
        getBasicActivity().setSupportActionBar(mToolbar);
        getBasicActivity().setDisplayHomeAsUpEnabled(true);
        getBasicActivity().setDisplayShowTitleEnabled(false);
    }

    /**
     * Starts the download directly when storage permission is already granted. Otherwise it asks
     * PermissionUtils, passing an empty path when Utils.isSdk29 is true and the stored download
     * path when it is not. If the path lookup throws FileNotFoundException, the request is made
     * without a path. The user's answer arrives in onActivityResult under the storage request
     * code.
     */
    private void downloadPhotoPermissionCheck() {
        Context context = this.getContext();
        if (context == null) { return; }

        try {
            if (DownloadPermissionUtils.permissionGranted(context)) {
                onDownloadPressed();
            } else {
                String assignedFile = Utils.isSdk29() ? "" :
                        DownloadPermissionUtils.getDownloadPermissionPath(context);
                PermissionUtils.checkPermission(this,
                        DownloadPermissionUtils.getREQUEST_CODE_STORAGE(), assignedFile, false);
            }
        } catch (FileNotFoundException e) {
            PermissionUtils.checkPermission(this,
                    DownloadPermissionUtils.getREQUEST_CODE_STORAGE());
        }
    }


    /**
     * With offline conversion support, the host always receives the download task. Without it, the
     * download database is queried first and the task is added only when fewer rows match than the
     * item has files. For example, an item with two files and two matching rows shows the
     * already-downloaded toast instead.
     */
    private void onDownloadPressed(){
        if (mVideoItem != null) {
            if (Utils.isSupportOfflineConversion()) {
                mCallbacks.onAddFileDownloadTask(mVideoItem);
            } else {
                VideoItem.Additional additional = mVideoItem.getAdditional();
                VideoItem.File[] files = additional.getFiles();

                // Matches rows for this server address, video id and type, and excludes subtitle
                // rows so that subtitle downloads do not count toward the item's files.
                String selection = "fileUrl like '%" + ConnectionManager.getRealIp() + "%'" +
                        " and videoId = " + mVideoItem.getId() +
                        " and videoType = " + DatabaseUtils.sqlEscapeString(mVideoType.toString()) +
                        " and videoType != " + DatabaseUtils.sqlEscapeString(Common.VideoType.SUBTITLE.toString());

                Cursor cursor = getBasicActivity().getContentResolver().query(DownloadContentProvider.FILES_DOWNLOAD_URI,
                        null, selection, null, null);
                if (cursor != null && cursor.getCount() >= files.length) {
                    if (isAdded()) {
                        Toast.makeText(getActivity(), R.string.file_is_downloaded, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mCallbacks.onAddFileDownloadTask(mVideoItem);
                    // Updates the menu icon and title right after the task is queued.
                    showHideFileDownloadButton();
                }
                // The cursor is closed on both branches once the rows have been counted.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Hiding works whether or not the fragment is added, whereas showDownloadButton also requires
     * isAdded.
     */
    private void hideDownloadButton() {
        if (mMenuDownload != null) {
            mMenuDownload.setVisible(false);
        }
    }

    private void showDownloadButton() {
        if (mMenuDownload != null && isAdded()) {
            mMenuDownload.setVisible(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Keeps the instance across activity recreation and turns on the options menu. As a
        // result, mVideoItem and the other fields survive recreation, and onCreateView rebinds new
        // views to them.
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    /**
     * Sets the poster first. It then either renders a cached item and returns, or shows the
     * progress dialog and fetches the item; forceRefresh drops the cache entry so the fetch always
     * runs. On success, the first returned video becomes mVideoItem and is cached. When sharing is
     * supported, closing the dialog and rendering wait for getShareInfo.
     */
    @Override
    public void refresh(boolean forceRefresh) {
        String imageUri = ConnectionManager.getPosterUri(mId, mVideoType.toString(), mPosterMtime);
        // When there is no poster URI, the poster view keeps its current image.
        if (imageUri != null) {
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(imageUri))
                    .build();
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .build();

            mPoster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mPoster.setController(controller);
        }

        if (forceRefresh) {
            mCacheManager.removeVideoItemCache(mVideoType, mId);
        } else {
            VideoItem cacheVideoItem = mCacheManager.getVideoItemCache(mVideoType, mId);
            if (cacheVideoItem != null) {
                mVideoItem = cacheVideoItem;
                setFragmentData();
                return;
            }
        }
        showProgressDialog();
        mGetVideoInfoTask = ConnectionManager.getVideoInfo(mVideoType, mId, new ConnectionManager.VideoListListener() {

            @Override
            public void onGetVideoList(VideoItems videoItems) {
                // An empty result leaves the page through back navigation instead of rendering
                // anything.
                if (videoItems.getVideos().size() == 0) {
                    getBasicActivity().onBackPressed();
                    return;
                }
                mVideoItem = videoItems.getVideos().get(0);
                mCacheManager.putVideoItemCache(mVideoType, mId, mVideoItem);
                // Cleared before any share request starts, so the cancel listener no longer aborts
                // a request that has finished.
                mGetVideoInfoTask = null;
                if (!mIsSupportShare) {
                    dismissProgressDialog();
                    setFragmentData();
                } else {
                    getShareInfo();
                }
                // Moves focus to the play button once the data has arrived.
                mPlay.requestFocus();
            }

            @Override
            public void onGetError(int error) {
                mGetVideoInfoTask = null;
                dismissProgressDialog();
                // The activity may already be gone by the time the reply arrives.
                if (getBasicActivity() != null) {
                    AlertDialog dialog = new AlertDialog.Builder(getBasicActivity())
                            .setTitle(R.string.error)
                            .setMessage(ErrorCode.getErrStrWithCode(error))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Pressing OK opens the login page for error code 105 and
                                    // finishes the activity for any other code.
                                    if (error == 105) {
                                        Utils.showLoginPage(getContext());
                                    } else {
                                        getBasicActivity().finish();
                                    }
                                }
                            }).show();
                }
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException exception) {
                // do nothing
            }
        });
    }

    /**
     * Second step of a load when sharing is on: it stores the item's public-share state on
     * mVideoItem and then renders. A failed share request still renders the page, just without
     * updating that flag, and both paths close the progress dialog that refresh opened.
     */
    private void getShareInfo() {
        mGetShareDataTask = ConnectionManager.getVideoShareData(mId, mVideoType.toString(), new ConnectionManager.OnGetVideoShareDataListener() {
            @Override
            public void onGetVideoShareData(VideoShareDataVo vo) {
                dismissProgressDialog();
                if (mVideoItem != null) {
                    mVideoItem.setIsPublicShare(vo.getData().isEnableShare());
                }
                setFragmentData();
                mGetVideoInfoTask = null;
            }

            @Override
            public void onGetError(int error) {
                dismissProgressDialog();
                mGetVideoInfoTask = null;
                setFragmentData();
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException exception) {
                // do nothing
            }
        });
    }

    /**
     * Picks one of three states. A ratio of -1, or 1 and above, hides both the unwatched badge and
     * the chart. Exactly 0 shows the badge. Anything in between, such as 0.4, draws the chart from
     * that ratio through Common.drawWatchStatusChart. The watch menu items are then synced to the
     * same ratio.
     */
    private void setupWatchRatio() {
        if (mWatchRatio == -1 || mWatchRatio >= 1) {
            mUnwatched.setVisibility(View.GONE);
            mWatchStatus.setVisibility(View.GONE);
        } else if (mWatchRatio == 0){
            mUnwatched.setVisibility(View.VISIBLE);
            mWatchStatus.setVisibility(View.GONE);
        } else {
            mUnwatched.setVisibility(View.GONE);
            mWatchStatus.setVisibility(View.VISIBLE);
            Common.drawWatchStatusChart(getBasicActivity(), mWatchStatus, mWatchRatio, true);
        }
        setupWatchRatioMenu();
    }

    /**
     * Paints every view from mVideoItem and does nothing until the item has loaded or once the
     * fragment is detached. It also rebuilds mCollectionMap from the item's collections, sets the
     * collection, share and rating icons, and finally derives mWatchRatio and the watch
     * indicators. For that reason it has to run after any change to mVideoItem.
     */
    private void setFragmentData() {
        if (mVideoItem == null || !isAdded()) return;
        // Episodes look up the backdrop with the show's mapper id; every other type uses the
        // item's own mapper id.
        String backDropId = mVideoType == Common.VideoType.TVSHOW_EPISODE
                ? mVideoItem.getTVShowMapperId() : mVideoItem.getMapperId();
        String imageUri = ConnectionManager.getBackDropUrl(backDropId);
        if (imageUri != null) {
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(imageUri))
                    .build();
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .build();

            mBackdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mBackdrop.setController(controller);
        }

        VideoItem.Additional additional = mVideoItem.getAdditional();
        if ( mVideoType == Common.VideoType.TVSHOW_EPISODE ){
            mSeasonEpisode.setVisibility(View.VISIBLE);
            // The localised templates contain a {0} placeholder that is replaced as plain text.
            // For example, season 2 episode 5 gives the season text with 2 and the episode text
            // with 5, joined by a comma.
            String seasonEpisode = getString(R.string.season_title).replace("{0}", String.valueOf(mVideoItem.getSeason()))
                    + ", " + getString(R.string.episode_title).replace("{0}", String.valueOf(mVideoItem.getEpisode()));
            mSeasonEpisode.setText(seasonEpisode);
        }else{
            mSeasonEpisode.setVisibility(View.GONE);
        }

        mTitle.setText(mVideoItem.getTitle());

        final String imdbId = mVideoItem.getAdditional().getImdbId();
        final String atMovieId = mVideoItem.getAdditional().getAtMovieId();
        final String tmdbId = mVideoItem.getAdditional().getTmdbId();

        // Each reference link appears only when its id is non-empty, and any one of them also
        // reveals the shared reference layout.
        if (!TextUtils.isEmpty(imdbId)) {
            mReferenceLayout.setVisibility(View.VISIBLE);
            mIMDBRef.setVisibility(View.VISIBLE);
            mIMDBRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String imdbUriString = "imdb:///title/" + imdbId;
                    Intent intent;
                    // Uses the IMDb URI scheme when something on the device can handle it, and
                    // otherwise falls back to the web address built by Common.getImdbUrl.
                    if (Common.isUriAvailable(getActivity(), imdbUriString)) {
                        Uri imdbUri = Uri.parse(imdbUriString);
                        intent = new Intent(Intent.ACTION_VIEW, imdbUri);
                    } else {
                        String url = Common.getImdbUrl(imdbId);
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    }

                    VideoInfoFragment.this.startActivity(intent);
                }
            });
        }
        if (!TextUtils.isEmpty(atMovieId)) {
            mReferenceLayout.setVisibility(View.VISIBLE);
            mAtMovieRef.setVisibility(View.VISIBLE);
            mAtMovieRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = Common.getAtMovieUrl(atMovieId);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    VideoInfoFragment.this.startActivity(intent);
                }
            });
        }
        if (!TextUtils.isEmpty(tmdbId)) {
            mReferenceLayout.setVisibility(View.VISIBLE);
            mTmdbRef.setVisibility(View.VISIBLE);
            mTmdbRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = Common.getTmdbUrl(tmdbId);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    VideoInfoFragment.this.startActivity(intent);
                }
            });
        }

        // Empty sections are hidden here but never made visible again, so the layout decides their
        // initial visibility.
        if (TextUtils.isEmpty(additional.getDirectorString())) {
            mDirector.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(additional.getWriterString())) {
            mWriter.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(additional.getActorString())) {
            mCast.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(additional.getSummary())) {
            mSummary.setVisibility(View.GONE);
        }
        TextUtils.isEmpty(mVideoItem.getTagline());
        if (TextUtils.isEmpty(additional.getGenreString())) {
            mGenre.setVisibility(View.GONE);
        }
        String date;
        // Shows only the text before the first space, so a date followed by a time keeps just the
        // date part. A value with no space is shown whole.
        String[] dateString = mVideoItem.getDate().split(" ");
        if (dateString.length > 0) {
            date = dateString[0];
            mDate.setText(date);
        }

        mGenre.setText(additional.getGenreString());

        mSummary.setText(additional.getSummary());

        // Each label is made bold through HTML and joined to its value with " : ".
        Spanned director = Html.fromHtml("<b>" + getString(R.string.title_director) + "</b>"
                + " : " + additional.getDirectorString());
        mDirector.setText(director);

        Spanned writer = Html.fromHtml("<b>" + getString(R.string.title_writer) + "</b>"
                + " : " + additional.getWriterString());
        mWriter.setText(writer);

        Spanned actor = Html.fromHtml("<b>" + getString(R.string.title_actor) + "</b>"
                + " : " + additional.getActorString());
        mCast.setText(actor);

        // Rebuilds the collection map from the item on every render.
        if (mVideoItem.getAdditional() != null) {
            List<CollectionListVo.Collection> collections = additional.getCollections();
            mCollectionMap = initCollectionMap(collections);
        }

        // count records how many of the two fixed keys are present, so size minus count is the
        // number of user-made collections. For example, a map holding -1 and one playlist gives 2
        // − 1 = 1, and the playlist icon is lit.
        int count = 0;
        if (mCollectionMap.containsKey("-1")) {
            mFavorite.setImageResource(R.drawable.btn_favorite);
            count++;
        } else {
            mFavorite.setImageResource(R.drawable.btn_favorite_off);
        }

        if (mCollectionMap.containsKey("-2")) {
            mWatchlist.setImageResource(R.drawable.btn_watchlist);
            count++;
        } else {
            mWatchlist.setImageResource(R.drawable.btn_watchlist_off);
        }

        if (mCollectionMap.size() - count > 0) {
            mPlaylist.setImageResource(R.drawable.btn_playlist);
        } else {
            mPlaylist.setImageResource(R.drawable.btn_playlist_off);
        }

        if (mVideoItem.isPublicShare()) {
            mShare.setImageResource(R.drawable.btn_share);
        } else {
            mShare.setImageResource(R.drawable.btn_share_off);
        }

        showHideFileDownloadButton();

        // Duration comes from the first file only. It is shown only when it splits into exactly
        // three colon-separated parts, such as 01:42:10; any other shape leaves the previous text
        // in place.
        VideoItem.File[] files = additional.getFiles();
        if (files.length > 0) {
            String[] durationString = files[0].getDuration().split(":");
            if (durationString.length == 3) {
                String duration = durationString[0] + ":" + durationString[1] + ":" + durationString[2];
                mDuration.setText(duration);
            }
        }

        // A server rating of -1 hides the row unless ratings can be edited, in which case the bar
        // starts at 0. The bar shows half the server value, so 7 becomes 3.5. TV recordings never
        // show the row.
        float rating = mVideoItem.getRating();

        if (rating == -1 && !Utils.isSupportEditRating()) {
            mRatingLayout.setVisibility(View.GONE);
        } else {
            if (rating == -1) {
                rating = 0;
            }

            if (mVideoType == Common.VideoType.TV_RECORD) {
                mRatingLayout.setVisibility(View.GONE);
            } else {
                mRatingLayout.setVisibility(View.VISIBLE);
                mOriginRating = rating / 2;
                mRatingBar.setRating(mOriginRating);
            }
        }

        // The watch ratio is read from the item's additional data and then drives the badge, the
        // chart and the two menu items.
        mWatchRatio = additional.getWatchRatio();
        setupWatchRatio();

        String classification = mVideoItem.getCertificate();
        // The classification row is hidden when the text is empty, and always for TV recordings.
        if (TextUtils.isEmpty(classification) || mVideoType == Common.VideoType.TV_RECORD) {
            mClassificationLayout.setVisibility(View.GONE);
        } else {
            mClassificationLayout.setVisibility(View.VISIBLE);
            mClassification.setText(mVideoItem.getCertificate());
        }
    }

    /**
     * Sets the spacer to the toolbar's height. Before layout the toolbar reports 0, so the theme's
     * actionBarSize attribute is read instead and the TypedArray is recycled afterwards.
     */
    private void moveInfoUp() {
        int height = mToolbar.getHeight();
        if (height == 0) {
            TypedArray styledAttributes = getBasicActivity().getTheme().obtainStyledAttributes(
                    new int[]{ R.attr.actionBarSize });
            height = (int) styledAttributes.getDimension(0, 0);
            styledAttributes.recycle();
        }
        mBlank.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
    }

    /**
     * Sends the watched flag under its own cancellable progress dialog; cancelling the dialog
     * aborts the request. On success the local ratio becomes 1 or 0 and is written to mVideoItem,
     * then the indicators and menu items are redrawn. An error only closes the dialog.
     */
    private void setWatched(final boolean isWatched) {
        final ProgressDialog dialog = new ProgressDialog(getBasicActivity());
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.loading));

        final NetworkTask task = ConnectionManager.setVideoIsWatched(mVideoType, mId, isWatched, new ConnectionManager.onSetVideoIsWatchedListener() {
            @Override
            public void onGetError(int error) {
                // The isShowing checks matter because the user may already have cancelled the
                // dialog when the reply arrives.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onSetVideoWatchRatio(BaseVo vo) {
                mWatchRatio = isWatched ? 1 : 0;
                mVideoItem.setWatchRatio(mWatchRatio);
                setupWatchRatio();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException exception) {
                // do nothing
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                task.abort();
            }
        });

        // The dialog appears after the request has started. The task is held in a final local so
        // the cancel listener can abort it.
        dialog.show();
    }

    /**
     * Sends an integer rating using the same cancellable dialog pattern as setWatched. The caller
     * passes the bar value times 20, so 3.5 stars sends 70. The caller updates local state, not
     * this method, so the bar keeps the new value even if the request fails.
     */
    private void sendRatingRequest(int rating) {
        final ProgressDialog dialog = new ProgressDialog(getBasicActivity());
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.loading));

        final NetworkTask task = ConnectionManager.setVideoRating(mVideoType, mId, rating, new ConnectionManager.onSetVideoRatingListener() {
            @Override
            public void onGetError(int error) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onSetVideoRating(BaseVo responseVo) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException exception) {
                // do nothing
            }
        });


        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                task.abort();
            }
        });

        dialog.show();
    }

    /**
     * Builds the id-to-title map used by the collection buttons. The two built-in collections are
     * recognised by title and stored under -1 and -2, while every other collection uses its own
     * id. A null list gives an empty map, and when an id repeats the last title wins.
     */
    public static Map<String, String> initCollectionMap(List<CollectionListVo.Collection> collections) {
        Map<String, String> collectionMap = new HashMap<>();
        if (collections != null) {
            for (CollectionListVo.Collection entry : collections) {
                switch(entry.getTitle()) {
                    case "syno_favorite":
                        collectionMap.put("-1", "syno_favorite");
                        break;
                    case "syno_watchlist":
                        collectionMap.put("-2", "syno_watchlist");
                        break;
                    default:
                        collectionMap.put(entry.getId(), entry.getTitle());
                        break;
                }
            }
        }

        return collectionMap;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2: the all_unchecked extra, when present, sets the playlist icon. The item
        // is then fetched again only to rebuild mCollectionMap, without re-rendering the page or
        // touching the cache.
        if (requestCode == 2) {
            if (data != null && data.hasExtra("all_unchecked")) {
                if (data.getBooleanExtra("all_unchecked", false)) {
                    mPlaylist.setImageResource(R.drawable.btn_playlist_off);
                } else {
                    mPlaylist.setImageResource(R.drawable.btn_playlist);
                }
            }

            ConnectionManager.getVideoInfo(mVideoType, mId, new ConnectionManager.VideoListListener() {
                @Override
                public void onGetVideoList(VideoItems videoItems) {
                    if (videoItems.getVideos().size() == 0) {
                        return;
                    }
                    mVideoItem = videoItems.getVideos().get(0);
                    if (mVideoItem.getAdditional() != null) {
                        List<CollectionListVo.Collection> collections = mVideoItem.getAdditional().getCollections();
                        mCollectionMap = initCollectionMap(collections);
                    }
                }

                @Override
                public void onGetError(int error) {

                }

                @Override
                public void onCertFingerprintError(CertificateFingerprintException exception) {
                    // do nothing
                }
            });
        } else if (requestCode == DownloadPermissionUtils.getREQUEST_CODE_STORAGE()) {
            // Returning from the storage picker: the chosen path is saved before permission is
            // checked again. If permission is granted the download continues; otherwise the
            // no-permission dialog appears. A path that cannot be resolved shows an error message
            // instead.
            Context context = this.getContext();
            if (context == null) { return; }

            DownloadPermissionUtils.writeChosenDlPathToPref(context, data);
            try {
                if (DownloadPermissionUtils.permissionGranted(context)) {
                    onDownloadPressed();
                } else {
                    DialogHelper.showNoDownloadPermissionDialog(getActivity(), DIALOG_ID_NO_PERMISSION);
                }
            } catch (FileNotFoundException e) {
                showError(getString(R.string.error_dest_no_path));
            }
        }
    }

    /**
     * Keeps references to the download and watch items so later state changes can update them
     * without rebuilding the menu. The current state is applied at once because the data may
     * already be loaded.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.video_info, menu);

        MenuItem menuItemSelectPlayer = menu.findItem(R.id.menu_select_player);
        MenuItem menuItemPlayingNow = menu.findItem(R.id.menu_playing_now);
        MenuItem menuItemDelete = menu.findItem(R.id.menu_delete);
        mMenuDownload = menu.findItem(R.id.menu_download);
        mMenuSetWatched = menu.findItem(R.id.menu_set_watched);
        mMenuSetUnwatched = menu.findItem(R.id.menu_set_unwatched);
        showHideFileDownloadButton();
        setupWatchRatioMenu();

        // check whether a playback device is selected
        if (mDeviceManager.isDeviceSelected()) {
            menuItemSelectPlayer.setVisible(false);
            menuItemPlayingNow.setVisible(true);
        } else {
            // check has any device to be connected
            if (mDeviceManager.hasAnyDevices()) {
                menuItemSelectPlayer.setVisible(true);
                menuItemPlayingNow.setVisible(false);
            } else {
                menuItemSelectPlayer.setVisible(false);
                menuItemPlayingNow.setVisible(false);
            }
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBasicActivity());
        // The delete item appears only for users whose stored flag marks them as manager and whose
        // stored version number is at least 743.
        boolean isAdmin = pref.getBoolean("is_manager", false);
        int mCurrentVersion = pref.getInt("vs_version", 0);
        boolean showDeleteMenuItem = isAdmin && mCurrentVersion >= 743;
        menuItemDelete.setVisible(showDeleteMenuItem);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Hands the title and every file of the loaded item to the host. It does nothing before the
     * item loads.
     */
    private void onPlayPressed() {
        if (mVideoItem != null) {
            VideoItem.File[] files = mVideoItem.getAdditional().getFiles();
            mCallbacks.onPlayPressed(mVideoItem.getTitle(), files);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to the superclass call, so this method returns the superclass
        // result even for items it has handled.
        switch (item.getItemId()) {
            case R.id.menu_download: {
                downloadPhotoPermissionCheck();
                break;
            }
            case R.id.menu_playing_now: {
                // Selecting or deselecting a device rebuilds the menu so that the two device items
                // swap places.
                mDeviceManager.showConnectedDeviceDialog(getBasicActivity(), new DeviceManager.OnDeviceSelectChangeListener() {
                    @Override
                    public void onDeviceUnSelected(DeviceListVo.Device device) {
                        getBasicActivity().supportInvalidateOptionsMenu();
                    }

                    @Override
                    public void onDeviceSelected(DeviceListVo.Device device) {
                        getBasicActivity().supportInvalidateOptionsMenu();
                    }
                });
                break;
            }
            // The device list dialog can also start playback directly through the auto-play
            // listener, which reuses onPlayPressed.
            case R.id.menu_select_player: {
                // open dialog
                mDeviceManager.showDeviceListDialog(getBasicActivity(), true, new DeviceManager.OnDeviceSelectChangeListener() {
                    @Override
                    public void onDeviceUnSelected(DeviceListVo.Device device) {
                        getBasicActivity().supportInvalidateOptionsMenu();
                    }

                    @Override
                    public void onDeviceSelected(DeviceListVo.Device device) {
                        getBasicActivity().supportInvalidateOptionsMenu();
                    }
                }, new DeviceManager.AutoPlayListener() {
                    @Override
                    public void startAutoPlay() {
                        onPlayPressed();
                    }
                });
                break;
            }
            case R.id.menu_set_watched: {
                setWatched(true);
                break;
            }
            case R.id.menu_set_unwatched: {
                setWatched(false);
                break;
            }
            case R.id.menu_delete: {
                // Passes every file of the item to the host's delete page. It is ignored before
                // the item loads.
                if (mVideoItem != null) {
                    VideoItem.File[] files = mVideoItem.getAdditional().getFiles();
                    mCallbacks.onShowFileDeletePage(files);
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Set-watched shows for ratios from 0 up to but not including 1, and set-unwatched shows for
     * ratios above 0 up to 1. For example, 0 shows only set-watched, 0.5 shows both, 1 shows only
     * set-unwatched, and -1 shows neither.
     */
    private void setupWatchRatioMenu() {
        if (mMenuSetWatched != null) {
            mMenuSetWatched.setVisible(0 <= mWatchRatio && mWatchRatio < 1);
        }
        if (mMenuSetUnwatched != null) {
            mMenuSetUnwatched.setVisible(0 < mWatchRatio && mWatchRatio <= 1);
        }
    }

    private void showShareFragment() {
        // Uses an empty title when no item is loaded yet. The type is lower-cased with Locale.US
        // for the share dialog.
        String videoTitle = mVideoItem != null ? mVideoItem.getTitle() : "";
        ShareVideoFragment shareVideoFragment = ShareVideoFragment.newInstance(mId,
                mVideoType.toString().toLowerCase(Locale.US), videoTitle);
        shareVideoFragment.setCallBacks(new ShareVideoFragment.CallBacks() {
            @Override
            public void onShareEdit() {
                refresh(false);
            }
        });

        shareVideoFragment.show(getFragmentManager(), null);
    }

    /**
     * The button is hidden when Utils.isSupportedWebAPI reports no version 1 of the video web API,
     * or when the item has no file list. With offline conversion it is shown as is. Otherwise the
     * same download query as onDownloadPressed chooses between the downloaded and download icon
     * and title. Callers include loads, queued downloads and menu creation, so a null menu item
     * must be tolerated.
     */
    private void showHideFileDownloadButton() {
        if(!Utils.isSupportedWebAPI("SYNO.VideoStation.Video", 1)) {
            hideDownloadButton();
            return;
        }

        if (mVideoItem != null && mVideoItem.getAdditional() != null && mVideoItem.getAdditional().getFiles() != null) {

            if (Utils.isSupportOfflineConversion()) {
                showDownloadButton();
            } else {
                VideoItem.Additional additional = mVideoItem.getAdditional();
                VideoItem.File[] files = additional.getFiles();

                String selection = "fileUrl like '%" + ConnectionManager.getRealIp() + "%'" +
                        " and videoId = " + mVideoItem.getId() +
                        " and videoType = " + DatabaseUtils.sqlEscapeString(mVideoType.toString()) +
                        " and videoType != " + DatabaseUtils.sqlEscapeString(Common.VideoType.SUBTITLE.toString());

                Cursor cursor = getBasicActivity().getContentResolver().query(DownloadContentProvider.FILES_DOWNLOAD_URI,
                        null, selection, null, null);

                if (cursor != null && cursor.getCount() >= files.length) {
                    if (mMenuDownload != null && isAdded()) {
                        mMenuDownload.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.tool_download_action, null));
                        mMenuDownload.setTitle(getString(R.string.downloaded));
                    }
                } else {
                    if (mMenuDownload != null && isAdded()) {
                        mMenuDownload.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.tool_download, null));
                        mMenuDownload.setTitle(getString(R.string.download));
                    }
                }
                showDownloadButton();
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }else{
            hideDownloadButton();
        }
    }

    /**
     * Opens a popup holding a custom rating bar, seeded with the rating shown on the page. The
     * popup has no buttons, so the choice is committed when it is dismissed, by back or by
     * touching outside, and only if it differs from mOriginRating. Committing sends the request,
     * updates the page bar and moves mOriginRating, so reopening and closing without a change
     * sends nothing.
     */
    public class RatingBarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //start an alertDialog to control rating bar
            com.zalvono.dsvideo.widget.RatingBar ratingBar = (com.zalvono.dsvideo.widget.RatingBar) LayoutInflater.from(getActivity()).inflate(R.layout.rating_bar, null);
            ratingBar.setOnRatingChangeListener(new com.zalvono.dsvideo.widget.RatingBar.OnRatingChangeListener() {
                @Override
                public void onRatingChanged(com.zalvono.dsvideo.widget.RatingBar ratingBar, float rating, boolean fromUser) {
                    // Records every change, so only the last value before dismissal counts.
                    mTmpRating = rating;
                }
            });
            ratingBar.setRating(mRatingBar.getRating());

            final AlertDialog popup = new AlertDialog.Builder(getBasicActivity())
                                        .setTitle(R.string.rating)
                                        .setView(ratingBar)
                                        .show();
            popup.setCanceledOnTouchOutside(true);
            popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // isAdded guards against a dismissal that happens after the fragment has left
                    // its activity.
                    if(isAdded() && mOriginRating != mTmpRating) {
                        sendRatingRequest((int) (mTmpRating * 20));
                        mRatingBar.setRating(mTmpRating);
                        mOriginRating = mTmpRating;
                    }
                }
            });
            // The popup width comes from a dimension resource and its height wraps the bar. The
            // popup is stored in mPopup so onDetach can close it.
            int width = getResources().getDimensionPixelOffset(R.dimen.main_detail_editable_rating_bar_width);
            popup.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            mPopup = popup;
        }
    }
}
