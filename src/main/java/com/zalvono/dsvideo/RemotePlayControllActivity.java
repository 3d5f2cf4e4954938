/*
 * Runs a remote-control screen for a video playing on another device, through a bound
 * RemotePlayService. onCreate reads the video and device details from the launching intent, wires
 * the buttons and seek bar, and binds the service with the same extras. Once connected, the
 * activity registers mCallBacks; if the service reports STOP, it sends a stop and then starts
 * playback at the chosen transcode quality. The service then pushes updates that are moved onto
 * the UI thread and redrawn by updateUI. Failures from play, pause, stop and seek go through
 * showError, which shows one dialog and then finishes the activity.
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import androidx.appcompat.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvono.dsvideo.net.video.ImageDownloader;
import com.zalvono.dsvideo.vos.controller.DeviceVolumeVo;
import com.zalvono.dsvideo.vos.controller.PlaybackStatusVo;

import java.util.Locale;

public class RemotePlayControllActivity extends ActionBarActivity {

	public static final int SKIP_MILLSECONDS = 2000;
	public static final int PLAYING = 1;
	public static final int PAUSE = 2;
	public static final int STOP = 3;

	/**
	 * Reported by mService.getPlayState(); it picks the play button icon and which action a button
	 * click sends.
	 */
	public enum PlayState {
		STOP, PLAYING, PAUSE
	}

	/**
	 * The order of the constants matters, because selectTranscodeQuality maps a list index to
	 * values()[which] and passes ordinal() as the checked item, so it must match
	 * R.array.airplay_transcode_quality_entries.
	 */
	public enum TranscodeQuality {
		AUTO, HIGH, MEDIUM, LOW;

		/**
		 * AUTO falls to the default branch and yields null, which startPlay passes unchanged to
		 * mService.play.
		 */
		public String getQualityString() {
			String quality = null;
			switch (this) {
			case HIGH:
				quality = "hd_high";
				break;

			case MEDIUM:
				quality = "hd_medium";
				break;

			case LOW:
				quality = "hd_low";
				break;

			default:
				break;
			}
			return quality;
		}
	}

	private String mDeviceTitle;
	private String mVideoId;
	private String mVideoTitle;
	private String mVideoType;
	private String mFilename;
	private String mDurationString;
	/**
	 * A value of 0 means the extra was absent, and appendTitleSE then adds no S or E part.
	 */
	private int mSeason = 0;
	private int mEpisode = 0;

	/**
	 * Stays null until onServiceConnected sets it.
	 */
	private RemotePlayService mService;
	private ProgressDialog mDialog;
	private RemotePlayServiceConnection mConnection;

	private TextView mTitleTextView;
	private TextView mDuration;
	private TextView mPlayingTime;
	private SeekBar mSeekBar;
	private ImageView mPoster;

	private ImageButton mPlay;
	private ImageButton mStop;
	private ImageButton mVolumeButton;

	private Drawable mPlayDrawable;
	private Drawable mPauseDrawable;

	private PowerManager.WakeLock mWakeLock;

	/**
	 * Holds the result of bindService so onDestroy unbinds only once, and only if the binding
	 * succeeded.
	 */
	private boolean mIsBound;
	/**
	 * True while the user drags the seek bar, so updateUI leaves the progress and time label alone
	 * and service updates don't pull the thumb away.
	 */
	private boolean mIsSeekbarTouched = false;
	/**
	 * A one-way latch: only the first error shows a dialog, and its OK button finishes the
	 * activity.
	 */
	private boolean mIsErrorHandled = false;

	/**
	 * When false, the seek bar's touch listener consumes every touch, so the bar can't be dragged.
	 */
	private boolean mSeekable;
	private boolean mVolumeAdjustable;
	private boolean mCanChangeQuality;

	/**
	 * mTranscodeQuality is the quality in use; mTempQuality holds the choice made in the dialog
	 * until OK commits it.
	 */
	private TranscodeQuality mTranscodeQuality = TranscodeQuality.AUTO;
	private TranscodeQuality mTempQuality = TranscodeQuality.AUTO;

	public RemotePlayControllActivity() {
		mConnection = new RemotePlayServiceConnection();
		mIsBound = false;
	}

	// Error Handling
	public static class Error {

		/**
		 * Error codes delivered to onActionFail; any other code maps to the generic unknown-error
		 * string.
		 */
		public static final int NO_PERMISSION = 105;
		public static final int UNSUPPORT_FORMAT = 450;

		/**
		 * For UNSUPPORT_FORMAT with filename "a.mkv", the "{0}" placeholder in the string resource
		 * becomes "a.mkv".
		 */
		public static String getErrorString(int error, String filename) {

			Context context = App.getContext();
			String result = context.getString(R.string.error_unknow);

			switch (error) {
			case NO_PERMISSION:
				result = context.getString(R.string.error_noprivilege);
				break;

			case UNSUPPORT_FORMAT:
				result = context.getString(R.string.unsupported_format)
						.replace("{0}", filename);
				break;
			}

			return result;
		}
	}

	private void showError(int error, String filename) {
		// Add synchronization to ensure that only one error dialog will show
		synchronized (this) {
			if (mIsErrorHandled)
				return;
			else
				mIsErrorHandled = true;
		}

		// Only show the dialog while the activity is not finishing
		if (!isFinishing()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.error)
					.setMessage(Error.getErrorString(error, filename))
					.setNeutralButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Dismissing the error ends the whole remote session.
									finish();
								}
							}).show();
		}
	}

	private void showError(int error) {
		// With an empty filename, a format error's "{0}" is replaced by nothing.
		showError(error, "");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.player_page);

		mSeekBar = (SeekBar) findViewById(R.id.PlayerPage_SeekBar);
		mPlay = (ImageButton) findViewById(R.id.PlayerPage_ButtonPlay);
		mStop = (ImageButton) findViewById(R.id.PlayerPage_ButtonStop);
		mVolumeButton = (ImageButton) findViewById(R.id.PlayerPage_ButtonVolume);
		mTitleTextView = (TextView) findViewById(R.id.PlayerPage_TitleBar);
		mDuration = (TextView) findViewById(R.id.PlayerPage_Duration);
		mPlayingTime = (TextView) findViewById(R.id.PlayerPage_PlayingTime);
		mPoster = (ImageView) findViewById(R.id.PlayerPage_ThumbImageView);

		mPlayDrawable = getResources().getDrawable(R.drawable.player_btn_play);
		mPauseDrawable = getResources()
				.getDrawable(R.drawable.player_btn_pause);

		mIsErrorHandled = false;

		// Shown while playback starts; the back key can cancel it, but touches outside it can't.
		mDialog = new ProgressDialog(this);
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setIndeterminate(true);
		mDialog.setMessage(getString(R.string.loading));

		mPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// PLAYING and PAUSE both send mService.pause, so the same call is used to leave
				// either state; only STOP starts a new play with the spinner.
				switch (mService.getPlayState()) {
				case STOP:
					startPlay();
					break;

				case PLAYING:
					mService.pause(new RemotePlayService.ActionListener() {

						@Override
						public void onActionSucceed(Object object) {
						}

						@Override
						public void onActionFail(int error) {
							showError(error);
						}
					});
					break;
				case PAUSE:
					mService.pause(new RemotePlayService.ActionListener() {
						@Override
						public void onActionSucceed(Object object) {
						}

						@Override
						public void onActionFail(int error) {
							showError(error);
						}

					});
					break;
				}
			}
		});

		mStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In STOP a click does nothing.
				switch (mService.getPlayState()) {
				case PLAYING:
				case PAUSE:
					mService.stop(new RemotePlayService.ActionListener() {

						@Override
						public void onActionSucceed(Object object) {

						}

						@Override
						public void onActionFail(int error) {
							showError(error);
						}
					});
					break;
				}
			}
		});

		mVolumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showVolumeDialog();
			}
		});

		mSeekBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch before the SeekBar sees it, which blocks
				// dragging without disabling the bar.
				return !mSeekable;
			}
		});

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// Progress uses the same unit as the max set in initUI and the floored position
				// set in updateUI.
				int position = seekBar.getProgress();

				mService.seek(position, new RemotePlayService.ActionListener() {

					@Override
					public void onActionSucceed(Object object) {
					}

					@Override
					public void onActionFail(int error) {
						showError(error);
					}

				});

				// Cleared after the seek is sent, so the next updateUI can move the bar again.
				mIsSeekbarTouched = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mIsSeekbarTouched = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Also fires for setProgress calls from updateUI, so the label follows both drags
				// and service updates.
				mPlayingTime.setText(Common.getHMSFormatTime(progress));
			}
		});

		Intent intent = getIntent();

		if (intent != null) {
			mDeviceTitle = intent.getStringExtra("title");
			mVideoId = intent.getStringExtra("id");
			mVideoType = intent.getStringExtra("type");
			mVideoTitle = intent.getStringExtra("video_title");
			mFilename = intent.getStringExtra("filename");
			mDurationString = intent.getStringExtra("duration");
			// Seeking defaults to allowed, while volume control and quality change default to off.
			mSeekable = intent.getBooleanExtra("seekable", true);
			mVolumeAdjustable = intent.getBooleanExtra("volume_adjustable",
					false);
			mCanChangeQuality = intent.getBooleanExtra("change_quality", false);
			mSeason = intent.getIntExtra("season", 0);
			mEpisode = intent.getIntExtra("episode", 0);

			// This must run before initUI so the label shows the season and episode suffix; it
			// needs a non-null "type" extra.
			appendTitleSE();
			initUI();
		}

		// Defaulted so that getErrorString always has a non-null filename to substitute.
		if (mFilename == null) {
			mFilename = "";
		}

		// The hardware volume keys are gated by the same flag in onKeyDown.
		if (mVolumeAdjustable) {
			mVolumeButton.setVisibility(View.VISIBLE);
		} else {
			mVolumeButton.setVisibility(View.GONE);
		}

		ImageDownloader imageDownloader = new ImageDownloader();
		imageDownloader.download(mVideoId, mVideoType, mPoster, false);

		// Do not turn off the screen on which the controller is installed.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired in onResume and released in onPause, so the screen stays on only while this
		// screen is in front.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				RemotePlayControllActivity.class.getSimpleName());

		Intent serviceIntent = new Intent(this, RemotePlayService.class);
		// Forwards every launch extra so the service sees the same video and device details.
		serviceIntent.putExtras(getIntent().getExtras());
		mIsBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Example: title "Show" with season 2 and episode 5 becomes "Show - S02E05"; with season 0 and
	 * episode 3 it becomes "Show - E03".
	 */
	private void appendTitleSE() {
		if (mVideoType
				.equalsIgnoreCase(MainFragmentPagerActivity.VideoType.TVSHOW_EPISODE
						.toString())) {

			// Append Season number
			if (mSeason != 0 || mEpisode != 0) {
				mVideoTitle = mVideoTitle + " - ";
			}

			if (mSeason != 0) {
				mVideoTitle = String.format(Locale.US, "%sS%02d", mVideoTitle,
						mSeason);
			}

			// Append Episode
			if (mEpisode != 0) {
				mVideoTitle = String.format(Locale.US, "%sE%02d", mVideoTitle,
						mEpisode);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWakeLock.acquire();
	}

	@Override
	protected void onPause() {
		mWakeLock.release();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mService != null) {
			// Stops the remote playback when the screen is destroyed, before the service is
			// unbound.
			mService.stop();
		}
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed;

		// Volume keys open the remote volume dialog instead of changing the handset's own volume,
		// and returning true consumes the key.
		if (mVolumeAdjustable
				&& (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			showVolumeDialog();
			processed = true;
		} else {
			processed = super.onKeyDown(keyCode, event);
		}

		return processed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.remote_player, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The quality menu item appears only when the launch intent allowed it.
		menu.findItem(R.id.transcode_quality).setVisible(mCanChangeQuality);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		case R.id.transcode_quality:
			selectTranscodeQuality();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A choice made in the list only updates mTempQuality; OK commits it and restarts playback,
	 * and only when it differs from the current quality, so cancelling changes nothing.
	 */
	private void selectTranscodeQuality() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		mTempQuality = mTranscodeQuality;

		builder.setTitle(R.string.str_transcode_quality)
				.setSingleChoiceItems(
						R.array.airplay_transcode_quality_entries,
						mTranscodeQuality.ordinal(),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mTempQuality = TranscodeQuality.values()[which];
							}
						})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (mTranscodeQuality != mTempQuality) {
									mTranscodeQuality = mTempQuality;
									startPlay();
								}
							}
						}).show();
	}

	private void initUI() {
		getSupportActionBar().setTitle(mDeviceTitle);
		mTitleTextView.setText(mVideoTitle);
		mDuration.setText(mDurationString);
		// The seek bar max is derived from the duration text, so progress values share that unit.
		mSeekBar.setMax(Common.getSecondsFromHMS(mDurationString));
		mSeekBar.setProgress(0);
	}

	private void startPlay() {
		// The spinner may already be showing from onServiceConnected, so it is shown only if it
		// isn't visible.
		if (!mDialog.isShowing()) {
			mDialog.show();
		}

		mService.play(mTranscodeQuality.getQualityString(),
				new RemotePlayService.ActionListener() {

					@Override
					public void onActionSucceed(Object object) {
						mDialog.dismiss();
					}

					@Override
					public void onActionFail(int error) {
						mDialog.dismiss();
						showError(error);
					}
				});
	}

	/**
	 * Redraws from the service's latest state and status whenever onUIUpdate fires.
	 */
	private void updateUI() {
		PlayState state = mService.getPlayState();
		PlaybackStatusVo.PlayStatus stauts = mService.getPlayStatus();

		switch (state) {

		case STOP:
			mPlay.setImageDrawable(mPlayDrawable);

			if (!mIsSeekbarTouched) {
				mSeekBar.setProgress(0);
				mPlayingTime.setText("00:00");
			}

			mSeekBar.setEnabled(false);

			break;

		case PLAYING:
			mPlay.setImageDrawable(mPauseDrawable);

			if (stauts != null) {
				// The position is floored to fit the integer seek bar; for example 12.9 becomes
				// 12.
				int playTime = (int) Math.floor(stauts.getPosition());

				if (!mIsSeekbarTouched) {
					mSeekBar.setProgress(playTime);
					mPlayingTime.setText(Common.getHMSFormatTime(playTime));
				}

				// The bar is enabled only once a status has arrived, so it stays disabled while
				// PLAYING until then.
				mSeekBar.setEnabled(true);
			}

			break;

		case PAUSE:
			// Pause keeps the last progress and time shown.
			mPlay.setImageDrawable(mPlayDrawable);
			break;
		}
	}

	private void showVolumeDialog() {
		mService.getVolume(new RemotePlayService.ActionListener() {
			@Override
			public void onActionSucceed(Object object) {
				DeviceVolumeVo data = (DeviceVolumeVo) object;

				int vol = data.getDeviceVolume().getVolume();
				// The integer volume is divided by 100 before the dialog is built; for example 45
				// becomes 0.45.
				double volume = ((double) vol) / 100;

				Dialog volumeDialog = new VolumeDialog(
						RemotePlayControllActivity.this, volume);
				volumeDialog.show();
			}

			// A failed volume query is ignored here: no dialog opens and no error is shown.
			@Override
			public void onActionFail(int error) {

			}
		});
	}

	/**
	 * Registered with the service in onServiceConnected.
	 */
	RemotePlayService.CallBacks mCallBacks = new RemotePlayService.CallBacks() {
		@Override
		public void onUIUpdate() {
			// Service updates may arrive off the main thread, and views must only be touched on
			// the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					// Update UI
					updateUI();
				}
			});
		}

		@Override
		public void onRemoteControllLost() {
			finish();
		}

		@Override
		public int getPlayPosition() {
			// While the user is dragging, this returns the dragged position rather than the last
			// position reported by the service.
			return mSeekBar.getProgress();
		}
	};

	private class RemotePlayServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			RemotePlayService.RemotePlayBinder binder = (RemotePlayService.RemotePlayBinder) service;
			mService = binder.getPlayService();

			mService.setCallBack(mCallBacks);
			mIsBound = true;

			// When the service already reports PLAYING or PAUSE, nothing is restarted; the screen
			// only starts receiving updates. From STOP, it resets the device with a stop and
			// starts playing on success.
			if (mService.getPlayState() == PlayState.STOP) {
				mDialog.show();

				mService.stop(new RemotePlayService.ActionListener() {

					@Override
					public void onActionSucceed(Object object) {
						startPlay();
					}

					@Override
					public void onActionFail(int error) {
						showError(error);
						// The spinner is dismissed here because startPlay never runs on this path.
						mDialog.dismiss();
					}
				});
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The binding stays registered until unbindService, so mIsBound is kept as is.
		}
	}
}
