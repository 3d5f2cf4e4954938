/*
 * Remote-control screen for video playing on a cast device, driven by a bound
 * ChromeCastPlayService that does the actual playback. onCreate reads the video details from the
 * launching intent and binds the service. Once it connects, onServiceConnected registers
 * callbacks, starts playback if a video URI was passed and pulls state back; service callbacks
 * then drive updateUI and onDataChange. Subtitle, sync, font size, audio track and repeat changes
 * go through dialogs and fragments that call the service and ConnectionManager. An audio track
 * change reopens the stream through OpenCastStreamHelper, whose success callbacks end in
 * updateLocalDataAndPlay. Network tasks are collected in mPendingTasks and aborted in onDestroy.
 */
package com.zalvono.dsvideo;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.cast.CastDevice;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPI;
import com.zalvono.dsvideo.net.video.VSErrorCode;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.AudioTrackVo;
import com.zalvono.dsvideo.vos.video.StreamInfo;
import com.zalvono.dsvideo.vos.video.SubtitleOffsetVo;
import com.zalvono.dsvideo.vos.video.SubtitleV2Vo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ChromeCastControlActivity extends ToolbarActivity implements PlayerSubtitleFragment.Callback, PlayerAudioTracksFragment.Callbacks, OpenCastStreamHelper.OpenCastStreamListener {
    private static final String TAG = ChromeCastControlActivity.class.getSimpleName();
    public static final String FORMAT_MP4 = "mp4";
    public static final String FORMAT_HLS = "hls";
    public static final String FORMAT_WEBM = "webm";
    /**
     * Ids for the playback-profile list (mProfileMenuItems); MENU_REPEAT shares value 0 but is
     * only used in the separate overflow list (mMenuItems), so the two sets never meet.
     */
    public static final int MENU_SUBTITLE = 0;
    public static final int MENU_SUBTITLE_SYNC = 1;
    public static final int MENU_SUBTITLE_SIZE = 2;
    public static final int MENU_AUDIO_TRACK = 3;
    public static final int MENU_REPEAT = 0;

    private SeekBar mSeekBar;
    private ImageButton mPlay;
    private ImageButton mStop;
    private ImageButton mVolume;
    private TextView mDuration;
    private TextView mPlayingTime;
    private ImageView mPoster;
    private TextView mTitleTextView;
    private Handler mUIHandler;
    private ProgressDialog mDialog;
    private String mVideoUri;
    private String mCloseUri;
    private String mPosterUri;
    private String mSubtitleUri;
    private String mWatchStatusUri;
    private String mFileFormat;
    private String mVideoTitle;
    /**
     * Sync seek bar position; 50 means zero offset and each step away from it is 0.25 s (see
     * getSyncTime), e.g. 54 means +1.0 s on the bar.
     */
    private int mSubtitleProgress = 50;
    /**
     * Holds the sync dialog's uncommitted position; it is copied into mSubtitleProgress only when
     * the dialog's OK button is pressed, so Cancel leaves the offset unchanged.
     */
    private int mSubtitleTmpProgress = mSubtitleProgress;
    /**
     * Refreshed from the service in updateUI; when false, SeekBarTouchListener consumes every
     * touch so the bar cannot be dragged.
     */
    private boolean mSeekable = true;
    /**
     * Playback start position handed to the service's play call; it comes from the intent, is
     * refreshed before a track change restarts the stream and is reset to 0 by stop().
     */
    private int mResumePosition = 0;
    private String mSubtitleSize;
    private List<PlayerSubtitleFragment.SubItem> mSubtitles;
    private PlayerSubtitleFragment.SubItem mSelectedSubtitle;
    RadioButton mRepeatNoneButton, mRepeatOneButton;
    private AlertDialog mMenuDialog;
    private ArrayList<Integer> mMenuItems;
    private ArrayList<Integer> mProfileMenuItems;
    private ProfileMenuAdapter mProfileMenuAdapter = null;
    /**
     * While true, updateUI leaves the seek bar and duration alone so a drag in progress, or a
     * just-sent seek, is not overwritten by the service's position.
     */
    private boolean mIsSeekBarTouched = false;
    private TextView mSubtitleTimeValue;
    private List<AudioTrackVo.TrackInfo> mTracks;
    private AudioTrackVo.TrackInfo mSelectedTrack;
    private String mVideoId;
    private String mDate;
    private int mVDuration;
    private String mFileId;
    private String mSubtitleId;
    private String mTrackId;
    /**
     * Reassigned by each network request, so it always refers to the most recent one; onDestroy
     * aborts it separately from the list.
     */
    private NetworkTask mOpenStreamTask;
    /**
     * Requests whose listeners touch this activity; onDestroy aborts each of them.
     */
    private final List<NetworkTask> mPendingTasks = new ArrayList<>();
    /**
     * File record of the current video, loaded lazily on the first audio-track change and needed
     * to reopen the stream.
     */
    private VideoItem.File mFile;
    private OpenCastStreamHelper mOpenStreamHelper;
    private String mVideoType;

    private ChromeCastPlayService mService;

    private boolean mIsBound;

    private CastDevice mSelectedDevice;

    private ServiceConnection mConnection = new CastServiceConnection();
    private ChromeCastPlayService.CallBacks mCallBacks = new ServiceCallBack();
    /**
     * Time of the last local or service repeat-mode update; with mRepeatUpdateInterval it
     * throttles how often updateUI reads the mode back from the service.
     */
    private long mRepeatLastUpdate = 0;
    private int mRepeatUpdateInterval = 1000;
    private VideoMessageChannel.RepeatMode mRepeatMode = VideoMessageChannel.RepeatMode.NONE;
    /**
     * Posted 1000 ms after a seek ends, so updateUI keeps ignoring the service position for a
     * second and the bar does not jump back before the service reports the new position.
     */
    private Runnable mStopSeekRunnable = new Runnable() {
        @Override
        public void run() {
            mIsSeekBarTouched = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_page_chromecast);
        setToolBar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);

        mSeekBar = (SeekBar) findViewById(R.id.PlayerPage_SeekBar);
        mPlay = (ImageButton) findViewById(R.id.PlayerPage_ButtonPlay);
        mStop = (ImageButton) findViewById(R.id.PlayerPage_ButtonStop);
        mVolume = (ImageButton) findViewById(R.id.PlayerPage_ButtonVolume);
        mTitleTextView = (TextView) findViewById(R.id.PlayerPage_TitleBar);
        mDuration = (TextView) findViewById(R.id.PlayerPage_Duration);
        mPlayingTime = (TextView) findViewById(R.id.PlayerPage_PlayingTime);
        mPoster = (ImageView) findViewById(R.id.PlayerPage_ThumbImageView);
        mUIHandler = new Handler();
        mDialog = new ProgressDialog(this);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setIndeterminate(true);
        mDialog.setMessage(getString(R.string.loading));
        // Cancelling the loading dialog, for example with the back key, also leaves the screen
        // instead of just hiding the dialog.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mDialog.dismiss();
                onBackPressed();
            }
        });
        mPlay.setOnClickListener(new PlayClickListener());
        mStop.setOnClickListener(new StopClickListener());
        mVolume.setOnClickListener(new VolumeClickListener());
        // The touch listener can block drags when the media is not seekable, and the change
        // listener sends the seek once a drag ends.
        mSeekBar.setOnTouchListener(new SeekBarTouchListener());
        mSeekBar.setOnSeekBarChangeListener(new SeekBarSeekListener());

        mTracks = new ArrayList<>();
        mSubtitles = new ArrayList<>();
        mSelectedDevice = DeviceManager.getInstance(this).getSelectedCastDevice();
        if (mSelectedDevice == null) {
            finish();
            return;
        }

        Intent intent = getIntent();
        if (intent != null) {
            mResumePosition = intent.getIntExtra("position", 0);
            mVideoTitle = intent.getStringExtra("video_title");
            mFileFormat = intent.getStringExtra("file_format");
            mVideoUri = intent.getStringExtra("video_uri");
            mCloseUri = intent.getStringExtra("close_uri");
            mPosterUri = intent.getStringExtra("poster_uri");
            mSubtitleUri = intent.getStringExtra("subtitle_uri");
            mWatchStatusUri = intent.getStringExtra("watch_status_uri");
            mVideoType = intent.getStringExtra("type");
            mVideoId = intent.getStringExtra("id");
            mDate = intent.getStringExtra("date");
            mVDuration = intent.getIntExtra("duration", 0);
            mFileId = intent.getStringExtra("file_id");
            mSubtitleId = intent.getStringExtra("subtitle_id");
            mTrackId = intent.getStringExtra("track_id");
            // Poster and title are shown only when an intent exists; the ids read above feed the
            // subtitle and track lookups below.
            initUI();
        }
        // The subtitle size is read from the stored Chromecast setting rather than from the
        // intent; later dialogs write it back through Utils.setChromecastSubtitleSize.
        mSubtitleSize = Utils.getChromecastSubtitleSize();
        getSelectedSubtitle();
        getSelectedTrack();

        Intent serviceIntent = new Intent(ChromeCastControlActivity.this, ChromeCastPlayService.class);
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Applies a repeat choice from the repeat dialog. It does nothing if the service cannot
     * currently operate. Stamping mRepeatLastUpdate first keeps updateUI from reading the old mode
     * back from the service for the next mRepeatUpdateInterval ms. Only REPEAT_ONE and NONE are
     * handled; any other mode is ignored.
     */
    private void onClickRepeat(VideoMessageChannel.RepeatMode repeatMode) {
        if(!mService.canOperate()) {
            return;
        }

        mRepeatLastUpdate = System.currentTimeMillis();
        if(repeatMode.equals(VideoMessageChannel.RepeatMode.REPEAT_ONE)) {
            mRepeatMode = VideoMessageChannel.RepeatMode.REPEAT_ONE;
            mService.repeat(true);
        } else if(repeatMode.equals(VideoMessageChannel.RepeatMode.NONE)) {
            mRepeatMode = VideoMessageChannel.RepeatMode.NONE;
            mService.repeat(false);
        }
    }

    /**
     * Loads the poster with full disk caching and a black placeholder; with no poster URI the
     * image view is left as it is.
     */
    private void downloadPoster() {
        if(mPosterUri == null) {
            return;
        }

        Glide.with(ChromeCastControlActivity.this)
                .load(mPosterUri)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(new ColorDrawable(Color.BLACK))
                .into(mPoster);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so the phone's own volume does not change. The current cast
        // volume is re-sent and the volume dialog is opened. Both steps dereference mService, so
        // until the service is bound the keys get the default handling.
        if (mService == null) {
            return super.onKeyDown(keyCode, event);
        }
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mService.setVolume(mService.getVolume());
            showVolumeDialog();
        } else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mService.setVolume(mService.getVolume());
            showVolumeDialog();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void finish() {
        // Clears the shared cache on every exit path, whether from back, stop, disconnect or an
        // error callback.
        CacheManager.getInstance().clear();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Pending requests are aborted first so their listeners do not run after destruction.
        if (mOpenStreamHelper != null) {
            mOpenStreamHelper.abortCastStreamTask();
            mOpenStreamHelper = null;
        }
        for (NetworkTask task : mPendingTasks) {
            if (null != task && task != mOpenStreamTask) {
                task.abort();
            }
        }
        mPendingTasks.clear();
        if(mOpenStreamTask != null) {
            mOpenStreamTask.abort();
            mOpenStreamTask = null;
        }

        // Callbacks are removed before unbinding so the service stops calling into a destroyed
        // activity. onCreate binds only with a cast device, so only then is the unbind done.
        if (mIsBound) {
            mService.removeCallBack(mCallBacks);
            mIsBound = false;
        }
        if (mSelectedDevice != null) {
            unbindService(mConnection);
        }
        super.onDestroy();
    }

    private void showVolumeDialog() {
        new VolumeDialog(this, mService.getVolume()).show();
    }

    private String getSubtitleIdFromUri() {
        // Works out the subtitle id from the current subtitle URI, falling back to mSubtitleId.
        // For a "method=get" URI the value after "subtitle_id=" runs to the next "&" or to the end
        // and is URL-decoded, e.g. "...method=get&subtitle_id=a%20b&x=1" gives "a b". If the key
        // is missing, is at index 0 or has nothing after it, the fallback is kept. A
        // "method=discover" URI gives "discover", and an empty URI gives an empty id.
        String result = mSubtitleId;
        if (mSubtitleUri != null) {
            if(mSubtitleUri.contains("method=get")) {
                int subtitle_id_index = mSubtitleUri.indexOf("subtitle_id=");
                // The search starts one past the key's index; the result is used only when the key
                // is found, so the -1 case never matters.
                int param_after_id_index = mSubtitleUri.indexOf("&", subtitle_id_index + 1);
                if(subtitle_id_index > 0 && subtitle_id_index + ("subtitle_id=").length() < mSubtitleUri.length()) {
                    result = mSubtitleUri.substring(subtitle_id_index + ("subtitle_id=").length(), param_after_id_index > 0 ? param_after_id_index : mSubtitleUri.length());
                    result = Uri.decode(result);
                }
            } else if(mSubtitleUri.contains("method=discover")) {
                result = "discover";
            } else if(mSubtitleUri.equals("")) {
                result = "";
            }
        }
        return result;
    }

    /**
     * Copies the service's current media state into this activity, converts the subtitle offset
     * into a seek bar position, then refetches the subtitle and track lists so the selections
     * match the service. It is called after binding and on every service data-change callback.
     */
    public void onDataChange() {
        mVideoId = mService.getVideoId();
        mFileId = mService.getFileId();
        mVideoUri = mService.getVideoUri();
        mSubtitleUri = mService.getSubtitleUri();
        mSubtitleId = getSubtitleIdFromUri();
        setSubtitleProgress(mService.getSubtitleOffset());
        mSubtitleSize = mService.getSubtitleSize();
        mTrackId = mService.getAudioId();
        getSelectedSubtitle();
        getSelectedTrack();
    }

    public void initUI() {
        // Shows the poster, uses the cast device's friendly name as the toolbar title and sets the
        // video title; it runs again whenever the service reports a new video URI.
        downloadPoster();

        if (getSupportActionBar() != null && mSelectedDevice != null) {
            getSupportActionBar().setTitle(mSelectedDevice.getFriendlyName());
        }
        mTitleTextView.setText(mVideoTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.remote_player, menu);
        // Reuses the toolbar's overflow icon for the custom menu item, which opens the repeat menu
        // dialog instead of a system overflow list.
        menu.findItem(R.id.menu_more).setIcon(getToolBar().getOverflowIcon());
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The playback-profile item is hidden when neither tracks nor subtitles can be chosen; the
        // track and subtitle fetches call invalidateOptionsMenu so this runs again once their
        // lists arrive.
        if (!canSelectTracks() && !canSelectSubtitle()) {
            menu.findItem(R.id.playback_profile).setVisible(false);
        } else {
            menu.findItem(R.id.playback_profile).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_more:
                openMenuDialog();
                break;
            case R.id.playback_profile:
                openProfileMenuDialog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean canSelectTracks() {
        // Track switching needs more than one track and a video served by the same server as the
        // current connection (isSameDS).
        return isSameDS() && mTracks != null && mTracks.size() > 1;
    }

    private boolean canSelectSubtitle() {
        // Subtitles can be chosen when the fetched list is non-empty, or when subtitle search is
        // enabled for this video type even with an empty list.
        return (mSubtitles != null && mSubtitles.size() > 0) || canSearchSubtitle();
    }

    private boolean canSearchSubtitle() {
        // Only movies, TV shows and TV episodes qualify, compared case-insensitively with the
        // intent's type string; the search flag comes from default shared preferences and is false
        // when unset.
        boolean isVideoTypeRight = Common.VideoType.MOVIE.toString().equalsIgnoreCase(mVideoType) ||
                Common.VideoType.TVSHOW_EPISODE.toString().equalsIgnoreCase(mVideoType) ||
                Common.VideoType.TVSHOW.toString().equalsIgnoreCase(mVideoType);

        return isVideoTypeRight && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("can_search_sub", false);
    }

    /**
     * Builds the profile list from what is currently available: subtitle selection only when on
     * the same server, while sync and size appear whenever subtitles can be chosen, and the audio
     * track entry only when tracks can be selected. The adapter is kept in a field so later
     * subtitle lookups can refresh the labels.
     */
    private void openProfileMenuDialog() {
        View repeatModeLayout = View.inflate(this, R.layout.dialog_player_menu, null);
        mProfileMenuItems = new ArrayList<Integer>();

        if (canSelectSubtitle()) {
            if (isSameDS()) {
                mProfileMenuItems.add(MENU_SUBTITLE);
            }

            mProfileMenuItems.add(MENU_SUBTITLE_SYNC);
            mProfileMenuItems.add(MENU_SUBTITLE_SIZE);
        }

        if (canSelectTracks()) {
            mProfileMenuItems.add(MENU_AUDIO_TRACK);
        }

        final ListView mListView = (ListView) repeatModeLayout.findViewById(R.id.listView);
        mProfileMenuAdapter = new ProfileMenuAdapter(this);
        mListView.setAdapter(mProfileMenuAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Each choice opens its own dialog or fragment and closes this menu; mMenuDialog
                // is the dialog created just below.
                switch (mProfileMenuItems.get(position)) {
                    case MENU_SUBTITLE:
                        openPlayerSubtitleFragment();
                        mMenuDialog.dismiss();
                        break;
                    case MENU_SUBTITLE_SYNC:
                        openSubtitleSyncDialog();
                        mMenuDialog.dismiss();
                        break;
                    case MENU_SUBTITLE_SIZE:
                        openSubtitleSizeDialog();
                        mMenuDialog.dismiss();
                        break;
                    case MENU_AUDIO_TRACK:
                        openAudioTrackFragment();
                        mMenuDialog.dismiss();
                        break;
                }
            }
        });
        // The dialog is anchored to the top of the window and pushed down by the default action
        // bar height so it opens just below the toolbar.
        mMenuDialog = new AlertDialog.Builder(this)
                .setView(repeatModeLayout)
                .create();
        Window dialogWindow = mMenuDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.TOP);
        lp.y = getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height);
        dialogWindow.setAttributes(lp);
        mMenuDialog.show();

    }

    private void openMenuDialog() {
        // Builds the overflow menu, which has a single repeat entry whose subtitle shows the
        // current repeat mode.
        View repeatModeLayout = View.inflate(this, R.layout.dialog_player_menu, null);
        mMenuItems = new ArrayList<Integer>();
        mMenuItems.add(MENU_REPEAT);
        ListView mListView = (ListView) repeatModeLayout.findViewById(R.id.listView);
        mListView.setAdapter(new MenuAdapter(this));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (mMenuItems.get(position) == MENU_REPEAT) {
                    openRepeatModeDialog();
                    mMenuDialog.dismiss();
                }
            }
        });
        mMenuDialog = new AlertDialog.Builder(this)
                .setView(repeatModeLayout)
                .create();
        Window dialogWindow = mMenuDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.TOP);
        lp.y = getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height);
        dialogWindow.setAttributes(lp);
        mMenuDialog.show();
    }

    @Override
    public void onPlayerSubtitleSelected(String subUri) {
        setSubtitle(subUri);
    }

    /**
     * Selects a subtitle by id: a non-empty id becomes a v2 subtitle URL for mFileId, turned into
     * an externally reachable URL for the current host, and is sent to the service. The stored
     * offset and the selected item are then fetched. An empty or null id clears the subtitle on
     * the service. Either way the choice is saved to the server.
     */
    private void setSubtitle(String subUri) {
        if(!TextUtils.isEmpty(subUri)) {
            mSubtitleId = subUri;
            String host = WebAPI.getInstance().getURL().getHost();
            String suburi = ConnectionManager.getSubtitleUrlV2(mFileId, mSubtitleId, false);
            suburi = RelayUtil.getExternalUrl(host, suburi);
            mService.subtitle_uri(suburi);
            fetchSubtitleOffset();
            getSelectedSubtitle();
        } else {
            mSubtitleId = null;
            mSelectedSubtitle = null;
            mService.subtitle_uri(null);
        }

        savePlaybackSetting();
    }

    private void openPlayerSubtitleFragment() {
        PlayerSubtitleFragment fragment = PlayerSubtitleFragment.newInstance(mFileId, mSubtitleId, mVideoType, Common.PlayDestination.CHROMECAST);
        fragment.show(getSupportFragmentManager(), null);
    }

    private void openAudioTrackFragment() {
        // The fragment is opened only with at least two tracks, the same threshold canSelectTracks
        // uses.
        if(mTracks != null && mTracks.size() > 1) {
            AudioTrackVo.TrackInfo trackInfos[] = new AudioTrackVo.TrackInfo[mTracks.size()];
            mTracks.toArray(trackInfos);
            PlayerAudioTracksFragment fragment = PlayerAudioTracksFragment.newInstance(trackInfos);
            fragment.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onAudioTrackSelected(final AudioTrackVo.TrackInfo trackInfo) {
        mSelectedTrack = trackInfo;
        mTrackId = mSelectedTrack.getId();
        if(mFile == null) {
            mOpenStreamTask = ConnectionManager.getVideoInfo(Common.getType(mVideoType), mVideoId, new ConnectionManager.VideoListListener() {
                @Override
                public void onGetVideoList(VideoItems videoItems) {
                    List<VideoItem> videoList = videoItems.getVideos();
                    // The first returned video is assumed to be the one asked for; its files are
                    // searched for mFileId, and finish() runs if none matches.
                    List<VideoItem.File> fileList = videoList.get(0).getAdditional().getFiles();
                    for (VideoItem.File f : fileList) {
                        if (f.getId().equals(mFileId)) {
                            mFile = f;
                            break;
                        }
                    }
                    if (mFile == null) {
                        finish();
                    } else {
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onAudioTrackSelected(trackInfo);
                            }
                        });
                    }
                }

                @Override
                public void onGetError(int errorCode) {
                    finish();
                }

                @Override
                public void onCertFingerprintError(CertificateFingerprintException error) {
                    finish();
                }
            });
            mPendingTasks.add(mOpenStreamTask);
        } else if(mTracks.size() == 0) {
            mOpenStreamTask = ConnectionManager.getAudioTrackList(mFileId, new ConnectionManager.OnGetAudioTrackListener() {
                @Override
                public void onGetAudioTrackList(AudioTrackVo audioTrackVo) {
                    AudioTrackVo.TrackInfo[] tracks = audioTrackVo.getData().getTracks();
                    // Appends to the empty list, so the next pass reaches the stream-reopening
                    // branch.
                    Collections.addAll(mTracks, tracks);
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAudioTrackSelected(trackInfo);
                        }
                    });
                }

                @Override
                public void onGetError(int errorCode) {
                    finish();
                }

                @Override
                public void onCertFingerprintError(CertificateFingerprintException error) {
                    finish();
                }
            });
            mPendingTasks.add(mOpenStreamTask);
        } else {
            // The position is read before stop() so the restarted stream resumes where playback
            // was.
            mResumePosition = mService.getPlayPosition();
            mService.stop();
            AudioTrackVo.TrackInfo[] audioTracks = new AudioTrackVo.TrackInfo[mTracks.size()];
            mOpenStreamHelper = new OpenCastStreamHelper(this, mFile, mSelectedTrack, mTracks.toArray(audioTracks), false, this);
            mOpenStreamHelper.openCastStream();
        }
    }

    @Override
    public void showProgressDialog() {
        super.showProgressDialog();
    }

    @Override
    public void hideProgressDialog() {
        dismissProgressDialogIfNeed();

    }

    @Override
    public void onPermissionDenied() {
        com.zalvono.dsvideo.utils.Utils.showLoginPage();
    }

    @Override
    public void onOpenCastRawSuccess(StreamInfo streamInfo, String file_format) {
        // All three stream kinds (raw, remux, HLS) build their stream URL the same way and share
        // updateLocalDataAndPlay.
        String streamUrl = ConnectionManager.getStreamUrl(streamInfo.getStreamId(), streamInfo.getFormat());
        updateLocalDataAndPlay(streamUrl, streamInfo, file_format);
    }

    @Override
    public void onOpenCastRemuxSuccess(StreamInfo streamInfo, String file_format) {
        String streamUrl = ConnectionManager.getStreamUrl(streamInfo.getStreamId(), streamInfo.getFormat());
        updateLocalDataAndPlay(streamUrl, streamInfo, file_format);
    }

    @Override
    public void onOpenCastHLSSuccess(StreamInfo streamInfo, String file_format) {
        String streamUrl = ConnectionManager.getStreamUrl(streamInfo.getStreamId(), streamInfo.getFormat());
        updateLocalDataAndPlay(streamUrl, streamInfo, file_format);
    }

    @Override
    public void onOpenCastStreamError(int errorCode) {
        // These codes use the text from VSErrorCode without extra arguments; 439 inserts the
        // file's audio codec, 421 inserts the Chromecast label, and any other code goes to the
        // generic ErrorCode text.
        if (errorCode == 444 ||
                errorCode == 445 ||
                errorCode == 446 ||
                errorCode == 447 ||
                errorCode == 448 ||
                errorCode == 420) {
            showError(VSErrorCode.getErrStr(errorCode));
        } else if (errorCode == 439) {
            showError(VSErrorCode.getErrStr(errorCode, mFile.getAudioCodec()));
        } else if (errorCode == 421) {
            showError(VSErrorCode.getErrStr(errorCode, getString(R.string.chromecast)));
        } else {
            showError(errorCode);
        }
    }

    @Override
    public void onCertFingerprintError(CertificateFingerprintException error) {
        finish();
    }

    @Override
    public void onVideoSkipped() {
    }

    /**
     * Restarts playback after a stream was reopened: builds the close, poster, watch-status and,
     * if a subtitle id is set, subtitle URLs for the new stream, rewrites each for the current
     * host, and passes them to the service with the stored title, resume position and ids. The
     * format returned by the helper replaces mFileFormat, and the track and subtitle choice is
     * saved.
     */
    private void updateLocalDataAndPlay(String streamUrl, StreamInfo streamInfo, String file_format) {
        String host = WebAPI.getInstance().getURL().getHost();
        String closeUri = ConnectionManager.getCloseUri(streamInfo.getStreamId(), streamInfo.getFormat());
        String postUri = ConnectionManager.getPosterUri(mVideoId, mVideoType);
        String watchStatusUri = ConnectionManager.getWatchStatusUri(mFile.getId());
        String subtitleUri = mSubtitleId != null ? ConnectionManager.getSubtitleUrlV2(mFile.getId(), mSubtitleId, false) : null;
        streamUrl = RelayUtil.getExternalUrl(host, streamUrl);
        closeUri = RelayUtil.getExternalUrl(host, closeUri);
        postUri = RelayUtil.getExternalUrl(host, postUri);
        subtitleUri = subtitleUri != null ? RelayUtil.getExternalUrl(host, subtitleUri) : null;
        watchStatusUri = RelayUtil.getExternalUrl(host, watchStatusUri);

        mFileFormat = file_format;
        mService.play(streamUrl,
                closeUri,
                postUri,
                subtitleUri,
                mSubtitleSize,
                watchStatusUri,
                mFileFormat,
                mVideoTitle,
                mResumePosition,
                mVideoType,
                mVideoId,
                mFileId,
                mDate,
                mVDuration,
                mTrackId);
        savePlaybackSetting();
    }

    /**
     * Loads the stored offset for the current subtitle and pushes it to the service without saving
     * it back. On failure only the local position is reset to 50 (zero offset) and nothing is sent
     * to the service.
     */
    private void fetchSubtitleOffset() {
        mOpenStreamTask = ConnectionManager.getSubtitleOffset(mFileId, mSubtitleId, new ConnectionManager.OnGetSubtitleOffsetListener() {
            @Override
            public void onGetSubtitleOffset(SubtitleOffsetVo subtitleOffsetVo) {
                setSubtitleProgress(subtitleOffsetVo.getOffset());
                setSubtitleSync(false);
            }

            @Override
            public void onGetError(int errorCode) {
                setSubtitleProgress(0);
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException error) {
                setSubtitleProgress(0);
            }
        });
        mPendingTasks.add(mOpenStreamTask);
    }

    private void saveSubtitleOffset() {
        // The server stores the negated bar time, the same value setSubtitleSync sends to the
        // service, e.g. progress 44 → -1.5 s → stored offset 1.5. This request is not added to
        // mPendingTasks.
        mOpenStreamTask = ConnectionManager.setSubtitleOffset(mFileId, mSubtitleId, -getSyncTime(mSubtitleProgress), null);
    }

    /**
     * Decides whether the video is served by the server this app is connected to. It is true if
     * the video host equals the real IP. Otherwise, when the video host ends in quickconnect.to
     * and the connection host is a QuickConnect id, it is true if the video host starts with that
     * id (e.g. id "abc" and host "abc.relay.quickconnect.to"). Only the video host is lowercased
     * for the suffix test. An unparseable or null mVideoUri returns true.
     */
    private boolean isSameDS() {
        try {
            URL url = new URL(mVideoUri);
            if (url.getHost().equals(ConnectionManager.getRealIp())) {
                return true;
            }

            String my_id = WebAPI.getInstance().getURL().getHost();
            String videoUrlId = url.getHost().toLowerCase(Locale.US);

            if (videoUrlId.endsWith("quickconnect.to") && RelayUtil.isQuickConnectId(my_id)) {
                return url.getHost().startsWith(my_id);
            }

            return false;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * List adapter for the overflow menu; it reads mMenuItems from the activity, so the list must
     * be filled before the adapter is attached.
     */
    private class MenuAdapter extends BaseAdapter {
        private Context mContext;

        MenuAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mMenuItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mMenuItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses the recycled row when one is given; the repeat row's second line shows the
         * current mode.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            if (view == null) {
                LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = mInflater.inflate(R.layout.menu_two_line_text, viewGroup, false);
            }
            TextView title = (TextView) v.findViewById(R.id.title);
            TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
            if (mMenuItems.get(i) == MENU_REPEAT) {
                title.setText(R.string.menu_repeat);
                subtitle.setText(getRepeatModeStringId());
            }
            return v;
        }
    }

    /**
     * List adapter for the playback-profile menu; every label is read live from activity fields,
     * so notifyDataSetChanged after a selection change updates the open dialog.
     */
    private class ProfileMenuAdapter extends BaseAdapter {

        private Context mContext;

        ProfileMenuAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mProfileMenuItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mProfileMenuItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            if (view == null) {
                LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = mInflater.inflate(R.layout.menu_two_line_text, viewGroup, false);
            }
            TextView title = (TextView) v.findViewById(R.id.title);
            TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
            switch (mProfileMenuItems.get(i)) {
                case MENU_SUBTITLE:
                    title.setText(R.string.subtitle_title);
                    // With no subtitle selected the row reads as "no subtitle".
                    String subtitleName = mSelectedSubtitle != null ? mSelectedSubtitle.subName : getString(R.string.no_subtitle);
                    subtitle.setVisibility(View.VISIBLE);
                    subtitle.setText(subtitleName);
                    break;
                case MENU_SUBTITLE_SYNC:
                    title.setText(R.string.subtitle_sync_title);
                    subtitle.setText(getSyncTimeText(mSubtitleProgress));
                    break;
                case MENU_SUBTITLE_SIZE:
                    title.setText(R.string.subtitle_font_size);
                    int textId = R.string.subtitle_medium;
                    // Any size string not listed keeps the medium label.
                    switch(mSubtitleSize) {
                        case "extra-large":
                            textId = R.string.subtitle_extra_large;
                            break;
                        case "large":
                            textId = R.string.subtitle_large;
                            break;
                        case "medium":
                            textId = R.string.subtitle_medium;
                            break;
                        case "small":
                            textId = R.string.subtitle_small;
                            break;
                        case "extra-small":
                            textId = R.string.subtitle_extra_small;
                            break;
                    }
                    subtitle.setText(textId);
                    break;
                case MENU_AUDIO_TRACK:
                    title.setText(R.string.audio_track_title);
                    // The second line is hidden when no track matched mTrackId.
                    if (mSelectedTrack != null) {
                        subtitle.setVisibility(View.VISIBLE);
                        subtitle.setText(Utils.getAudioTrackName(ChromeCastControlActivity.this, mSelectedTrack));
                    } else {
                        subtitle.setVisibility(View.GONE);
                    }
                    break;
            }
            return v;
        }
    }

    private class StopClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Stop acts only while playing or paused; it stops the service and leaves the screen.
            switch (mService.getPlayStatus()) {
                case PLAYING:
                case PAUSE:
                    stop();
                    break;
            }
        }
    }

    private class VolumeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            showVolumeDialog();
        }
    }

    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // One button toggles between play, pause and resume according to the service's current
            // status.
            switch (mService.getPlayStatus()) {
                case STOP:
                    play();
                    break;
                case PLAYING:
                    pause();
                    break;
                case PAUSE:
                    resume();
                    break;
            }
        }
    }

    private class SeekBarSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            mService.seek(progress);
            updateUI();
            mUIHandler.removeCallbacks(mStopSeekRunnable);
            mUIHandler.postDelayed(mStopSeekRunnable, 1000);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsSeekBarTouched = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Updates the position label on every change, including while the user drags.
            mPlayingTime.setText(Common.getHMSFormatTime(i));
        }
    }

    /**
     * Service-to-activity bridge registered in onServiceConnected and removed in onDestroy. Start,
     * stop and disconnect close the loading dialog opened by play(), and a disconnect also leaves
     * the screen.
     */
    private class ServiceCallBack implements ChromeCastPlayService.CallBacks {
        @Override
        public void onUIUpdate() {
            updateUI();
        }

        @Override
        public void onDeviceDisconnect() {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            finish();
        }

        @Override
        public void onPlayStart() {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        @Override
        public void onPlayStop() {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        @Override
        public void onVideoUriChange() {
            // A new video on the device replaces the poster and title, and initUI redraws them.
            mPosterUri = mService.getPosterUri();
            mVideoTitle = mService.getVideoTitle();
            initUI();
        }

        @Override
        public void onDataChange() {
            ChromeCastControlActivity.this.onDataChange();
        }
    }

    /**
     * With no video URI from the intent, the service plays whatever media it already holds.
     * Otherwise the loading dialog stays up until the service reports start or stop, and the full
     * intent data is sent so the device loads this video.
     */
    private void play() {
        if (mVideoUri == null) {
            mService.play();
        } else {
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
            mService.play(mVideoUri,
                    mCloseUri,
                    mPosterUri,
                    mSubtitleUri,
                    mSubtitleSize,
                    mWatchStatusUri,
                    mFileFormat,
                    mVideoTitle,
                    mResumePosition,
                    mVideoType,
                    mVideoId,
                    mFileId,
                    mDate,
                    mVDuration,
                    mTrackId);
        }
    }

    private void pause() {
        mService.pause();
    }

    private void resume() {
        mService.resume();
    }

    /**
     * The resume position is cleared so a later play starts from the beginning.
     */
    private void stop() {
        mService.stop();
        mResumePosition = 0;
        finish();
    }

    /**
     * Redraws the controls from the service's status. The repeat mode is re-read at most once per
     * mRepeatUpdateInterval ms. When stopped, the seek bar and stop button are disabled. When
     * playing or paused, the bar and duration are refreshed only while the user is not seeking.
     */
    private void updateUI() {
        if (needRefreshRepeat()) {
            updateRepeat();
        }
        switch (mService.getPlayStatus()) {
            case STOP:
                mPlay.setImageResource(R.drawable.player_btn_play);
                mStop.setEnabled(false);
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(mService.getPlayPosition());
                break;
            case PLAYING:
                mPlay.setImageResource(R.drawable.player_btn_pause);
                mStop.setEnabled(true);

                if (!mIsSeekBarTouched) {
                    mSeekBar.setEnabled(true);
                    mSeekBar.setMax(mService.getDuration());
                    mSeekBar.setProgress(mService.getPlayPosition());
                    mDuration.setText(Common.getHMSFormatTime(mService.getDuration()));
                }

                break;
            case PAUSE:
                mPlay.setImageResource(R.drawable.player_btn_play);
                mStop.setEnabled(true);

                if (!mIsSeekBarTouched) {
                    mSeekBar.setEnabled(true);
                    mSeekBar.setMax(mService.getDuration());
                    mSeekBar.setProgress(mService.getPlayPosition());
                    mDuration.setText(Common.getHMSFormatTime(mService.getDuration()));
                }
                break;
        }
        mSeekable = mService.getSeekable();
    }

    private class SeekBarTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning true consumes the touch, so a non-seekable stream ignores drags.
            return !mSeekable;
        }
    }

    /**
     * Binding order matters. The service is stored and the UI drawn before callbacks are added.
     * Playback starts only when the intent carried a video URI, and the intent's subtitle id is
     * applied right after, which also fetches its offset. Finally onDataChange pulls the service's
     * state into the fields.
     */
    private class CastServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ChromeCastPlayService.PlayBackBinder playBackBinder = (ChromeCastPlayService.PlayBackBinder) iBinder;
            mService = playBackBinder.getService();
            mIsBound = true;
            updateUI();
            mService.addCallBack(mCallBacks);

            if (mVideoUri != null) {
                play();
                setSubtitle(mSubtitleId);
            }
            if (needRefreshRepeat()) {
                updateRepeat();
            }
            onDataChange();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; mService is still set.
            mIsBound = false;
        }
    }

    /**
     * REPEAT_ALL has its own label here even though the repeat dialog offers only none and one;
     * any other mode shows as none.
     */
    private int getRepeatModeStringId() {
        if (mRepeatMode.equals(VideoMessageChannel.RepeatMode.REPEAT_ALL)) {
            return R.string.menu_repeat_all;
        } else if (mRepeatMode.equals(VideoMessageChannel.RepeatMode.REPEAT_ONE)) {
            return R.string.menu_repeat_one;
        } else {
            return R.string.menu_repeat_none;
        }
    }

    private void updateRepeat() {
        mRepeatLastUpdate = System.currentTimeMillis();
        mRepeatMode = mService.getRepeatMode();
    }

    /**
     * True once more than mRepeatUpdateInterval ms (1000) have passed since the last update, e.g.
     * an update at t=0 allows the next read after t=1000.
     */
    private boolean needRefreshRepeat() {
        return System.currentTimeMillis() - mRepeatLastUpdate > mRepeatUpdateInterval;
    }

    /**
     * Saves the chosen track and subtitle ids for this file on the server; it is skipped when no
     * file id is known. The request is not added to mPendingTasks.
     */
    private void savePlaybackSetting() {
        if (!TextUtils.isEmpty(mFileId)) {
            mOpenStreamTask = ConnectionManager.setPlaybackSetting(mFileId, mTrackId, mSubtitleId, null);
        }
    }

    /**
     * Refetches the track list, rebuilding mTracks and selecting the entry whose id equals
     * mTrackId. If none matches, the previous selection stays. Errors clear the selection. Each
     * outcome refreshes the menu so the profile item's visibility follows the new list.
     */
    private void getSelectedTrack() {
        if (!TextUtils.isEmpty(mFileId)) {
            mOpenStreamTask = ConnectionManager.getAudioTrackList(mFileId, new ConnectionManager.OnGetAudioTrackListener() {
                @Override
                public void onGetAudioTrackList(AudioTrackVo audioTrackVo) {
                    mTracks.clear();
                    AudioTrackVo.TrackInfo[] tracks = audioTrackVo.getData().getTracks();
                    for (AudioTrackVo.TrackInfo i : tracks) {
                        mTracks.add(i);
                        if (i.getId().equals(mTrackId)) {
                            mSelectedTrack = i;
                        }
                    }
                    invalidateOptionsMenu();
                }

                @Override
                public void onGetError(int errorCode) {
                    mSelectedTrack = null;
                    invalidateOptionsMenu();
                }

                @Override
                public void onCertFingerprintError(CertificateFingerprintException error) {
                    mSelectedTrack = null;
                    invalidateOptionsMenu();
                }
            });
            mPendingTasks.add(mOpenStreamTask);
        }
    }

    /**
     * Resolves mSubtitleId to a list item. Auto-download ids get a "discover" label with no
     * request. Other ids fetch the v2 list, rebuild mSubtitles and select the matching entry, and
     * errors clear the selection. An empty id clears it at once. Open profile menus are refreshed
     * so their label follows.
     */
    private void getSelectedSubtitle() {
        if (!TextUtils.isEmpty(mSubtitleId)) {
            if (Utils.isAutoDownloadSubId(mSubtitleId)) {
                mSelectedSubtitle = new PlayerSubtitleFragment.SubItem(mSubtitleId, getString(R.string.discover_subtitle));
                if (mProfileMenuAdapter != null) {
                    mProfileMenuAdapter.notifyDataSetChanged();
                }
                return;
            }

            mOpenStreamTask = ConnectionManager.getSubtitleListV2(mFileId, new ConnectionManager.SubtitleV2Listener() {
                @Override
                public void onGetSubtitle(SubtitleV2Vo subtitleV2Vo) {
                    mSubtitles.clear();
                    SubtitleV2Vo.SubtitleV2[] subs = subtitleV2Vo.getData();
                    for (SubtitleV2Vo.SubtitleV2 i : subs) {
                        PlayerSubtitleFragment.SubItem item = new PlayerSubtitleFragment.SubItem(i.getId(), i.getDisplayTitle());
                        mSubtitles.add(item);
                        if (item.subId.equals(mSubtitleId)) {
                            mSelectedSubtitle = item;
                            if (mProfileMenuAdapter != null) {
                                mProfileMenuAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    invalidateOptionsMenu();
                }

                @Override
                public void onGetError(int errorCode) {
                    mSelectedSubtitle = null;
                    invalidateOptionsMenu();
                }

                @Override
                public void onCertFingerprintError(CertificateFingerprintException error) {
                    mSelectedSubtitle = null;
                    invalidateOptionsMenu();
                }
            });
            mPendingTasks.add(mOpenStreamTask);
        } else {
            mSelectedSubtitle = null;
            if (mProfileMenuAdapter != null) {
                mProfileMenuAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Offers only none and repeat-one. The current mode is pre-checked, with REPEAT_ALL shown as
     * none, and OK applies the checked one through onClickRepeat.
     */
    private void openRepeatModeDialog() {
        View repeatModeLayout = View.inflate(this, R.layout.dialog_chromecast_player_repeat, null);
        final AlertDialog repeatModeDialog = new AlertDialog.Builder(this)
                .setView(repeatModeLayout)
                .show();
        mRepeatNoneButton = (RadioButton) repeatModeDialog.findViewById(R.id.repeat_none);
        mRepeatOneButton = (RadioButton) repeatModeDialog.findViewById(R.id.repeat_one);
        Toolbar toolbar = (Toolbar) repeatModeDialog.findViewById(R.id.toolbar);
        Button okButton = (Button) repeatModeDialog.findViewById(R.id.ok);
        Button cancelButton = (Button) repeatModeDialog.findViewById(R.id.cancel);

        toolbar.setTitle(R.string.menu_repeat);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRepeatNoneButton.isChecked()) {
                    onClickRepeat(VideoMessageChannel.RepeatMode.NONE);
                } else if (mRepeatOneButton.isChecked()) {
                    onClickRepeat(VideoMessageChannel.RepeatMode.REPEAT_ONE);
                }
                repeatModeDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                repeatModeDialog.dismiss();
            }
        });

        if (mRepeatMode.equals(VideoMessageChannel.RepeatMode.REPEAT_ONE)) {
            mRepeatOneButton.setChecked(true);
        } else {
            mRepeatNoneButton.setChecked(true);
        }
    }

    /**
     * Changes on the bar only update the pending value and its label; OK commits it, pushes it to
     * the service and saves it.
     */
    private void openSubtitleSyncDialog() {
        View syncRangeLayout = View.inflate(this, R.layout.subtitle_sync_dialog, null);
        final AlertDialog syncRangeDialog = new AlertDialog.Builder(this)
                .setView(syncRangeLayout)
                .show();
        mSubtitleTimeValue = (TextView) syncRangeDialog.findViewById(R.id.subtitle_sync_textview);
        mSubtitleTimeValue.setText(getSyncTimeText(mSubtitleProgress));
        Toolbar toolbar = (Toolbar) syncRangeDialog.findViewById(R.id.toolbar);
        Button okButton = (Button) syncRangeDialog.findViewById(R.id.ok);
        Button cancelButton = (Button) syncRangeDialog.findViewById(R.id.cancel);

        toolbar.setTitle(R.string.subtitle_sync_title);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSubtitleProgress = mSubtitleTmpProgress;
                setSubtitleSync(true);
                syncRangeDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                syncRangeDialog.dismiss();
            }
        });

        SeekBar seekBar = (SeekBar) syncRangeDialog.findViewById(R.id.subtitle_sync_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mSubtitleTmpProgress = progress;
                // mSubtitleTimeValue is the dialog's label, found above, shown as seconds with an
                // "s" suffix, e.g. progress 46 → "-1.0s".
                mSubtitleTimeValue.setText(getSyncTimeText(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // setProgress notifies the listener only when the value changes, so the pending value is
        // also set directly to cover a bar already at that position.
        seekBar.setProgress(mSubtitleProgress);
        mSubtitleTmpProgress = mSubtitleProgress;
    }

    /**
     * The button whose tag equals the stored size is pre-checked, or medium if none matches. This
     * happens before the listener is attached, so it sends nothing. Picking a size sends it to the
     * service, stores it and closes the dialog.
     */
    private void openSubtitleSizeDialog() {
        final AlertDialog subtitleSizeDialog = new AlertDialog.Builder(this)
                .setView(R.layout.subtitle_size_dialog)
                .show();
        RadioGroup subtitleSizeGroup = (RadioGroup) subtitleSizeDialog.findViewById(R.id.size_group);
        boolean matched = false;
        for (int i = 0; i < subtitleSizeGroup.getChildCount(); i++) {
            View child = subtitleSizeGroup.getChildAt(i);
            if (child instanceof RadioButton && TextUtils.equals(child.getTag().toString(), mSubtitleSize)) {
                subtitleSizeGroup.check(child.getId());
                matched = true;
                break;
            }
        }
        if (!matched) {
            subtitleSizeGroup.check(R.id.medium);
        }

        subtitleSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            // Entries are taken by position, from extra-large at 0 to extra-small at 4, in the
            // same order as the cases below.
            final String[] sizeClsArray = getResources().getStringArray(R.array.subtitle_size_cls);

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.extra_large:
                        mSubtitleSize = sizeClsArray[0];
                        break;
                    case R.id.large:
                        mSubtitleSize = sizeClsArray[1];
                        break;
                    case R.id.medium:
                        mSubtitleSize = sizeClsArray[2];
                        break;
                    case R.id.small:
                        mSubtitleSize = sizeClsArray[3];
                        break;
                    case R.id.extra_small:
                        mSubtitleSize = sizeClsArray[4];
                        break;
                }
                mService.subtitle_size(mSubtitleSize);
                Utils.setChromecastSubtitleSize(mSubtitleSize);
                subtitleSizeDialog.dismiss();
            }
        });
    }

    /**
     * The service gets the negated bar time, e.g. progress 56 → 1.5 s → -1.5 sent; save also
     * stores it on the server.
     */
    private void setSubtitleSync(boolean save) {
        double subtitleTimeSec = getSyncTime(mSubtitleProgress);
        mService.subtitle_sync(-subtitleTimeSec);
        if (save) {
            saveSubtitleOffset();
        }
    }

    /**
     * Inverse of getSyncTime: offset 1.5 → (int)(-6.0) + 50 = 44. The cast truncates toward zero,
     * so offset 0.3 → (int)(-1.2) = -1 → 49, which reads back as 0.25.
     */
    private void setSubtitleProgress(double offset) {
        mSubtitleProgress = (int) (-offset * 4) + 50;
    }

    /**
     * Maps a bar position to seconds in quarter-second steps: 50 → 0.0, 58 → 2.0, 42 → -2.0.
     */
    private double getSyncTime(int progress) {
        return (progress - 50) * 0.25;
    }

    private String getSyncTimeText(int progress) {
        return String.valueOf(getSyncTime(progress)) + "s";
    }

    // Error handling
    private void showError(int code) {
        showError(ErrorCode.getErrStrWithCode(code));
    }

    /**
     * Maps an error code to a message from the app context. UNSUPPORTED_FORMAT puts the container
     * name in place of the "{0}" placeholder, and any other unlisted code gives the unknown-error
     * text.
     */
    public static class Error {
        public static final int NO_PERMISSION = 105;
        public static final int UNSUPPORTED_FORMAT = 450;

        public static String getErrorString(int code, String container) {
            Context context = App.getContext();
            String errorMessage = context.getString(R.string.error_unknow);
            switch (code) {
                case NO_PERMISSION:
                    errorMessage = context.getString(R.string.error_noprivilege);
                    break;
                case UNSUPPORTED_FORMAT:
                    errorMessage = context.getString(R.string.unsupported_format).replace("{0}", container);
                default:
                    break;
            }
            return errorMessage;
        }
    }

    @Override
    public void showError(String msg) {
        showError(msg, null);
    }

    @Override
    public void showError(String msg, DialogInterface.OnClickListener listener) {
        // No dialog is built once the activity is finishing. The dialog cannot be cancelled, so it
        // is closed only by its OK button, which runs the given listener if there is one.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(false)
                .show();

    }
}
