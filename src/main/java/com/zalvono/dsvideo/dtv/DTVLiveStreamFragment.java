/*
 * Shows the channels of one tuner in a list and, when one is tapped, switches the tuner's stream
 * to it and starts playback of its live stream. Loading chains two requests: the channel list,
 * then the id of the channel being streamed, after which ChannelListAdapter is built to mark that
 * channel. A tap sets the stream channel, then opens an HLS or raw live stream according to Common
 * settings, falling back from HLS to raw on error, and launches a play intent for the stream URL.
 * Each request in flight is kept in a task field so that cancelling the progress dialog can abort
 * it. A recording id other than "-1" limits taps and highlighting to the recorded channel.
 */
package com.zalvono.dsvideo.dtv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvono.dsvideo.BasicFragment;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.dtv.ChannelListVo;
import com.zalvono.dsvideo.vos.dtv.LiveStreamVo;
import com.zalvono.dsvideo.vos.dtv.ProgramListVo;
import com.zalvono.dsvideo.vos.dtv.StreamChannelVo;
import com.zalvono.dsvideo.vos.video.AudioTrackVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

/**
 * Lists the channels of a DTV tuner and starts live streaming of the selected one.
 */
public class DTVLiveStreamFragment extends BasicFragment implements AdapterView.OnItemClickListener {
	private static final String ARG_TUNER_ID = "tuner_id";
	private static final String ARG_RECORDING_ID = "recording_id";

	/**
	 * Filled only after both loading requests succeed; onItemClick casts its adapter to
	 * ChannelListAdapter.
	 */
	private ListView mListView;

	private String mTunerId;
	/**
	 * "-1" means no recording is running; any other value is the id of the channel being recorded,
	 * and the rest are then locked.
	 */
	private String mRecordingId;
	/**
	 * Each task field is non-null only while its request runs, so the cancel listener in onCreate
	 * can abort it; callbacks set it back to null.
	 */
	private NetworkTask<Void, Void, ChannelListVo> mGetChannelListTask;
	private ChannelListVo.Channel[] mChannels;
	private NetworkTask<Void, Void, StreamChannelVo> mGetStreamChannelTask;
	private NetworkTask<Void, Void, AudioTrackVo> mSetStreamChanelTask;
	private NetworkTask<Void, Void, LiveStreamVo> mOpenLiveStreamTask;
	private NetworkTask<Void, Void, Void> mDownloadHLSPlayListTask;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public DTVLiveStreamFragment() {
	}

	/**
	 * Passing the ids through the arguments bundle lets onCreate read them again when the system
	 * recreates the fragment.
	 */
	public static DTVLiveStreamFragment newInstance(String tunerId, String recordingId) {
		DTVLiveStreamFragment fragment = new DTVLiveStreamFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TUNER_ID, tunerId);
		args.putString(ARG_RECORDING_ID, recordingId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both arguments are required: mRecordingId is compared with equals later, so it must not
		// be null.
		mTunerId = getArguments().getString(ARG_TUNER_ID);
		mRecordingId = getArguments().getString(ARG_RECORDING_ID);

		getProgressDialog().setCancelable(true);
		// Cancelling the dialog aborts every request still running in the click or loading chain,
		// and nulling each field keeps a second cancel from aborting it twice.
		getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mGetChannelListTask != null) {
					mGetChannelListTask.abort();
					mGetChannelListTask = null;
				}
				if (mGetStreamChannelTask != null) {
					mGetStreamChannelTask.abort();
					mGetStreamChannelTask = null;
				}
				if (mSetStreamChanelTask != null) {
					mSetStreamChanelTask.abort();
					mSetStreamChanelTask = null;
				}
				if (mOpenLiveStreamTask != null) {
					mOpenLiveStreamTask.abort();
					mOpenLiveStreamTask = null;
				}
				if (mDownloadHLSPlayListTask != null) {
					mDownloadHLSPlayListTask.abort();
					mDownloadHLSPlayListTask = null;
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_dtv_live_stream, container, false);

		mListView = (ListView) rootView.findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		// The list, loading and empty views go to the base class; getChannelList and its callbacks
		// later switch between them with showLoadingView, showMainView and showErrorView.
		setMainView(mListView);
		setLoadingView(rootView.findViewById(R.id.loading));
		setErrorView(rootView.findViewById(R.id.empty));
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading starts here, after onCreateView, because its callbacks set the adapter on
		// mListView.
		getChannelList();
	}

	/**
	 * Maps a server error code to a message through DTVErrorCode; the progress dialog is dismissed
	 * before the isAdded check so it is not left open on a detached fragment.
	 */
	public void displayError(final int error) {
		dismissProgressDialog();
		if (!isAdded())
			return;
		showError(getString(DTVErrorCode.getResIdForCode(error)), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only for code 105 does confirming the error dialog open the login page; other
				// codes just close the dialog.
				if (error == 105) {
					Utils.showLoginPage(getContext());
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ChannelListVo.Channel item = (ChannelListVo.Channel) parent.getAdapter().getItem(position);
		final String channelId = item.getId();
		// While recording, only the recorded channel can be streamed
		if (!mRecordingId.equals("-1")
				&& !channelId.equals(mRecordingId))
			return;
		// The dialog stays up through the whole chain of set channel, open stream and, for HLS,
		// playlist download; only a final success or error callback dismisses it.
		showProgressDialog();
		mSetStreamChanelTask = ConnectionManager.setStreamChannel(mTunerId, channelId,
				new ConnectionManager.SetStreamChannelListener() {
			@Override
			public void onSetStreamChannel(AudioTrackVo result) {
				ChannelListAdapter adapter = (ChannelListAdapter) mListView.getAdapter();
				// The adapter's streaming mark is moved before playback starts, and
				// notifyDataSetChanged redraws the rows to show it.
				adapter.setStreamChannelId(channelId);
				adapter.notifyDataSetChanged();
				String profile = Common.getPlayProfile();
				if (Common.isLiveStreamPlayRaw()) {
					openRawLiveStream(mTunerId, profile);
				} else {
					openHLSLiveStream(mTunerId, profile);
				}
				mSetStreamChanelTask = null;
			}

			// A failure here only closes the dialog; no error message is shown.
			@Override
			public void onGetError(int error) {
				dismissProgressDialog();
				mSetStreamChanelTask = null;
			}

			@Override
			public void onCertFingerprintError(CertificateFingerprintException e) {
			}
		});
	}

	private void openHLSLiveStream(final String tunerId, final String profile) {
		// The server may answer with a format other than the requested "hls", so the branch below
		// tests the format it returned.
		mOpenLiveStreamTask = ConnectionManager.openLiveStream(tunerId, "hls",
				profile, new ConnectionManager.OpenLiveStreamListener() {
			@Override
			public void onOpenLiveStream(LiveStreamVo result) {
				final LiveStreamVo.LiveStream liveStream = result.getData();
				final String url = ConnectionManager.getLiveStreamUrl(tunerId, liveStream.getStreamId(),
						liveStream.getFormat());
				if (liveStream.getFormat().equals("hls")) {
					// For an "hls" answer the playlist is downloaded first and playback starts
					// only once that download reports success.
					mDownloadHLSPlayListTask = ConnectionManager.downloadHLSPlayList(tunerId,
							liveStream.getStreamId(), liveStream.getFormat(),
							new ConnectionManager.DownloadHLSFileListener() {
						@Override
						public void onDownloadHLSFile() {
							dismissProgressDialog();
							playLiveStream(Common.getPlayIntent(url));
							mDownloadHLSPlayListTask = null;
						}

						@Override
						public void onGetError(int error) {
							dismissProgressDialog();
							mDownloadHLSPlayListTask = null;
						}

						@Override
						public void onCertFingerprintError(CertificateFingerprintException e) {
						}
					});
				} else {
					dismissProgressDialog();
					playLiveStream(Common.getPlayIntent(url));
				}
				mOpenLiveStreamTask = null;
			}

			@Override
			public void onGetError(int error) {
				// Fall back to the raw stream
				mOpenLiveStreamTask = null;
				// The progress dialog is left open, since the raw request that follows will
				// dismiss it.
				openRawLiveStream(tunerId, profile);
			}

			@Override
			public void onCertFingerprintError(CertificateFingerprintException e) {
			}
		});
	}

	private void openRawLiveStream(final String tunerId, final String profile) {
		mOpenLiveStreamTask = ConnectionManager.openLiveStream(tunerId, "raw",
				profile, new ConnectionManager.OpenLiveStreamListener() {
			@Override
			public void onOpenLiveStream(LiveStreamVo result) {
				final LiveStreamVo.LiveStream liveStream = result.getData();
				final String url = ConnectionManager.getLiveStreamUrl(tunerId, liveStream.getStreamId(),
						liveStream.getFormat());
				// Playback is launched before the dialog is dismissed; the raw format needs no
				// playlist download.
				playLiveStream(Common.getPlayIntent(url));
				dismissProgressDialog();
				mOpenLiveStreamTask = null;
			}

			@Override
			public void onGetError(int error) {
				dismissProgressDialog();
				mOpenLiveStreamTask = null;
			}

			@Override
			public void onCertFingerprintError(CertificateFingerprintException e) {
			}
		});
	}

	private void getChannelList() {
		// The loading view stays until the second request either succeeds (showMainView) or fails
		// (showErrorView).
		showLoadingView();
		mGetChannelListTask = ConnectionManager.getChannelList(mTunerId, new ConnectionManager.ChannelListListener() {
			@Override
			public void onGetChannelList(ChannelListVo result) {
				// A tuner that is not ready gives error 400, and one with zero channels gives 408,
				// both shown through displayError.
				if (result.getData().getDongleReady()) {
					if (result.getData().getTotal() > 0) {
						mChannels = result.getData().getChannels();
						// The streamed channel id is fetched before the adapter is built so the
						// first draw can already mark that channel.
						mGetStreamChannelTask = ConnectionManager.getStreamChannel(mTunerId,
								new ConnectionManager.GetStreamChannelListener() {
							@Override
							public void onGetStreamChannel(StreamChannelVo result) {
								String streamChannelId = result.getData().getStreamingId();
								mListView.setAdapter(new ChannelListAdapter(getBasicActivity(), mChannels, streamChannelId, mRecordingId));
								showMainView();
								mGetStreamChannelTask = null;
							}

							@Override
							public void onGetError(int error) {
								dismissProgressDialog();
								showErrorView();
								mGetStreamChannelTask = null;
							}

							@Override
							public void onCertFingerprintError(CertificateFingerprintException e) {
							}
						});
						mGetChannelListTask = null;
					} else {
						displayError(408);
						showErrorView();
					}
				} else {
					displayError(400);
					showErrorView();
				}
			}

			@Override
			public void onGetError(int error) {
				displayError(error);
				showErrorView();
				mGetChannelListTask = null;
			}

			@Override
			public void onCertFingerprintError(CertificateFingerprintException e) {
			}
		});
	}

	private void playLiveStream(Intent intent) {
		// A null intent from Common.getPlayIntent shows the error_thirdparty_player message
		// instead of starting an activity.
		if (null == intent) {
			showError(getString(R.string.error_thirdparty_player));
			return;
		}
		startActivity(intent);
	}

	/**
	 * Draws one row per channel: in recording mode only the recorded channel gets an icon and
	 * full-brightness title, otherwise the streamed channel gets the streaming icon.
	 */
	public static class ChannelListAdapter extends BaseAdapter {
		private final Context mContext;
		private final ChannelListVo.Channel[] mChannels;
		private String mStreamChannelId;
		private final String mRecordingChannelId;
		/**
		 * Fixed in the constructor; for example recordingChannelId "7" sets it true, "-1" leaves
		 * it false.
		 */
		private boolean mIsRecording = false;

		public ChannelListAdapter(Context context, ChannelListVo.Channel[] channels, String streamChannelId,
				String recordingChannelId) {
			mContext = context;
			mChannels = channels;
			mStreamChannelId = streamChannelId;
			mRecordingChannelId = recordingChannelId;
			if (!mRecordingChannelId.equals("-1")) {
				mIsRecording = true;
			}
		}

		@Override
		public int getCount() {
			// A null channel array gives an empty list rather than a NullPointerException.
			return mChannels != null ? mChannels.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return mChannels != null ? mChannels[position] : 0;
		}

		@Override
		public long getItemId(int position) {
			// Row position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Inflates a row only when the ListView has no recycled view to reuse.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)
						mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.channel_list_item, parent, false);
			}
			if (mChannels != null) {
				ChannelListVo.Channel item = mChannels[position];
				TextView title = (TextView) view.findViewById(androidx.media.R.id.title);
				TextView program = (TextView) view.findViewById(R.id.program);
				final ImageView streaming = (ImageView) view.findViewById(R.id.streaming);
				title.setText(item.getTitle());
				final ProgramListVo.Program p = item.getProgram();
				if (p != null) {
					program.setVisibility(View.VISIBLE);
					String title1 = p.getTitle();
					// A program with an empty title shows "--"; a channel with no program hides
					// the line.
					program.setText(TextUtils.isEmpty(title1) ? "--" : title1);
				} else {
					program.setVisibility(View.GONE);
				}
				if (mIsRecording) {
					if (item.getId().equals(mRecordingChannelId)) {
						streaming.setImageResource(R.drawable.schedule_recording);
						streaming.setVisibility(View.VISIBLE);
						// Colors are ARGB: 0xFFFFFFFF is opaque white and 0x33FFFFFF is white at
						// alpha 0x33 (51 of 255, about 20%), which dims channels that cannot be
						// streamed during a recording.
						title.setTextColor(0xFFFFFFFF);
					} else {
						// INVISIBLE rather than GONE keeps the icon's space, so titles stay
						// aligned across rows.
						streaming.setVisibility(View.INVISIBLE);
						title.setTextColor(0x33FFFFFF);
					}
				} else {
					if (item.getId().equals(mStreamChannelId)) {
						streaming.setImageResource(R.drawable.schedule_streaming);
						streaming.setVisibility(View.VISIBLE);
					} else {
						streaming.setVisibility(View.INVISIBLE);
					}
				}
			}
			return view;
		}

		/**
		 * Only stores the id; the caller must call notifyDataSetChanged, as onItemClick does, to
		 * redraw the mark.
		 */
		public void setStreamChannelId(String streamChannelId) {
			this.mStreamChannelId = streamChannelId;
		}
	}
}
