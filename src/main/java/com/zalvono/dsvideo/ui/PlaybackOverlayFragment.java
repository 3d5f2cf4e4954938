/*
 * Plays server video streams on a leanback overlay and keeps a MediaSession in step with playback.
 * PlayControlHelper opens the stream, and a VideoPlayer draws it into the activity's TextureView.
 * Transport commands reach MediaSessionCallback, which drives the player and publishes
 * PlaybackState; MediaControllerCallback feeds that state back into the PlaybackControlHelper
 * controls row. PlayQueueHelper supplies the session queue and the next-video prompt shown when a
 * title ends. Subtitles are fetched on background tasks, refetched when local broadcasts arrive,
 * and drawn into a TextView; when the helper picks a third-party player, the returned position in
 * onActivityResult decides whether to offer the next video or close the screen.
 */
package com.zalvono.dsvideo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.core.app.ActivityOptionsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.Util;
import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.GeneralConfig;
import com.zalvono.dsvideo.PlayControlHelper;
import com.zalvono.dsvideo.PlayQueueHelper;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.SubtitleOffsetManager;
import com.zalvono.dsvideo.SubtitleStyleSetter;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.leanback.app.CustomPlaybackOverlayFragment;
import com.zalvono.dsvideo.model.SubtitleItem;
import com.zalvono.dsvideo.model.Video;
import com.zalvono.dsvideo.model.VideoItem;
import com.zalvono.dsvideo.model.vo.StreamInfoVo;
import com.zalvono.dsvideo.model.vo.prarms.SubtitleOffsetVo;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.dsvideo.player.ExtractorRendererBuilder;
import com.zalvono.dsvideo.player.HlsRendererBuilder;
import com.zalvono.dsvideo.player.PlaybackControlHelper;
import com.zalvono.dsvideo.player.Subtitle;
import com.zalvono.dsvideo.player.SubtitleDisplayer;
import com.zalvono.dsvideo.player.VideoPlayer;
import com.zalvono.dsvideo.ui.widget.NextVideoView;
import com.zalvono.sylib.net.NetworkTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * Class for video playback with media control
 */
public class PlaybackOverlayFragment extends CustomPlaybackOverlayFragment
        implements TextureView.SurfaceTextureListener, VideoPlayer.Listener {
    private static final String TAG = PlaybackOverlayFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final String AUTO_PLAY = "auto_play";

    private static final int BACKGROUND_TYPE = 2;

    /**
     * Extras with AUTO_PLAY set to true, filled once in the static block and never changed;
     * OpenStreamListener passes them to playVideo, so each freshly opened stream starts playing.
     */
    private static final Bundle mAutoPlayExtras = new Bundle();

    static {
        mAutoPlayExtras.putBoolean(AUTO_PLAY, true);
    }

    private PlaybackControlHelper mGlue; /* playback controls helper */
    private ArrayObjectAdapter mRowsAdapter;
    private VideoPlayer mPlayer;
    private SurfaceTexture mSurfaceTexture;
    private TextView mSubTitleTextView;
    private NextVideoView mNextVideoView;
    private final MediaController.Callback mMediaControllerCallback =
            new MediaControllerCallback();
    private PlayControlHelper mPlayControlHelper;
    private SubtitleDisplayer mSubtitleDisplayer;
    /**
     * True once session metadata has been published for the current preparation. It is cleared on
     * STATE_PREPARING, on STATE_ENDED and when switching queue items, so updateMetadata runs once
     * per stream and ENDED only offers the next video after READY was reached.
     */
    private boolean mIsMetadataSet = false;
    private MediaController mMediaController;
    /**
     * Set to false when the opened stream goes to a third-party player; onStop saves the watch
     * position from the local player only while this is true.
     */
    private boolean mIsUsingExoPlayer = true;
    private MediaSession mSession;
    private PlayControlHelper.OpenStreamListener mOpenStreamListener = new OpenStreamListener();
    private Video mSelectedVideo;
    private List<MediaSession.QueueItem> mQueue;
    private PlayQueueHelper mPlayQueueHelper;
    /**
     * Set when a playback error forces a remux reopen and passed to needOpenThirdPartyPlayer;
     * cleared whenever a new video starts or a queue item is switched.
     */
    private boolean mPlayRawFailed = false;

    /**
     * Registered in onStart and unregistered in onStop, so subtitle style, offset, subtitle
     * selection and audio track changes made elsewhere take effect only while the fragment is
     * started.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "action_update_subtitle_style":
                    updateSubStyle();
                    break;
                case "action_update_subtitle_offset":
                    saveSubtitleOffset();
                    break;
                case "action_update_selected_subtitle":
                    displaySub();
                    break;
                case "action_update_selected_audio":
                    onAudioTrackChanged();
                    break;
            }
        }
    };

    private boolean mIsFireTV = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mIsFireTV = activity.getPackageManager()
                .hasSystemFeature("amazon.hardware.fire_tv");
        // The session must exist before the controller is read, because createMediaSession
        // installs a MediaController built from the session token on the activity; the callback
        // registered here is removed again in onDetach.
        createMediaSession();
        mMediaController = getActivity().getMediaController();
        mMediaController.registerCallback(mMediaControllerCallback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The texture view, subtitle text and next-video view belong to the activity layout, so
        // they are looked up on the activity rather than in this fragment's own view.
        TextureView textureView = (TextureView) getActivity().findViewById(R.id.texture_view);
        textureView.setSurfaceTextureListener(this);
        mSubTitleTextView = (TextView) getActivity().findViewById(R.id.subtitle_text);

        View nextVideoView = getActivity().findViewById(R.id.next_video_view);
        mNextVideoView = new NextVideoView(nextVideoView, this);
        // When the next-video view asks for auto-play, the skip goes through the session transport
        // controls, so it follows the same path as a skip from a remote.
        mNextVideoView.setAutoPlayListener(new NextVideoView.AutoPlayListener() {
            @Override
            public void onAutoPlay() {
                mMediaController.getTransportControls().skipToNext();
            }
        });

        // Subtitles start hidden with the current style applied; they become visible only once a
        // downloaded track produces text.
        hideSubtitle();
        updateSubStyle();

        Intent intent = getActivity().getIntent();
        mSelectedVideo = intent.getParcelableExtra("Video");
        String tvShowId = intent.getStringExtra("tvshow_id");
        String collectionId = intent.getStringExtra("collection_id");
        mQueue = new ArrayList<>();
        setBackgroundType(BACKGROUND_TYPE);

        mSubtitleDisplayer = SubtitleDisplayer.getsInstance();

        mPlayControlHelper = PlayControlHelper.getInstance();
        mPlayControlHelper.setBindFragment(this);
        // The queue is built around the helper's current video item plus the optional show or
        // collection ids from the intent, and it loads asynchronously.
        mPlayQueueHelper = new PlayQueueHelper(mPlayControlHelper.getVideoItem(), tvShowId,
                collectionId);
        mPlayQueueHelper.loadPlayQueueVideos(new PlayQueueHelper.VideoLoadListener() {
            @Override
            public void onVideoLoaded(List<VideoItem> videoItemList) {
                //update the "Next" button in "PlayControl"
                if (mGlue != null) {
                    mGlue.updateControlsRow();
                }
                // The list is rebuilt from scratch so a repeated load leaves no stale entries,
                // then it replaces the whole session queue.
                mQueue.clear();
                for (VideoItem videoItem : videoItemList) {
                    MediaSession.QueueItem queueItem = getQueueItem(videoItem);
                    mQueue.add(queueItem);
                }
                mSession.setQueue(mQueue);
                mSession.setQueueTitle("Play Queue");
            }
        });
        mGlue = new PlaybackControlHelper(getActivity(), this, mSelectedVideo, mPlayQueueHelper);
        PlaybackControlsRowPresenter playbackControlsRowPresenter =
                mGlue.createControlsRowAndPresenter();
        PlaybackControlsRow controlsRow = mGlue.getControlsRow();
        // needHandlePlayNext is true only while the next-video view is visible and the overlay
        // controls are hidden; onPlayNextVideo then dismisses the view and skips through the
        // session.
        mGlue.setNextVideoControl(new NextVideoController() {
            @Override
            public void onPlayNextVideo() {
                mNextVideoView.onNextPressed();
                mMediaController.getTransportControls().skipToNext();
            }

            @Override
            public boolean needHandlePlayNext() {
                return mNextVideoView.isShow() && areControlsHidden();
            }
        });

        // Rows are presented by class: the controls row gets the glue's presenter and any ListRow
        // the default one. The controls row is item 0, which updatePlaybackRow relies on.
        ClassPresenterSelector ps = new ClassPresenterSelector();
        ps.addClassPresenter(PlaybackControlsRow.class, playbackControlsRowPresenter);
        ps.addClassPresenter(ListRow.class, new ListRowPresenter());
        mRowsAdapter = new ArrayObjectAdapter(ps);
        mRowsAdapter.add(controlsRow);
        addOtherRows();
        updatePlaybackRow();
        setAdapter(mRowsAdapter);
        setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                    RowPresenter.ViewHolder rowViewHolder, Row row) {
                // Focus changes on controls-row actions are reported to the glue so it knows which
                // action is selected.
                if (item instanceof Action) {
                    mGlue.setSelectedAction((Action) item);
                }
            }
        });
        setOnItemViewClickedListener(new ItemViewClickedListener());

        // The stream is opened last because its listener ends in playVideo, which needs mGlue, the
        // adapter and the surface listener already in place.
        mPlayControlHelper.resumePlayBackThenOpenStream(mOpenStreamListener);
    }

    private void addOtherRows() {
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_update_subtitle_style");
        filter.addAction("action_update_subtitle_offset");
        filter.addAction("action_update_selected_subtitle");
        filter.addAction("action_update_selected_audio");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver,
                filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The helper is a shared singleton, so it is rebound on each resume to deliver its
        // callbacks to this fragment instance.
        mPlayControlHelper.setBindFragment(this);
    }

    @Override
    protected boolean showControlsWhenOnResume() {
        // Controls stay hidden on resume while the next-video prompt is showing or when the
        // configuration forces a third-party player.
        return !mNextVideoView.isShow() && !GeneralConfig.isForceOpenThirdPartyPlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the local player has a position to save, so the watch status is stored from it
        // before the fragment stops.
        if (mIsUsingExoPlayer) {
            mPlayControlHelper.setWatchStatus(getCurrentPosition());
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        // Pausing through the glue keeps the controls row, the player and the session state
        // changing together.
        if (getPlaybackState() == PlaybackState.STATE_PLAYING) {
            mGlue.onPlayPauseClick();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown closes the server stream, drops the session, releases the player, then stops
        // subtitle updates and hides the next-video prompt.
        mPlayControlHelper.closeStream();
        mSession.release();
        releasePlayer();
        stopDisplaySub();
        mNextVideoView.hide();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mMediaController != null) {
            mMediaController.unregisterCallback(mMediaControllerCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPlayControlHelper.onActivityResult(requestCode, resultCode, data);
        // A result without an intent carries no position, so the screen closes. Otherwise a
        // position the helper judges to be the end offers the next queue item, and any earlier
        // position closes the screen.
        if (data == null) {
            getActivity().finish();
            return;
        }

        // -1 stands for a missing position extra and is left to isVideoWatchToEnd to judge.
        int lastPositionMilli = data.getIntExtra("position", -1);
        if (mPlayControlHelper.isVideoWatchToEnd(lastPositionMilli)) {
            showPlayNextViewIfNeed();
        } else {
            getActivity().finish();
        }
    }

    // Sub tile related methods
    private void updateSubStyle() {
        SubtitleStyleSetter subtitleStyleSetter = new SubtitleStyleSetter(mSubTitleTextView);
        subtitleStyleSetter.updateStyle();
    }

    /**
     * The previous display is stopped first so updates from the old track cease. With no selected
     * subtitle the text stays hidden; otherwise the offset is loaded, and only after that is the
     * file downloaded.
     */
    private void displaySub() {
        stopDisplaySub();
        SubtitleItem subtitle = mPlayControlHelper.getSelectedSubtitle();
        if (subtitle == null) {
            hideSubtitle();
            return;
        }
        getSubtitleOffSet();
    }

    /**
     * The offset has to be set before display starts, so the download is triggered only from the
     * completion or the failure of the offset request. When saving offsets is unsupported or the
     * request throws, the offset falls back to 0.
     */
    private void getSubtitleOffSet() {
        if (!Utils.supportSaveSubtitleOffset()) {
            SubtitleOffsetManager.setOffset(0);
            downloadAndDisplaySub();
            return;
        }

        final NetworkTask<Void, Void, SubtitleOffsetVo> getSubtitleOffsetTask =
                new NetworkTask<Void, Void, SubtitleOffsetVo>() {
            @Override
            protected SubtitleOffsetVo doNetworkAction() throws IOException {
                SubtitleItem selectiveSubtitle = mPlayControlHelper
                        .getSelectedSubtitle();
                SubtitleOffsetVo subtitleOffsetVo =
                        WebApiConnectionManager.getInstance().getSubtitleOffset(
                        selectiveSubtitle.getId(), mPlayControlHelper
                        .getSelectedFile().getId());
                return subtitleOffsetVo;
            }
        };
        getSubtitleOffsetTask.setOnCompleteListener
                (new NetworkTask.OnCompleteListener<SubtitleOffsetVo>() {
            @Override
            public void onComplete(SubtitleOffsetVo subtitleOffsetVo) {
                SubtitleOffsetManager.setOffset(subtitleOffsetVo.getOffset());
                downloadAndDisplaySub();
            }
        });
        getSubtitleOffsetTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                SubtitleOffsetManager.setOffset(0);
                downloadAndDisplaySub();
            }
        });
        // Runs on the shared thread pool so it does not wait behind other serial AsyncTasks.
        getSubtitleOffsetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the current global offset on the server for the selected subtitle and file; no
     * completion listener is attached, so nothing in the UI waits on it.
     */
    private void saveSubtitleOffset() {
        if (!Utils.supportSaveSubtitleOffset()) {
            return;
        }
        new NetworkTask<Void, Void, Void>() {
            @Override
            protected Void doNetworkAction() throws IOException {
                SubtitleItem selectiveSubtitle = mPlayControlHelper
                        .getSelectedSubtitle();
                WebApiConnectionManager.getInstance().setSubtitleOffset(
                        selectiveSubtitle.getId(),
                        mPlayControlHelper.getSelectedFile().getId(),
                        SubtitleOffsetManager.getOffset());
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads the selected subtitle file in the background. Display starts only if both a
     * subtitle and a player exist, because the displayer is initialised with the player; an
     * exception hides the text.
     */
    private void downloadAndDisplaySub() {
        final NetworkTask<Void, Void, Subtitle> downloadSubtitleTask =
                new NetworkTask<Void, Void, Subtitle>() {
            @Override
            protected Subtitle doNetworkAction() throws IOException {
                WebApiConnectionManager connectionManager =
                        WebApiConnectionManager.getInstance();
                SubtitleItem selectedSubtitle = mPlayControlHelper
                        .getSelectedSubtitle();
                return connectionManager.downloadSubtitle(selectedSubtitle.getUri());
            }
        };
        downloadSubtitleTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<Subtitle>() {
            @Override
            public void onComplete(Subtitle subtitle) {
                if (subtitle != null && mPlayer != null) {
                    mSubtitleDisplayer.init(mPlayer, subtitle);
                    mSubtitleDisplayer.setListener(new SubtitleDisplayer.SubtitleUpdateListener() {
                        @Override
                        public void onSubtitleUpdate(String subtitle) {
                            // An empty string hides the view instead of leaving an empty box on
                            // screen.
                            if (TextUtils.isEmpty(subtitle)) {
                                hideSubtitle();
                            } else {
                                showSubtitle(subtitle);
                            }
                        }
                    });
                    mSubtitleDisplayer.startDisplaySub();
                }
            }
        });
        downloadSubtitleTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                hideSubtitle();
            }
        });
        downloadSubtitleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showSubtitle(String subtitle) {
        // The isAdded check guards callbacks that may arrive after the fragment has been removed.
        if (isAdded()) {
            mSubTitleTextView.setText(subtitle);
            mSubTitleTextView.setVisibility(View.VISIBLE);
        }
    }

    private void hideSubtitle() {
        if (isAdded()) {
            mSubTitleTextView.setText("");
            mSubTitleTextView.setVisibility(View.GONE);
        }
    }

    private void onAudioTrackChanged() {
        // A raw stream that needs no remux switches audio in place on renderer 1. Any other case
        // reopens the stream, saving the current position first so the new stream resumes at the
        // same point.
        if (mSelectedVideo.studio.equals("raw")
                && !mPlayControlHelper.selectedTrackNeedRemux()) {
            // 1 is the audio renderer
            mPlayer.setSelectedTrack(1,
                    mPlayControlHelper.getSelectedAudioTrackNumForExoPlayer());
        } else {
            mPlayControlHelper.reOpenStream(new PlayControlHelper.OpenStreamListener() {
                @Override
                public void onStreamOpened(StreamInfoVo streamInfoVo) {
                    mPlayControlHelper.setWatchPosition(getCurrentPosition());
                    mOpenStreamListener.onStreamOpened(streamInfoVo);
                }

                @Override
                public void onStreamOpenFailed() {
                    mOpenStreamListener.onStreamOpenFailed();
                }

                @Override
                public void onGiveUpInputPinCode() {
                    mOpenStreamListener.onGiveUpInputPinCode();
                }
            });
        }
    }

    /**
     * Clamps the target into the range from 0 to the duration. With a duration of 60000 ms, 65000
     * seeks to 60000 and -6000 seeks to 0.
     */
    private void setPosition(long position) {
        if (position > mPlayer.getDuration()) {
            mPlayer.seekTo(mPlayer.getDuration());
        } else if (position < 0) {
            mPlayer.seekTo(0);
        } else {
            mPlayer.seekTo(position);
        }
    }

    /**
     * Created only once. The session handles media buttons and transport controls, and the
     * activity's MediaController is bound to its token, so commands sent through that controller
     * reach MediaSessionCallback. It starts in STATE_NONE.
     */
    private void createMediaSession() {
        if (mSession == null) {
            mSession = new MediaSession(getActivity(), "LeanbackSampleApp");
            mSession.setCallback(new MediaSessionCallback());
            mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            getActivity().setMediaController(new MediaController(getActivity(),
                    mSession.getSessionToken()));
            setPlaybackState(PlaybackState.STATE_NONE);
        }
    }

    /**
     * The queue id is the item id parsed as a long, so a non-numeric id throws
     * NumberFormatException.
     */
    private MediaSession.QueueItem getQueueItem(VideoItem videoItem) {
        MediaDescription.Builder builder = new MediaDescription.Builder();

        MediaDescription mediaDescription = builder.setDescription(videoItem.getDate())
                .setMediaId(videoItem.getId())
                .setIconUri(Uri.parse(videoItem.getPosterUrl()))
                .setTitle(videoItem.getTitle())
                .build();
        return new MediaSession.QueueItem(mediaDescription, Long.valueOf(videoItem.getId()));
    }

    public VideoPlayer getPlayer() {
        return mPlayer;
    }

    /**
     * Without a player these getters return 0 for positions and -1 for duration; onFastForward
     * uses -1 to detect the missing player.
     */
    public long getBufferedPosition() {
        return mPlayer != null ? mPlayer.getBufferedPosition() : 0;
    }

    public long getCurrentPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return mPlayer != null ? mPlayer.getDuration() : -1;
    }

    /**
     * Maps transport commands from the controller and from media buttons onto the player and the
     * play queue.
     */
    private class MediaSessionCallback extends MediaSession.Callback {
        @Override
        public void onPlay() {
            playPause(true);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The media id carries a queue index, as sent by the skip methods, and is parsed back
            // into one here.
            final int index = Integer.valueOf(mediaId);
            final VideoItem item = mPlayQueueHelper.getVideoItem(index);
            if (item != null) {
                // The current video is paused and its position saved first. Only when the save
                // completes do the index, item and Video change, so the watch status is recorded
                // for the old video before the flags reset and the stream reopens for the new one.
                playPause(false);
                mPlayControlHelper.setWatchStatus(getCurrentPosition(),
                        new PlayControlHelper.SetWatchStatusListener() {
                    @Override
                    public void onWatchStatusSet() {
                        mPlayQueueHelper.setCurrentPlayIndex(index);
                        mPlayControlHelper.setVideoItem(item, mIsUsingExoPlayer);
                        mSelectedVideo = new Video.VideoBuilder()
                                .id(Long.valueOf(item.getId()))
                                .title(item.getDisplayTitle())
                                .description(item.getDescription())
                                .category(item.getType())
                                .cardImageUrl(item.getPosterUrl())
                                .bgImageUrl(item.getBackdropUrl())
                                .build();
                        mGlue.setVideo(mSelectedVideo);
                        mIsMetadataSet = false;
                        mPlayRawFailed = false;
                        mPlayControlHelper.resumePlayBackThenOpenStream(mOpenStreamListener);
                    }
                });
            }
        }

        @Override
        public void onPause() {
            playPause(false);
        }

        @Override
        public void onSkipToNext() {
            Bundle bundle = new Bundle();
            bundle.putBoolean(AUTO_PLAY, true);
            int nextPlayIndex = mPlayQueueHelper.getNextPlayIndex();
            // -1 means the queue has no next item, and the skip does nothing.
            if (nextPlayIndex != -1) {
                getActivity().getMediaController()
                        .getTransportControls()
                        .playFromMediaId(String.valueOf(nextPlayIndex), bundle);
            }
        }

        @Override
        public void onSkipToPrevious() {
            // STATE_SKIPPING_TO_PREVIOUS is published even when there turns out to be no previous
            // index.
            setPlaybackState(PlaybackState.STATE_SKIPPING_TO_PREVIOUS);
            Bundle bundle = new Bundle();
            bundle.putBoolean(AUTO_PLAY, true);
            int previousPlayIndex = mPlayQueueHelper.getPreviousPlayIndex();
            if (previousPlayIndex != -1) {
                getActivity().getMediaController()
                        .getTransportControls()
                        .playFromMediaId(String.valueOf(previousPlayIndex), bundle);
            }
        }

        @Override
        public void onFastForward() {
            // The state is saved, switched to fast forwarding around the 10-second seek, then
            // restored. From 55000 ms with a 60000 ms duration, the target 65000 is clamped to
            // 60000.
            if (getDuration() != -1L) {
                int state = getPlaybackState();
                setPlaybackState(PlaybackState.STATE_FAST_FORWARDING);
                setPosition(mPlayer.getCurrentPosition() + 10000L);
                setPlaybackState(state);
            }
        }

        @Override
        public void onRewind() {
            // Jumps back 10 seconds the same way; from 4000 ms the target -6000 is clamped to 0 by
            // setPosition.
            if (mPlayer == null) {
                return;
            }
            int state = getPlaybackState();
            setPlaybackState(PlaybackState.STATE_REWINDING);
            setPosition(mPlayer.getCurrentPosition() - 10000L);
            setPlaybackState(state);
        }

        @Override
        public void onSeekTo(long position) {
            setPosition(position);
        }
    }

    private void playPause(boolean doPlay) {
        // Without a player the session is reset to STATE_NONE. Playback starts only when asked to
        // play while the session is not already playing; every other call, a play request while
        // playing included, pauses and publishes STATE_PAUSED.
        if (mPlayer == null) {
            setPlaybackState(PlaybackState.STATE_NONE);
            return;
        }
        if (doPlay && getPlaybackState() != PlaybackState.STATE_PLAYING) {
            mPlayer.getPlayerControl().start();
            setPlaybackState(PlaybackState.STATE_PLAYING);
        } else {
            mPlayer.getPlayerControl().pause();
            setPlaybackState(PlaybackState.STATE_PAUSED);
        }
    }

    private void updatePlaybackRow() {
        // Marks row 0, the controls row, as changed so its presenter rebinds.
        mRowsAdapter.notifyArrayItemRangeChanged(0, 1);
    }

    private VideoPlayer.RendererBuilder getRendererBuilder() {
        String userAgent = Util.getUserAgent(getActivity(), "ExoVideoPlayer");
        // The "hls" and "hls_remux" formats get the HLS builder. Other URLs are classified by
        // inferContentType from the last path segment, and only TYPE_OTHER is accepted; any other
        // type throws IllegalStateException.
        if ("hls_remux".equals(mSelectedVideo.studio)
                || "hls".equals(mSelectedVideo.studio)) {
            return new HlsRendererBuilder(getActivity(), userAgent, mSelectedVideo.videoUrl);
        } else {
            Uri contentUri = Uri.parse(mSelectedVideo.videoUrl);
            int type = Util.inferContentType(contentUri.getLastPathSegment());
            switch (type) {
                case Util.TYPE_OTHER:
                    return new ExtractorRendererBuilder(getActivity(), userAgent, contentUri);
                default:
                    throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    private void preparePlayer(boolean playWhenReady) {
        // The resume position comes from the helper, and the audio track is 0 unless the stream is
        // raw, in which case the helper's choice is used.
        long position = mPlayControlHelper.getPlayPositionMilliSecs();

        int audioTrackIndex = 0;
        if ("raw".equals(mSelectedVideo.studio)) {
            audioTrackIndex = mPlayControlHelper.getSelectedAudioTrackNumForExoPlayer();
        }
        // An existing player is stopped and given a new renderer builder, keeping its listener and
        // surface. A new player gets a surface only if the texture already exists; otherwise
        // onSurfaceTextureAvailable attaches it later.
        if (mPlayer == null) {
            mPlayer = new VideoPlayer(getRendererBuilder());
            mPlayer.addListener(this);
            if (mSurfaceTexture != null) {
                mPlayer.setSurface(new Surface(mSurfaceTexture));
            }
        } else {
            mPlayer.stop();
            mPlayer.setRendererBuilder(getRendererBuilder());
        }
        // The seek and the audio track are applied before prepare so playback begins at the saved
        // point with the chosen audio.
        mPlayer.seekTo(position);
        // 1 is the audio renderer
        mPlayer.setSelectedTrack(1, audioTrackIndex);
        mPlayer.prepare();
        mPlayer.setPlayWhenReady(playWhenReady);
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            // Nulling the field makes the getters return their no-player defaults.
            mPlayer = null;
        }
    }

    private void stopDisplaySub() {
        mSubtitleDisplayer.stopDisplaySub();
        hideSubtitle();
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // Buffering, preparing and ready all hide the next-video prompt. READY publishes metadata
        // only once, and ENDED offers the next video only if READY was reached, then clears the
        // flag so a repeated ENDED does nothing more.
        switch (playbackState) {
            case ExoPlayer.STATE_ENDED:
                if (mIsMetadataSet) {
                    showPlayNextViewIfNeed();
                }
                mIsMetadataSet = false;
                break;
            case ExoPlayer.STATE_READY:
                if (!mIsMetadataSet) {
                    updateMetadata(mSelectedVideo);
                    mIsMetadataSet = true;
                }
                mNextVideoView.hide();
                break;
            case ExoPlayer.STATE_BUFFERING:
                mNextVideoView.hide();
                break;
            case ExoPlayer.STATE_PREPARING:
                mIsMetadataSet = false;
                mNextVideoView.hide();
                break;
        }
    }

    @Override
    public void onError(Exception e) {
        // Recovery is chosen from the message text. Container and decoder failures mark the raw
        // attempt as failed and reopen a remuxed stream. A connection failure shows a timeout
        // dialog, and anything else shows an unknown-error dialog; both dialogs finish the
        // activity on OK.
        Log.e(TAG, "An error occurred: " + e);
        if (e instanceof ExoPlaybackException) {
            String message = e.getMessage();
            if (message.contains("Lacing only supported in SimpleBlocks")) {
                mPlayRawFailed = true;
                mPlayControlHelper.reOpenRemuxStream(mOpenStreamListener);
                return;
            } else if (message.contains("None of the available extractors")
                    || message.contains("Decoder init failed")) {
                mPlayRawFailed = true;
                mPlayControlHelper.reOpenRemuxStream(mOpenStreamListener);
                return;
            } else if (message.contains("Unable to connect to")) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.error_timeout)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        }).show();
                return;
            }
        }

        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.error_unknown)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                }).show();
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
    }

    /**
     * Fits the texture into its parent at the video's aspect ratio by comparing cross products.
     * For a 1920x1080 parent and a 1920x800 video, 2073600 > 1536000, so width matches and height
     * = 1536000/1920 = 800; a 640x480 video gives 691200 < 921600, so height matches and width =
     * 691200/480 = 1440. A zero size fills the parent.
     */
    private void scaleTexture(int videoWidth, int videoHeight) {
        TextureView textureView = (TextureView) getActivity().findViewById(R.id.texture_view);

        ViewGroup.LayoutParams lp = textureView.getLayoutParams();
        View parent = (View) textureView.getParent();
        int containerWidth = parent.getWidth();
        int containerHeight = parent.getHeight();

        if (videoWidth != 0 && videoHeight != 0) {
            int widthScaled = containerHeight * videoWidth;
            int heightScaled = containerWidth * videoHeight;
            if (widthScaled > heightScaled) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = heightScaled / videoWidth;
            } else {
                lp.width = widthScaled / videoHeight;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        textureView.setLayoutParams(lp);
    }

    // SurfaceTextureListener methods
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Kept so that a player created later can attach to this texture in preparePlayer.
        mSurfaceTexture = surfaceTexture;
        if (mPlayer != null) {
            mPlayer.setSurface(new Surface(surfaceTexture));
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mPlayer != null) {
            // The player is detached before the texture goes away; returning true lets the view
            // release the SurfaceTexture itself.
            mPlayer.blockingClearSurface();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Turns session updates into UI refreshes: any state other than NONE updates the glue's
     * progress, and a metadata change updates the glue and rebinds row 0.
     */
    private class MediaControllerCallback extends MediaController.Callback {
        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            if (state.getState() != PlaybackState.STATE_NONE) {
                mGlue.updateProgress();
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            mGlue.onMetadataChanged();
            updatePlaybackRow();
        }
    }

    /**
     * Reads the state back from the activity's controller, so it reflects what setPlaybackState
     * last published. With no activity or no state yet, the result is STATE_NONE.
     */
    private int getPlaybackState() {
        PlaybackState playbackState = null;
        Activity activity = getActivity();
        if (activity != null) {
            playbackState = activity.getMediaController().getPlaybackState();
            if (playbackState != null) {
                return playbackState.getState();
            }
        }
        return PlaybackState.STATE_NONE;
    }

    private void setPlaybackState(int state) {
        // Stamps the current position, which is 0 without a player, at normal speed 1.0.
        long position = getCurrentPosition();
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder().setActions(
                getAvailableActions(state));
        stateBuilder.setState(state, position, 1.0f);
        mSession.setPlaybackState(stateBuilder.build());
    }

    private long getAvailableActions(int state) {
        // The same mask of six actions is returned for every state.
        long actions = PlaybackState.ACTION_PLAY
                | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackState.ACTION_PLAY_FROM_SEARCH
                | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS;

        return actions;
    }

    /**
     * Metadata is built from the video plus the player's duration, but it reaches the session only
     * in onResourceReady, once Glide has loaded the card image as a center-cropped bitmap at
     * overlay size. The target captures the builder so it can add the art then.
     */
    private void updateMetadata(Video video) {
        final MediaMetadata.Builder builder = new MediaMetadata.Builder();
        builder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, "" + video.id);
        builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE,
                video.title);
        builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE,
                video.studio);
        builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION,
                video.description);
        builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI,
                video.cardImageUrl);
        // And at minimum the title and artist for legacy support
        builder.putLong(MediaMetadata.METADATA_KEY_DURATION, getDuration());
        builder.putString(MediaMetadata.METADATA_KEY_TITLE, video.title);
        builder.putString(MediaMetadata.METADATA_KEY_ARTIST, video.studio);
        Resources res = getResources();
        int width = res.getDimensionPixelSize(R.dimen.playback_overlay_width);
        int height = res.getDimensionPixelSize(R.dimen.playback_overlay_height);
        Glide.with(App.getContext())
                .asBitmap()
                .load(Uri.parse(video.cardImageUrl))
                .apply(new RequestOptions()
                        .centerCrop())
                .into(new SimpleTarget<Bitmap>(width, height) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<?
                            super Bitmap> transition) {
                        builder.putBitmap(MediaMetadata.METADATA_KEY_ART, resource);
                        mSession.setMetadata(builder.build());
                    }
                });
    }

    /**
     * Clicking a Video card opens a new playback activity with a shared-element transition named
     * "hero" on the card image. The item view is cast to ImageCardView, so any Video item must be
     * shown as one.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof Video) {
                Video video = (Video) item;
                Intent intent = new Intent(getActivity(), PlaybackOverlayActivity.class);
                intent.putExtra("Video", video);

                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getActivity(),
                        ((ImageCardView) itemViewHolder.view).getMainImageView(),
                        "hero")
                        .toBundle();
                getActivity().startActivity(intent, bundle);
            }
        }
    }

    /**
     * Clears the raw-failure flag, refreshes the controls and prepares with play-when-ready.
     * STATE_PAUSED is published next so that playPause(true) sees a non-playing state and calls
     * start. Subtitles restart last, once the player exists.
     */
    private void playVideo(Video video, Bundle extras) {
        mPlayRawFailed = false;
        mSelectedVideo = video;
        mGlue.updateControlsRow();
        preparePlayer(true);
        setPlaybackState(PlaybackState.STATE_PAUSED);
        playPause(extras.getBoolean(AUTO_PLAY));
        displaySub();
    }

    /**
     * Receives the result of every stream open; the reopen paths either reuse it directly or wrap
     * it.
     */
    private class OpenStreamListener implements
            PlayControlHelper.OpenStreamListener {

        @Override
        public void onStreamOpened(StreamInfoVo streamInfoVo) {
            // Local playback is assumed first. If the helper picks a third-party player for this
            // format or after a raw failure, it only fetches subtitles for that player and nothing
            // plays here; otherwise the URL and format are written into the selected video, whose
            // studio field getRendererBuilder and onAudioTrackChanged read.
            mIsUsingExoPlayer = true;
            String format = streamInfoVo.getFormat();
            String streamUrl = WebApiConnectionManager.getInstance()
                    .getStreamUrl(streamInfoVo.getStreamId(), format);
            if (mPlayControlHelper.needOpenThirdPartyPlayer(format, mPlayRawFailed)) {
                mIsUsingExoPlayer = false;

                mPlayControlHelper.getThirdPartySubtitles(PlaybackOverlayFragment.this);
            } else {
                mSelectedVideo.videoUrl = streamUrl;
                mSelectedVideo.studio = format;

                Pair<Integer, Integer> xy = getXY(
                        mPlayControlHelper.getSelectedFile());
                scaleTexture(xy.first, xy.second);
                playVideo(mSelectedVideo, mAutoPlayExtras);
            }
        }

        @Override
        public void onStreamOpenFailed() {
            getActivity().finish();
        }

        @Override
        public void onGiveUpInputPinCode() {
            getActivity().finish();
        }

        /**
         * Display dimensions are preferred, with resolution used when either display value is 0 or
         * not a number. If both fail the pair stays at (0, 0), which scaleTexture treats as
         * filling the parent.
         */
        private Pair<Integer, Integer> getXY(VideoItem.File selectedFile) {
            int x = 0;
            int y = 0;
            try {
                x = Integer.parseInt(selectedFile.getDisplayX());
                y = Integer.parseInt(selectedFile.getDisplayY());
            } catch (NumberFormatException e) {
                // do nothing
            }

            if (x == 0 || y == 0) {
                try {
                    x = Integer.parseInt(selectedFile.getResolutionX());
                    y = Integer.parseInt(selectedFile.getResolutionY());
                } catch (NumberFormatException e) {
                    // do nothing
                }
            }
            return new Pair<>(x, y);
        }
    }

    /**
     * Closes the screen when there is no queue or the current item is the last one. With 5 videos
     * and current index 4, the next index 5 is >= 5, so the activity finishes; otherwise the
     * prompt shows the next item.
     */
    private void showPlayNextViewIfNeed() {
        if (mPlayQueueHelper.getVideos() == null) {
            getActivity().finish();
            return;
        }

        int nextPlayIndex = mPlayQueueHelper.getCurrentPlayIndex() + 1;
        if (nextPlayIndex >= mPlayQueueHelper.getVideos().size()) {
            getActivity().finish();
            return;
        }

        VideoItem nextVideo = mPlayQueueHelper.getVideoItem(nextPlayIndex);
        mNextVideoView.show(nextVideo);
    }

    /**
     * Lets PlaybackControlHelper hand the next action to this fragment: needHandlePlayNext says
     * whether the fragment should handle it, and onPlayNextVideo carries it out.
     */
    public interface NextVideoController {
        void onPlayNextVideo();

        boolean needHandlePlayNext();
    }
}
