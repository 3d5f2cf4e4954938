/*
 * Shows a translucent dialog holding a 0–100 volume seek bar that starts at the given volume
 * fraction and closes itself after three seconds without interaction. A drag sends SET_VOLUME
 * local broadcasts with the absolute fraction, throttled during the drag and sent once more on
 * release. The volume keys move the bar by 5 and send UPDATE_VOLUME broadcasts carrying a relative
 * step of ±0.05. Each interaction reposts the single dismiss runnable on a Handler created in
 * onCreate.
 */
package com.zalvono.dsvideo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class VolumeDialog extends Dialog {
	private static final int DISMISS_DELAY = 3000;
	
	private static final int VOLUME_CHANGE = 5;
	/**
	 * Minimum milliseconds between broadcasts while dragging.
	 */
	private static final int MINI_INTEVAL = 250;
	private static final int MAX_VOLUME = 100;

	private Handler mHandler = null;
	private final LocalBroadcastManager mBroadcastManager;

	/**
	 * Fraction from 0 to 1; onCreate scales it to the bar, so 0.37 becomes 37.
	 */
	private final double mVolume;

	private SeekBar mVolumeSeekBar = null;

	/**
	 * Set once the window is gone, so a dismiss runnable still pending then does nothing.
	 */
	private boolean isDetachedFromWindow = false;
	private long mLastChange = 0;
	private final Runnable mDismissRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isDetachedFromWindow) {
				dismiss();
			}
		}
	};

	private final SeekBar.OnSeekBarChangeListener mVolumeSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {
			// Restart the countdown and send the final position, which the drag throttle may have
			// dropped.
			mHandler.postDelayed(mDismissRunnable, DISMISS_DELAY);
			setVolume(seekbar.getProgress());
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {
			// The dialog stays open for as long as the user holds the bar.
			mHandler.removeCallbacks(mDismissRunnable);
		}

		@Override
		public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
			long current = 0;

			// Progress set by addVolume and subVolume is ignored here, so key presses send only
			// their relative UPDATE_VOLUME broadcast.
			if (!fromUser)
				return;

			current = System.currentTimeMillis();
			// With changes at 0, 100 and 300 ms, the one at 100 ms is dropped and the one at 300
			// ms is sent.
			if ((current - mLastChange) < MINI_INTEVAL)
				return;
			mLastChange = current;

			setVolume(progress);
		}
	};

	public VolumeDialog(Context context, double volume) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mVolume = volume;
		mBroadcastManager = LocalBroadcastManager.getInstance(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int current = 0;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.volume_dialog);
		mVolumeSeekBar = (SeekBar) findViewById(R.id.VolumeDialog_SeekBarVolume);
		mVolumeSeekBar.setOnSeekBarChangeListener(mVolumeSeekListener);

		mVolumeSeekBar.setMax(MAX_VOLUME);
		current = (int) Math.round(mVolume * MAX_VOLUME);
		mVolumeSeekBar.setProgress(current);

		// The listeners and key handlers all use this handler, so they depend on onCreate having
		// run first.
		mHandler = new Handler();
		setCanceledOnTouchOutside(true);

		mHandler.postDelayed(mDismissRunnable, DISMISS_DELAY);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		isDetachedFromWindow = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A release outside the root view's bounds closes the dialog and consumes the event.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Rect dialog_bounds = new Rect();
			findViewById(R.id.VolumeDialog_RootView).getHitRect(dialog_bounds);
			if (!dialog_bounds.contains((int) event.getX(), (int) event.getY())) {
				dismiss();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			resetDismiss();
			addVolume();
			return true;

		} else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
			resetDismiss();
			subVolume();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void resetDismiss() {
		mHandler.removeCallbacks(mDismissRunnable);
		mHandler.postDelayed(mDismissRunnable, DISMISS_DELAY);
	}

	private void addVolume() {
		int current = mVolumeSeekBar.getProgress();

		// At 100 nothing is sent. Otherwise the bar is clamped to 100, while the broadcast delta
		// is a fixed +0.05, so 98 moves the bar to 100 and still sends 0.05.
		if (current == MAX_VOLUME) {
			return;
		}

		current += VOLUME_CHANGE;
		if (current > MAX_VOLUME) {
			current = MAX_VOLUME;
		}
		mVolumeSeekBar.setProgress(current);

		Intent intent = new Intent("com.zalvono.dsvideo.UPDATE_VOLUME");
		// 5 / 100 gives a step of 0.05.
		final double volume = VOLUME_CHANGE / (double) MAX_VOLUME;
		intent.putExtra("volume", volume);
		mBroadcastManager.sendBroadcast(intent);
	}

	private void subVolume() {
		int current = mVolumeSeekBar.getProgress();

		// At 0 nothing is sent; otherwise the bar is clamped at 0 and a fixed −0.05 is broadcast.
		if (current == 0) {
			return;
		}

		current -= VOLUME_CHANGE;
		if (current < 0) {
			current = 0;
		}
		mVolumeSeekBar.setProgress(current);

		Intent intent = new Intent("com.zalvono.dsvideo.UPDATE_VOLUME");
		final double volume = (-1) * VOLUME_CHANGE / (double) MAX_VOLUME;
		intent.putExtra("volume", volume);
		mBroadcastManager.sendBroadcast(intent);
	}

	private void setVolume(int progress) {
		Intent intent = new Intent("com.zalvono.dsvideo.SET_VOLUME");
		// Progress is sent as a fraction, so 40 becomes 0.4.
		intent.putExtra("volume", progress / (double) MAX_VOLUME);
		mBroadcastManager.sendBroadcast(intent);
	}
}
