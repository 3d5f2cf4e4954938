/*
 * Controls playback on the selected cast device through a bound ChromeCastPlayService. onCreate
 * reads the video's metadata from the launch intent and binds the service. Once connected, it
 * refreshes the controls, registers a callback and starts playback if a video URI was supplied.
 * Service callbacks then drive UI refreshes, dismiss the loading dialog and finish the activity on
 * disconnect. The play, stop and seek controls become service calls chosen by the current play
 * status, and onDestroy removes the callback before unbinding.
 */
package com.zalvono.dsvideo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.CastDevice;

public class ChromeCastControllActivity extends AppCompatActivity {

    private ImageButton mVolume;
    private ImageButton mStop;
    private ImageButton mPlay;
    private SeekBar mSeekBar;
    private TextView mDuration, mPlayingTime;
    /**
     * Refreshed from the service in updateUI; while false, the touch listener consumes touches so
     * the seek bar can't be dragged.
     */
    private boolean mSeekable = true;
    private ImageView mPoster;
    private Drawable mPlayDrawable, mPauseDrawable;
    private CastDevice mSelectedDevice;
    private TextView mTitleTextView;
    /**
     * Start position passed to the service's play; reset to 0 after a stop, so the next play
     * starts from the beginning.
     */
    private int mResumePosition = 0;
    /**
     * True while the user drags the seek bar, so updateUI doesn't move the thumb under their
     * finger.
     */
    private boolean mIsSeekbarTouched = false;
    private String mCloseUri;
    /**
     * Set by the first call to showError, so later errors show no further dialog.
     */
    private boolean mIsErrorHandled = false;
    private String mVideoTitle, mFileFormat, mVideoUri, mPosterUri,
            mSubtitleUri, mWatchStatusUri, mVideoId, mVideoType, mDate;
    private int mVDuration;
    /**
     * Shown while playback is starting; dismissed on play start, play stop or device disconnect.
     */
    private ProgressDialog mDialog;

    /**
     * Maps the error codes to localized messages.
     */
    public static class Error {
        /**
         * there is not any resource for you to access
         */
        public static final int NO_PERMISSION = 105;

        /**
         * the format is not supported on cast device
         */
        public static final int UNSUPPORT_FORMAT = 450;

        /**
         * Unknown codes fall back to the error_unknow string; for UNSUPPORT_FORMAT the "{0}" in
         * the message is replaced by data, so data "webm" names that format in the text.
         */
        public static String getErrorString(int err, String data) {
            Context ctx = App.getContext();
            String errorMsg = ctx.getString(R.string.error_unknow);

            switch (err) {
                case NO_PERMISSION:
                    errorMsg = ctx.getString(R.string.error_noprivilege);
                    break;
                case UNSUPPORT_FORMAT:
                    errorMsg = (ctx.getString(R.string.unsupported_format)).replace("{0}", data);
                    break;
            }

            return errorMsg;
        }
    }


    /**
     * The dialog's button finishes the activity, and no dialog is built once the activity is
     * already finishing.
     */
    private void showError(int err, String data) {
        // Show the error dialog only once
        synchronized (this) {
            if (mIsErrorHandled) {
                return;
            } else {
                mIsErrorHandled = true;
            }
        }
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(Error.getErrorString(err, data))
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }

    private void showError(int err) {
        // The empty string fills any "{0}" placeholder.
        showError(err, "");
    }


    private static final String TAG = ChromeCastControllActivity.class.getSimpleName();
    private ChromeCastPlayService mService;
    private ChromeCastPlayService.CallBacks mCallBacks = new ServcieCallBack();
    private boolean mIsBound;
    private ServiceConnection mConnection = new CastServiceConnection();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.player_page);

        mSeekBar = (SeekBar) findViewById(R.id.PlayerPage_SeekBar);
        mPlay = (ImageButton) findViewById(R.id.PlayerPage_ButtonPlay);
        mStop = (ImageButton) findViewById(R.id.PlayerPage_ButtonStop);
        mVolume = (ImageButton) findViewById(R.id.PlayerPage_ButtonVolume);
        mTitleTextView = (TextView) findViewById(R.id.PlayerPage_TitleBar);
        mDuration = (TextView) findViewById(R.id.PlayerPage_Duration);
        mPlayingTime = (TextView) findViewById(R.id.PlayerPage_PlayingTime);
        mPoster = (ImageView) findViewById(R.id.PlayerPage_ThumbImageView);

        mPlayDrawable = getResources().getDrawable(R.drawable.player_btn_play);
        mPauseDrawable = getResources().getDrawable(R.drawable.player_btn_pause);

        // Each new activity instance starts able to show one error.
        mIsErrorHandled = false;

        mDialog = new ProgressDialog(this);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setIndeterminate(true);
        mDialog.setMessage(getString(R.string.loading));
        // Cancelling the loading dialog also leaves the screen, through onBackPressed.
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
        mSeekBar.setOnTouchListener(new SeekBarTouchListener());
        mSeekBar.setOnSeekBarChangeListener(new SeekBarSeekListener());

        // With no selected cast device there is nothing to control, so the activity finishes
        // without binding; onDestroy checks the same field to decide whether to unbind.
        mSelectedDevice = DeviceManager.getInstance(this).getSelectedCastDevice();

        if (mSelectedDevice == null) {
            finish();
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                // Missing extras give 0 for the numbers and null for the strings; a null video_uri
                // means no new playback is started on connect.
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
                // Before the service connects, initUI has only the intent's title and poster to
                // show.
                initUI();
            }
            Intent service = new Intent(this, ChromeCastPlayService.class);
            // BIND_AUTO_CREATE creates the service if it isn't running.
            bindService(service, mConnection, Context.BIND_AUTO_CREATE);
        }


    }

    private class CastServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder is cast to the service's PlayBackBinder to reach the service instance
            // directly.
            final ChromeCastPlayService.PlayBackBinder b = (ChromeCastPlayService.PlayBackBinder) binder;
            mService = b.getService();
            mIsBound = true;
            // The controls are refreshed from the service's current state before the callback is
            // registered and before any new playback starts.
            updateUI();
            mService.addCallBack(mCallBacks);
            if (mVideoUri != null) {
                play();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // mService keeps its last value; only the bound flag changes.
            mIsBound = false;
        }
    }


    private class ServcieCallBack implements ChromeCastPlayService.CallBacks {

        @Override
        public void onUIUpdate() {
            updateUI();
        }

        @Override
        public void onDeviceDisconnect() {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // Without a device there is nothing left to control.
            finish();
        }

        @Override
        public void onPlayStart() {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        @Override
        public void onPlayStoped() {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            //reset
            mResumePosition = 0;
        }

        @Override
        public void onVideoUriChange() {
            // The service reports a different video, so the poster and title are read from it and
            // the header is rebuilt.
            mPosterUri = mService.getPosterUri();
            mVideoTitle = mService.getVideoTitle();
            initUI();

        }

    }


    /**
     * The poster URL serves as both cache key and download URL, and the download runs off the UI
     * thread; a null or recycled result clears the image.
     */
    private void downloadPoster() {
        if (mPosterUri != null) {
            (new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... param) {
                    return BitmapDownloader.downloadBitmap(mPosterUri, mPosterUri);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    if (result == null || result.isRecycled()) {
                        mPoster.setImageBitmap(null);
                    } else {
                        mPoster.setImageBitmap(result);
                    }
                }

            }).execute();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Until the service is bound, keys get default handling.
        if (mService == null) {
            return super.onKeyDown(keyCode, event);
        }
        // Both volume keys open the volume dialog and return true, so the system doesn't handle
        // them.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                mService.setVolume(mService.getVolume());
                showVolumeDialog();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mService.setVolume(mService.getVolume());
                showVolumeDialog();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Only a bound activity holds a callback to release. The callback is
        // removed before unbinding.
        if (mIsBound) {
            mService.removeCallBack(mCallBacks);
            mIsBound = false;
        }
        // Matches the condition under which onCreate called bindService.
        if (mSelectedDevice != null) {
            unbindService(mConnection);
        }
        super.onDestroy();
    }


    private void showVolumeDialog() {
        // The dialog starts from the service's current volume.
        Dialog dialog = new VolumeDialog(this, mService.getVolume());
        dialog.show();
    }

    private class VolumeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            showVolumeDialog();
        }
    }


    /**
     * Called from onCreate and whenever the service reports a new video URI.
     */
    public void initUI() {
        downloadPoster();
        // The action bar shows the cast device's friendly name.
        if (getSupportActionBar() != null && mSelectedDevice != null) {
            getSupportActionBar().setTitle(mSelectedDevice.getFriendlyName());
        }
        mTitleTextView.setText(mVideoTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Before leaving, stores a reload flag and the service's current video id in Common's
        // static fields.
        if (mService != null) {
            Common.gIsNeedReloadRatio = true;
            Common.gVideoIdForRatioReload = mService.getVideoId();
        }
        super.onBackPressed();
    }

    private class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The single button toggles by status: STOP plays, PLAYING pauses, PAUSE resumes.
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

    private class StopClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Stop acts only while playing or paused; in STOP it does nothing.
            switch (mService.getPlayStatus()) {
                case PLAYING:
                case PAUSE:
                    stop();
                    break;
            }
        }
    }


    private class SeekBarSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The flag is cleared before updateUI so the refresh can move the thumb again;
            // progress uses the same units as the service's duration, which sets the bar's max.
            mIsSeekbarTouched = false;
            int position = seekBar.getProgress();
            mService.seek(position);
            updateUI();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsSeekbarTouched = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The time label follows the thumb during a drag, showing the target time before the
            // seek is sent.
            mPlayingTime.setText(Common.getHMSFormatTime(progress));
        }

    }

    private class SeekBarTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning true consumes the touch, which blocks dragging on a non-seekable stream.
            return !mSeekable;
        }

    }

    private void play() {
        // Without a URI the service plays with no arguments; with one, the loading dialog stays up
        // until a play-start, play-stop or disconnect callback.
        if (mVideoUri == null) {
            mService.play();
        } else {
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
            mService.play(mVideoUri, mCloseUri, mPosterUri,
                    mSubtitleUri, mWatchStatusUri, mFileFormat,
                    mVideoTitle, mResumePosition, mVideoType, mVideoId, mDate, mVDuration);
        }
    }

    private void pause() {
        mService.pause();
    }

    private void resume() {
        mService.resume();
    }

    private void stop() {
        mService.stop();
        //reset
        mResumePosition = 0;
    }

    /**
     * In STOP only the progress is set, leaving max and the duration label as they were; in
     * PLAYING and PAUSE the max comes from the duration and progress is skipped while the user
     * drags.
     */
    private void updateUI() {
        VideoMessageChannel.PlayStatus ps = mService.getPlayStatus();
        int p = mService.getPlayPosition();
        int max = mService.getDuration();
        String time = Common.getHMSFormatTime(max);
        mSeekable = mService.getSeekable();

        switch (ps) {
            case STOP:
                mPlay.setImageDrawable(mPlayDrawable);
                mStop.setEnabled(false);
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(p);
                break;
            case PLAYING:
                mPlay.setImageDrawable(mPauseDrawable);
                mStop.setEnabled(true);
                mSeekBar.setEnabled(true);
                mSeekBar.setMax(max);
                if (!mIsSeekbarTouched) {
                    mSeekBar.setProgress(p);
                }
                mDuration.setText(time);
                break;
            case PAUSE:
                mPlay.setImageDrawable(mPlayDrawable);
                mStop.setEnabled(true);
                mSeekBar.setEnabled(true);
                mSeekBar.setMax(max);
                if (!mIsSeekbarTouched) {
                    mSeekBar.setProgress(p);
                }
                mDuration.setText(time);
                break;
        }
    }

    /**
     * Format name strings.
     */
    public static final String FORMAT_MP4 = "mp4";
    public static final String FORMAT_HLS = "hls";
    public static final String FORMAT_DASH = "mpeg-dash";
    public static final String FORMAT_WEBM = "webm";
}
