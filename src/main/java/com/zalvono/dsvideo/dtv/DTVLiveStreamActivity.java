/*
 * Lets the user pick a DTV tuner from a toolbar spinner, shows that tuner's channels with the one
 * now streaming or recording marked, and on a tap switches the tuner to that channel and launches
 * a player on its live stream. Control runs onCreate, then the tuner list, then spinner selection
 * and getChannelList, then the stream-channel request that installs ChannelListAdapter. A tap runs
 * setStreamChannel, then openHLSLiveStream or openRawLiveStream, then playLiveStream. Each request
 * handle is kept in a field that its callbacks null out, and the progress dialog's cancel listener
 * aborts the ones still set.
 */
package com.zalvono.dsvideo.dtv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ToolbarActivity;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.dtv.ChannelListVo;
import com.zalvono.dsvideo.vos.dtv.LiveStreamVo;
import com.zalvono.dsvideo.vos.dtv.ProgramListVo;
import com.zalvono.dsvideo.vos.dtv.StreamChannelVo;
import com.zalvono.dsvideo.vos.dtv.TunerListVo;
import com.zalvono.dsvideo.vos.video.AudioTrackVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

public class DTVLiveStreamActivity extends ToolbarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    private Spinner mSpinner;
    private ListView mListView;

    /**
     * Handles of requests in progress; a non-null value is what the progress dialog's cancel
     * listener uses to decide what to abort.
     */
    private NetworkTask<Void, Void, Void> mDownloadHLSPlayListTask;
    private NetworkTask<Void, Void, ChannelListVo> mGetChannelListTask;
    private NetworkTask<Void, Void, AudioTrackVo> mSetStreamChanelTask;
    private NetworkTask<Void, Void, TunerListVo> mTunerListTask;
    private NetworkTask<Void, Void, StreamChannelVo> mGetStreamChannelTask;
    private NetworkTask<Void, Void, LiveStreamVo> mOpenLiveStreamTask;

    /**
     * Tuners from the tuner-list response; the spinner's item positions index directly into this
     * array, so its adapter must keep the same order.
     */
    private TunerListVo.Tuner[] mTuners;
    /**
     * Channels of the currently selected tuner, replaced on each successful channel-list load.
     */
    private ChannelListVo.Channel[] mChannels;
    /**
     * Channel id the selected tuner is recording, where "-1" means none; it is set in the same
     * callback that installs the list adapter, so it is filled before any list item can be tapped.
     */
    private String mRecordingId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dtv_live_stream);

        setToolBar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);
        // The title is cleared; the toolbar shows the tuner spinner added below instead.
        setTitle(null);

        // setup toolbar spinner
        mSpinner = new Spinner(this);
        // The selection callback drives channel loading, including the first load once the spinner
        // gets its adapter.
        mSpinner.setOnItemSelectedListener(this);
        getToolBar().addView(mSpinner);

        mListView = (ListView) findViewById(R.id.list);
        getProgressDialog().setCancelable(true);
        // Canceling while tuners, channels or the stream channel are loading aborts the request
        // and closes the activity; canceling the stream-setup requests only aborts them and keeps
        // the list on screen.
        getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mTunerListTask != null) {
                    mTunerListTask.abort();
                    mTunerListTask = null;
                    // Guards against calling finish again when more than one loading request was
                    // pending at cancel time.
                    if (!isFinishing())
                        finish();
                }
                if (mGetChannelListTask != null) {
                    mGetChannelListTask.abort();
                    mGetChannelListTask = null;
                    if (!isFinishing())
                        finish();
                }
                if (mGetStreamChannelTask != null) {
                    mGetStreamChannelTask.abort();
                    mGetStreamChannelTask = null;
                    if (!isFinishing())
                        finish();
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

        // setup listeners
        mListView.setOnItemClickListener(this);

        // get tuner list
        showProgressDialog();
        // Requests the tuner list; its result fills the spinner.
        mTunerListTask = ConnectionManager.getTunerList(new ConnectionManager.TunerListListener() {
            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
            }

            @Override
            public void onGetTunerList(final TunerListVo result) {
                final Context context = DTVLiveStreamActivity.this;
                mTuners = result.getData().getTuners();
                // An empty or missing tuner array is reported as error 400 and closes the
                // activity, since nothing could be selected.
                if (mTuners == null || mTuners.length == 0) {
                    displayError(400, true);
                    return;
                }

                // display tuner list
                String[] tuners = new String[mTuners.length];
                for (int i = 0; i < mTuners.length; i++) {
                    tuners[i] = mTuners[i].getTitle();
                }
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item, tuners);
                spinnerAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                // Setting the adapter makes the spinner select its first item, which calls
                // onItemSelected and loads the first tuner's channels.
                mSpinner.setAdapter(spinnerAdapter);

                mTunerListTask = null;
            }

            @Override
            public void onGetError(int error) {
                displayError(error, true);
                mTunerListTask = null;
            }
        });
    }

    /**
     * Dismisses the progress dialog and, unless the activity is already finishing, shows the
     * message mapped from the code by DTVErrorCode. On OK, code 105 opens the login page; any
     * other code finishes the activity only when isFinish is true.
     */
    public void displayError(final int error, final boolean isFinish) {
        dismissProgressDialogIfNeed();

        if (!isFinishing()) {
            showError(getString(DTVErrorCode.getResIdForCode(error)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (error == 105) {
                        Utils.showLoginPage();
                    } else {
                        if (isFinish) {
                            finish();
                        }
                    }
                }
            });
        }
    }

    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Reads the spinner's own selected position rather than the position argument, then starts
        // the channel request for that tuner.
        getChannelList(mTuners[mSpinner.getSelectedItemPosition()].getId());
        // Clears the list so channels of the previously selected tuner cannot be tapped; the new
        // adapter arrives later in the stream-channel callback.
        mListView.setAdapter(null);
    }

    public void onNothingSelected(final AdapterView<?> parent) {
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, View view, final int position, final long id) {
        // The tuner is taken from the spinner's current selection, which is also the tuner whose
        // channels are listed.
        final String tunerId = mTuners[mSpinner.getSelectedItemPosition()].getId();
        final ChannelListVo.Channel channel = (ChannelListVo.Channel) adapterView.getAdapter().getItem(position);

        // A tap proceeds only when nothing is recording or the tapped channel is the one being
        // recorded. For example, with mRecordingId "7", tapping channel "7" streams it and tapping
        // "3" does nothing.
        if (mRecordingId.equals("-1") || channel.getId().equals(mRecordingId)) {
            showProgressDialog();
            // set live streaming channel
            mSetStreamChanelTask = ConnectionManager.setStreamChannel(tunerId, channel.getId(), new ConnectionManager.SetStreamChannelListener() {
                @Override
                public void onCertFingerprintError(CertificateFingerprintException e) {
                }

                @Override
                public void onSetStreamChannel(AudioTrackVo result) {
                    // The list holds a ChannelListAdapter here, installed in getChannelList; it is
                    // updated so the streaming icon moves to the chosen channel.
                    ChannelListAdapter adapter = (ChannelListAdapter) mListView.getAdapter();
                    adapter.setStreamChannelId(channel.getId());
                    adapter.notifyDataSetChanged();

                    // open live streaming
                    final String profile = Common.getPlayProfile();
                    // The raw setting skips HLS; otherwise HLS is tried first and falls back to
                    // raw on error.
                    if (Common.isLiveStreamPlayRaw()) {
                        openRawLiveStream(tunerId, profile);
                    } else {
                        openHLSLiveStream(tunerId, profile);
                    }

                    mSetStreamChanelTask = null;
                }

                @Override
                public void onGetError(int error) {
                    // A failed channel switch only dismisses the dialog; no message is shown.
                    dismissProgressDialogIfNeed();
                    mSetStreamChanelTask = null;
                }
            });
        }
    }

    /**
     * Asks the server to open an HLS stream. If the reply's format is "hls", it downloads the
     * playlist before playing. Any other format is played directly. If the open fails, it retries
     * as raw and keeps the progress dialog up.
     */
    private void  openHLSLiveStream(final String tunerId, final String profile) {
        mOpenLiveStreamTask = ConnectionManager.openLiveStream(tunerId, "hls", profile, new ConnectionManager.OpenLiveStreamListener() {
            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
            }

            @Override
            public void onOpenLiveStream(LiveStreamVo result) {
                final LiveStreamVo.LiveStream ls = result.getData();
                // The URL is built from the format the server returned, not from the one
                // requested.
                final String url = ConnectionManager.getLiveStreamUrl(tunerId, ls.getStreamId(), ls.getFormat());
                if (ls.getFormat().equals("hls")) {
                    // download hls file
                    mDownloadHLSPlayListTask = ConnectionManager.downloadHLSPlayList(tunerId, ls.getStreamId(), ls.getFormat(), new ConnectionManager.DownloadHLSFileListener() {
                        @Override
                        public void onCertFingerprintError(CertificateFingerprintException e) {
                        }

                        @Override
                        public void onDownloadHLSFile() {
                            // play HLS live stream
                            dismissProgressDialogIfNeed();
                            playLiveStream(Common.getPlayIntent(url));
                            mDownloadHLSPlayListTask = null;
                        }

                        @Override
                        public void onGetError(int error) {
                            dismissProgressDialogIfNeed();
                            mDownloadHLSPlayListTask = null;
                        }
                    });
                } else {
                    // play http live stream
                    dismissProgressDialogIfNeed();
                    playLiveStream(Common.getPlayIntent(url));
                }

                mOpenLiveStreamTask = null;
            }

            @Override
            public void onGetError(int error) {
                // Cleared before the raw attempt, which stores its own handle in the same field.
                mOpenLiveStreamTask = null;
                openRawLiveStream(tunerId, profile);
            }
        });
    }

    /**
     * Opens a raw stream and plays its URL; failure only dismisses the dialog.
     */
    private void openRawLiveStream(final String tunerId, final String profile) {
        mOpenLiveStreamTask = ConnectionManager.openLiveStream(tunerId, "raw", profile, new ConnectionManager.OpenLiveStreamListener() {
            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
            }

            @Override
            public void onOpenLiveStream(LiveStreamVo result) {
                final LiveStreamVo.LiveStream ls = result.getData();
                final String url = ConnectionManager.getLiveStreamUrl(tunerId, ls.getStreamId(), ls.getFormat());

                // play http live stream
                playLiveStream(Common.getPlayIntent(url));
                dismissProgressDialogIfNeed();
                mOpenLiveStreamTask = null;
            }

            @Override
            public void onGetError(int error) {
                dismissProgressDialogIfNeed();
                mOpenLiveStreamTask = null;
            }
        });
    }

    /**
     * Loads channels in two steps: the channel list first, then the tuner's current streaming
     * channel. Only after both succeed is the adapter built and the dialog dismissed.
     */
    private void getChannelList(final String tunerId) {
        showProgressDialog();
        mGetChannelListTask = ConnectionManager.getChannelList(tunerId, new ConnectionManager.ChannelListListener() {
            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
            }

            @Override
            public void onGetChannelList(final ChannelListVo result) {
                // A tuner whose dongle is not ready reports error 400 but keeps the activity open,
                // so another tuner can still be chosen.
                if (!result.getData().getDongleReady()) {
                    // dongle disconnect
                    displayError(400, false);
                } else if (result.getData().getTotal() > 0) {
                    mChannels = result.getData().getChannels();

                    // get active channel id
                    mGetStreamChannelTask = ConnectionManager.getStreamChannel(tunerId, new ConnectionManager.GetStreamChannelListener() {
                        @Override
                        public void onCertFingerprintError(CertificateFingerprintException e) {
                        }

                        @Override
                        public void onGetStreamChannel(StreamChannelVo result) {
                            final String streamChannelId = result.getData().getStreamingId();
                            // The recording id comes from the tuner data fetched in onCreate, so
                            // it reflects the state at that time rather than a fresh query.
                            mRecordingId = mTuners[mSpinner.getSelectedItemPosition()].getAdditional().getChannelStatus().getRecordingId();
                            mListView.setAdapter(new ChannelListAdapter(DTVLiveStreamActivity.this, mChannels, streamChannelId, mRecordingId));
                            dismissProgressDialogIfNeed();
                            mGetStreamChannelTask = null;
                        }

                        @Override
                        public void onGetError(int error) {
                            dismissProgressDialogIfNeed();
                            mGetStreamChannelTask = null;
                        }
                    });
                    mGetChannelListTask = null;
                } else {
                    // empty channel list
                    displayError(408, false);
                }
            }

            @Override
            public void onGetError(int error) {
                displayError(error, false);
                mGetChannelListTask = null;
            }
        });
    }

    /**
     * A null intent is reported with the third-party-player error dialog instead of starting an
     * activity; nothing is shown if the activity is finishing.
     */
    private void playLiveStream(Intent intent) {
        if (intent == null) {
            if (isFinishing())
                return;

            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.error_thirdparty_player)
                    .setNeutralButton(R.string.ok, null).show();
            return;
        }

        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts as back; true is returned for every item, so all selections count as
        // handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Renders channels with their title and current program. While the tuner is recording, only
     * the recording channel gets the recording icon and full-white title, and the rest are dimmed.
     * Otherwise the streaming channel gets the streaming icon.
     */
    public static class ChannelListAdapter extends BaseAdapter {
        private Context mContext;
        private ChannelListVo.Channel[] mChannels;
        private String mStreamChannelId;
        private String mRecordingChannelId;
        /**
         * Fixed at construction from whether the recording id differs from "-1";
         * setStreamChannelId does not change it.
         */
        private boolean mIsRecording = false;

        public ChannelListAdapter(final Context context, final ChannelListVo.Channel[] channels, final String streamChannelId, final String recordingChannelId) {
            mContext = context;
            mChannels = channels;
            mStreamChannelId = streamChannelId;
            mRecordingChannelId = recordingChannelId;
            if (!mRecordingChannelId.equals("-1"))
                mIsRecording = true;
        }

        public int getCount() {
            return mChannels != null ? mChannels.length : 0;
        }

        public Object getItem(final int position) {
            return mChannels != null ? mChannels[position] : 0;
        }

        /**
         * The item id is just the position; channel ids are read through getItem instead.
         */
        public long getItemId(final int position) {
            return position;
        }

        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Reuses the row view recycled by the ListView and inflates a new one only when none
            // is passed.
            View targetView = convertView;
            if (targetView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                targetView = inflater.inflate(R.layout.channel_list_item, parent, false);
            }

            if (mChannels != null) {
                final ChannelListVo.Channel channel = mChannels[position];

                // set data to views
                TextView title = (TextView) targetView.findViewById(R.id.title);
                TextView detail = (TextView) targetView.findViewById(R.id.program);
                ImageView stream_icon = (ImageView) targetView.findViewById(R.id.streaming);

                title.setText(channel.getTitle());
                final ProgramListVo.Program program = channel.getProgram();
                // Rows without a current program hide the program line entirely, so their height
                // shrinks.
                if (program != null) {
                    detail.setVisibility(View.VISIBLE);
                    detail.setText(program.getTitle());
                } else {
                    detail.setVisibility(View.GONE);
                }
                if (mIsRecording) {
                    if (channel.getId().equals(mRecordingChannelId)) {
                        stream_icon.setImageResource(R.drawable.schedule_recording);
                        stream_icon.setVisibility(View.VISIBLE);
                        title.setTextColor(Color.WHITE);
                    } else {
                        // INVISIBLE rather than GONE keeps the icon's space so titles stay
                        // aligned. 0x33FFFFFF is white with alpha 0x33, about 20% opacity.
                        stream_icon.setVisibility(View.INVISIBLE);
                        title.setTextColor(0x33FFFFFF);
                    }
                } else {
                    if (channel.getId().equals(mStreamChannelId)) {
                        stream_icon.setImageResource(R.drawable.schedule_streaming);
                        stream_icon.setVisibility(View.VISIBLE);
                    } else {
                        // In streaming mode the title color is not set, so it keeps whatever the
                        // layout or a reused view already has.
                        stream_icon.setVisibility(View.INVISIBLE);
                    }
                }
            }

            return targetView;
        }

        /**
         * Only stores the id; the caller must call notifyDataSetChanged to redraw, as
         * onSetStreamChannel does.
         */
        public void setStreamChannelId(final String channelId) {
            mStreamChannelId = channelId;
        }
    }
}
