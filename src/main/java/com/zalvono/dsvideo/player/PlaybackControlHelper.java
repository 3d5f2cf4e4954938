/*
 * Builds and drives the leanback controls row of the TV player. createControlsRowAndPresenter must
 * run first, because it makes the row, the adapters and the actions that updateControlsRow and
 * updateProgress then fill. Clicks and the center key go to the activity's MediaController
 * transport controls, or, for next, to the fragment's NextVideoController when one is set and asks
 * for the press. Position, duration and buffer are read from the fragment. updateProgress cancels
 * its pending run before it posts again, so repeated calls do not stack timers.
 */
package com.zalvono.dsvideo.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;

import com.zalvono.dsvideo.PlayQueueHelper;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.model.Video;
import com.zalvono.dsvideo.ui.AudioSubtitleChooseActivity;
import com.zalvono.dsvideo.ui.PlaybackOverlayFragment;

/**
 * The player's controls row: previous and next (as the play queue has them), rewind,
 * play/pause, fast-forward, and the audio and subtitle choice; the video's title, its art and the
 * progress. The buttons act through the player's media session, whose state changes reach
 * updateProgress; while it plays, the progress moves on each second.
 */
public class PlaybackControlHelper implements OnActionClickedListener, View.OnKeyListener {

    /**
     * Milliseconds between progress refreshes while the session reports playing.
     */
    private static final int PROGRESS_PERIOD = 1000;
    /**
     * Id of the audio/subtitle action; onActionClicked matches it by this id, not by identity.
     */
    private static final int ACTION_AUDIO_SUBTITLE = 1;

    /**
     * Keys in the sparse primary adapter: buttons appear in key order, and a cleared key leaves no
     * gap.
     */
    private static final int SKIP_PREVIOUS = 0;
    private static final int REWIND = 1;
    private static final int PLAY_PAUSE = 2;
    private static final int FAST_FORWARD = 3;
    private static final int SKIP_NEXT = 4;

    private final Activity mContext;
    private final PlaybackOverlayFragment mFragment;
    private final PlayQueueHelper mPlayQueueHelper;
    private final MediaController mMediaController;
    /**
     * Handler() binds to the looper of the thread that builds this helper, so the progress updates
     * run there.
     */
    private final Handler mHandler = new Handler();
    /**
     * A single fixed Runnable, so removeCallbacks can find and cancel the pending update.
     */
    private final Runnable mProgressUpdater = this::updateProgress;
    private Video mVideo;
    private PlaybackControlsRow mControlsRow;
    private SparseArrayObjectAdapter mPrimaryActionsAdapter;
    private PlaybackControlsRow.PlayPauseAction mPlayPauseAction;
    private PlaybackControlsRow.SkipPreviousAction mSkipPreviousAction;
    private PlaybackControlsRow.RewindAction mRewindAction;
    private PlaybackControlsRow.FastForwardAction mFastForwardAction;
    private PlaybackControlsRow.SkipNextAction mSkipNextAction;
    private PlaybackOverlayFragment.NextVideoController mNextVideoController;

    public PlaybackControlHelper(Activity context, PlaybackOverlayFragment fragment, Video video,
                                 PlayQueueHelper playQueueHelper) {
        mContext = context;
        mFragment = fragment;
        mVideo = video;
        mPlayQueueHelper = playQueueHelper;
        // Read once into a final field, so the activity's media controller must already be set
        // when this helper is built.
        mMediaController = context.getMediaController();
        // From here on, keys sent to the fragment pass through onKey first.
        fragment.setOnKeyInterceptListener(this);
    }

    public PlaybackControlsRowPresenter createControlsRowAndPresenter() {
        // The row's item is the first video; DescriptionPresenter reads the mVideo field instead,
        // so a later setVideo still reaches the description.
        mControlsRow = new PlaybackControlsRow(mVideo);
        ControlButtonPresenterSelector buttons = new ControlButtonPresenterSelector();
        mPrimaryActionsAdapter = new SparseArrayObjectAdapter(buttons);
        ArrayObjectAdapter secondaryActions = new ArrayObjectAdapter(buttons);
        mControlsRow.setPrimaryActionsAdapter(mPrimaryActionsAdapter);
        mControlsRow.setSecondaryActionsAdapter(secondaryActions);

        mPlayPauseAction = new PlaybackControlsRow.PlayPauseAction(mContext);
        mSkipPreviousAction = new PlaybackControlsRow.SkipPreviousAction(mContext);
        mRewindAction = new PlaybackControlsRow.RewindAction(mContext);
        mFastForwardAction = new PlaybackControlsRow.FastForwardAction(mContext);
        mSkipNextAction = new PlaybackControlsRow.SkipNextAction(mContext);
        // The audio/subtitle button is the only secondary action, and it has no second label.
        secondaryActions.add(new Action(ACTION_AUDIO_SUBTITLE, mContext.getString(R.string.playback_profile), null,
                mContext.getDrawable(R.drawable.icon_default_subtitle_setting)));
        // Fills the primary keys and the first progress now that the adapter and every action
        // exist.
        updateControlsRow();

        PlaybackControlsRowPresenter presenter = new PlaybackControlsRowPresenter(new DescriptionPresenter());
        // Clicks on both primary and secondary actions arrive at onActionClicked.
        presenter.setOnActionClickedListener(this);
        return presenter;
    }

    public PlaybackControlsRow getControlsRow() {
        return mControlsRow;
    }

    public void setNextVideoControl(PlaybackOverlayFragment.NextVideoController nextVideoController) {
        mNextVideoController = nextVideoController;
    }

    public void setVideo(Video video) {
        // Replacing the video can change whether the queue has a previous or next one, so the
        // buttons are rebuilt; the row's art changes only through onMetadataChanged.
        mVideo = video;
        updateControlsRow();
    }

    /** The action the user has moved to in the controls: the row's presenter acts on it itself. */
    public void setSelectedAction(Action action) {
    }

    /** Previous and next show only where the play queue has a video before and after this one. */
    public void updateControlsRow() {
        // Needs createControlsRowAndPresenter to have run, because the adapter and actions are
        // made there.
        if (mPlayQueueHelper.hasPreviousVideo()) {
            mPrimaryActionsAdapter.set(SKIP_PREVIOUS, mSkipPreviousAction);
        } else {
            mPrimaryActionsAdapter.clear(SKIP_PREVIOUS);
        }
        mPrimaryActionsAdapter.set(REWIND, mRewindAction);
        mPrimaryActionsAdapter.set(PLAY_PAUSE, mPlayPauseAction);
        mPrimaryActionsAdapter.set(FAST_FORWARD, mFastForwardAction);
        if (mPlayQueueHelper.hasNextVideo()) {
            mPrimaryActionsAdapter.set(SKIP_NEXT, mSkipNextAction);
        } else {
            mPrimaryActionsAdapter.clear(SKIP_NEXT);
        }
        updateProgress();
    }

    public void updateProgress() {
        // Cancels any pending refresh first, so a call from a click or a state change leaves at
        // most one timer behind.
        mHandler.removeCallbacks(mProgressUpdater);
        // Before the row exists there is nothing to show, and no timer is posted.
        if (mControlsRow == null) {
            return;
        }
        // A negative duration is clamped, e.g. -1 shows as 0.
        mControlsRow.setDuration(Math.max(mFragment.getDuration(), 0));
        mControlsRow.setCurrentPosition(mFragment.getCurrentPosition());
        mControlsRow.setBufferedPosition(mFragment.getBufferedPosition());
        // The icon shows what a press would do: pause while playing, play otherwise.
        int index = isPlaying() ? PlaybackControlsRow.PlayPauseAction.INDEX_PAUSE
                : PlaybackControlsRow.PlayPauseAction.INDEX_PLAY;
        // The adapter is notified only on a real change, so the refresh each second does not
        // redraw the button. indexOf gives its position among the filled keys: with previous
        // hidden, play/pause sits at position 1, not at key 2.
        if (mPlayPauseAction.getIndex() != index) {
            mPlayPauseAction.setIndex(index);
            mPrimaryActionsAdapter.notifyArrayItemRangeChanged(mPrimaryActionsAdapter.indexOf(mPlayPauseAction), 1);
        }
        // Re-armed only while playing; once paused, refreshing stops until a click, a state change
        // or updateControlsRow calls this again.
        if (isPlaying()) {
            mHandler.postDelayed(mProgressUpdater, PROGRESS_PERIOD);
        }
    }

    /** The session's metadata is set: its art shows in the row. */
    public void onMetadataChanged() {
        // The session may have no metadata yet; then, or when it has no art, the row keeps its
        // current image.
        MediaMetadata metadata = mMediaController.getMetadata();
        Bitmap art = metadata == null ? null : metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
        if (art != null) {
            // The row must exist already, so this must follow createControlsRowAndPresenter.
            mControlsRow.setImageBitmap(mContext, art);
        }
    }

    public void onPlayPauseClick() {
        // Decided by the session's state as read now, not by the icon the button shows.
        if (isPlaying()) {
            mMediaController.getTransportControls().pause();
        } else {
            mMediaController.getTransportControls().play();
        }
    }

    @Override
    public void onActionClicked(Action action) {
        // Primary actions are compared by identity, since each is one object made in
        // createControlsRowAndPresenter; the audio/subtitle action is matched by its id.
        MediaController.TransportControls controls = mMediaController.getTransportControls();
        if (action == mPlayPauseAction) {
            onPlayPauseClick();
        } else if (action == mRewindAction) {
            controls.rewind();
        } else if (action == mFastForwardAction) {
            controls.fastForward();
        } else if (action == mSkipPreviousAction) {
            controls.skipToPrevious();
        } else if (action == mSkipNextAction) {
            // Next goes through playNext so that a showing next-video card takes the press;
            // previous has no such case.
            playNext();
        } else if (action.getId() == ACTION_AUDIO_SUBTITLE) {
            mContext.startActivity(new Intent(mContext, AudioSubtitleChooseActivity.class));
        }
        // Refreshes after every click, the audio/subtitle one included.
        updateProgress();
    }

    /** While the next video's card shows over hidden controls, a press of the center key plays it. */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only center and enter are taken, and only while the controller asks for them; every
        // other key returns false and goes on to the fragment.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && mNextVideoController != null && mNextVideoController.needHandlePlayNext()) {
            // Every event of the key is consumed, but only the down event plays the next video, so
            // one press acts once.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                mNextVideoController.onPlayNextVideo();
            }
            return true;
        }
        return false;
    }

    private void playNext() {
        // The card's controller wins while it wants the press; otherwise the session skips to its
        // next item.
        if (mNextVideoController != null && mNextVideoController.needHandlePlayNext()) {
            mNextVideoController.onPlayNextVideo();
        } else {
            mMediaController.getTransportControls().skipToNext();
        }
    }

    private boolean isPlaying() {
        PlaybackState state = mMediaController.getPlaybackState();
        // No state yet, or any state other than playing (buffering included), counts as not
        // playing.
        return state != null && state.getState() == PlaybackState.STATE_PLAYING;
    }

    /** The title and the description of the video playing. */
    private class DescriptionPresenter extends AbstractDetailsDescriptionPresenter {
        @Override
        protected void onBindDescription(ViewHolder viewHolder, Object item) {
            // Reads the field, not the bound item, so after setVideo the next bind shows the new
            // title and description.
            viewHolder.getTitle().setText(mVideo.title);
            viewHolder.getSubtitle().setText(mVideo.description);
        }
    }
}
