/*
 * Chooses how to open a video for casting, as a transcoded HLS stream, a remuxed HLS stream or a
 * raw stream, and reports the outcome through OpenCastStreamListener. The constructor fixes the
 * preference and transcode flags once, and openCastStream computes the remux flag and picks the
 * first attempt. Each open method asks ConnectionManager for a stream, then either reports
 * success, shows a parental-control or offline-conversion dialog, reports an error, or falls back
 * to another stream kind. The fallback conditions never form a cycle: raw goes to remux, remux
 * goes to HLS only when transcoding is not needed, and HLS goes to remux or raw only when it is.
 * mOpenStreamTask holds the latest request so abortCastStreamTask can cancel it.
 */
package com.zalvono.dsvideo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.video.VSErrorCode;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.AudioTrackVo;
import com.zalvono.dsvideo.vos.video.StreamInfo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.util.List;

public class OpenCastStreamHelper {

    private final Context mContext;
    /**
     * Read for its id, codecs, container, bitrate and resolution; the constructor already reads it
     * through isNeedTranscode, so it must be non-null.
     */
    private final VideoItem.File mFile;
    /**
     * Only the element at index 0 is inspected by isAudioCanPlayRaw; a null or empty array lets
     * audio count as raw-playable.
     */
    private final AudioTrackVo.TrackInfo[] mTracks;
    /**
     * When true, the parental control dialog gets a skip button whose choice reaches
     * onVideoSkipped.
     */
    private final boolean mHaveNextVideo;
    private final OpenCastStreamListener mCallback;
    /**
     * Computed once from the play profile at construction and not refreshed, so later profile
     * changes do not affect this helper.
     */
    private final boolean mIsNeedTranscode;
    private final boolean mChromecastAC3PassThrough;
    private final boolean mIsSupportTranscode;
    private final boolean mIsSupportRemux;
    private final AudioTrackVo.TrackInfo mSelectedTrack;

    /**
     * Written by openCastStream on every call and read by the HLS error fallback to choose between
     * remux and raw.
     */
    private boolean mIsNeedRemuxForChromecast;

    /**
     * Each open call overwrites this, so only the most recent request can be aborted.
     */
    NetworkTask mOpenStreamTask;

    public static final String CODEC_AC3 = "ac3";
    public static final String CODEC_DTS = "dts";

    public OpenCastStreamHelper(Context context, VideoItem.File file, AudioTrackVo.TrackInfo selectedTrack,
                                AudioTrackVo.TrackInfo[] tracks, boolean haveNextVideo, OpenCastStreamListener callback) {
        mContext = context;
        mFile = file;
        mSelectedTrack = selectedTrack;
        mTracks = tracks;
        mHaveNextVideo = haveNextVideo;
        mCallback = callback;
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Transcode support needs both this check and the stored support flag below.
        final boolean allowTranscode = Common.isEnableTranscode(context);
        final String playProfile = Common.getPlayProfile();
        // isForcedTranscode parses the resolution strings with Double.parseDouble, so a
        // non-numeric value throws NumberFormatException from this constructor.
        mIsNeedTranscode = isNeedTranscode(playProfile);

        mChromecastAC3PassThrough = sharedPreferences.getBoolean("chromecast_ac3_passthrough_new", false);
        mIsSupportTranscode = sharedPreferences.getBoolean("support_transcode", false) && allowTranscode;
        mIsSupportRemux = sharedPreferences.getBoolean("support_remux", false);
    }

    public void abortCastStreamTask() {
        if (mOpenStreamTask != null) {
            // Cleared after aborting so a second call does nothing.
            mOpenStreamTask.abort();
            mOpenStreamTask = null;
        }
    }

    public void openCastStream() {
        mCallback.showProgressDialog();
        // Example: an mp4 container with h264 video and the selected first track in stereo aac
        // passes all three checks, so remux is not needed and, unless transcoding applies, the raw
        // stream is opened.
        mIsNeedRemuxForChromecast = !(isContainerTypeCanPlayRaw() && isVideoCanPlayRaw() && isAudioCanPlayRaw());

        // Transcoding takes priority, then remux, and raw is the last resort when neither is both
        // needed and supported.
        if (mIsNeedTranscode && mIsSupportTranscode) {
            openCastHLSStream(false);
        } else if (mIsNeedRemuxForChromecast && mIsSupportRemux) {
            openCastRemuxStream(false);
        } else {
            openCastRawStream(false);
        }
    }

    /**
     * Returns true when no track is selected or the list is empty; otherwise the selected track
     * must be the first one and that first track must be mp3, two-channel aac, or ac3 with
     * passthrough on. Example: a six-channel aac first track gives false.
     */
    private boolean isAudioCanPlayRaw() {
        boolean result = true;

        if (mSelectedTrack != null && mTracks != null && mTracks.length > 0) {
            boolean isTrackIndex0 = mTracks[0].getId().equals(mSelectedTrack.getId());
            String audioCodec = mTracks[0].getCodec();
            int channelCount = mTracks[0].getChannel();
            if (!isTrackIndex0
                || (!audioCodec.equals("mp3")
                && !(audioCodec.startsWith("aac") && channelCount == 2)
                && !(mChromecastAC3PassThrough && audioCodec.startsWith(CODEC_AC3)))) {
                result = false;
            }
        }
        return result;
    }

    private boolean isVideoCanPlayRaw() {
        String videoCodec = mFile.getVideoCodec();
        return videoCodec.equals("h264");
    }

    private boolean isContainerTypeCanPlayRaw() {
        String containerType = mFile.getContainerType();
        // Substring match, so a combined container name containing "mp4" also passes.
        return containerType.contains("mp4") || containerType.contains("webm");
    }

    /**
     * The success callback always receives "mp4" as the stream type, whatever the container is.
     */
    private void openCastRawStream(final boolean offlineConversionPlay) {
        mCallback.showProgressDialog();
        mOpenStreamTask = ConnectionManager.openCastStream(mFile.getId(), "raw", null, null, offlineConversionPlay, false, new ConnectionManager.OpenStreamListener() {
            @Override
            public void onOpenStream(StreamInfo streamInfo) {
                mCallback.hideProgressDialog();
                mCallback.onOpenCastRawSuccess(streamInfo, "mp4");
            }

            @Override
            public void onGetAmeError(int errCode, List<String> amePlayerKeys) {
                mCallback.hideProgressDialog();
                mCallback.onOpenCastStreamAmeError(errCode, amePlayerKeys);
            }

            @Override
            public void onGetError(int errCode) {
                // Errors that need the user's input end the attempt with a dialog or callback; any
                // other error moves on to remux when the device supports it.
                if (errCode == 105) {
                    mCallback.hideProgressDialog();
                    mCallback.onPermissionDenied();
                } else if (errCode == 1400 || errCode == 1401) {
                    mCallback.hideProgressDialog();
                    handleParentControlError(errCode);
                } else if (errCode == 449 || errCode == 450) {
                    mCallback.hideProgressDialog();
                    handleOfflineConversionPlayError(errCode, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retries raw with offline conversion set once the user confirms.
                            openCastRawStream(true);
                        }
                    });
                } else if (mIsSupportRemux) {
                    // Progress stays visible because the remux attempt shows it again and hides it
                    // when it finishes.
                    openCastRemuxStream(offlineConversionPlay);
                } else {
                    mCallback.hideProgressDialog();
                    mCallback.onOpenCastStreamError(errCode);
                }
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                // Forwarded without hiding progress, leaving dismissal to the listener.
                mCallback.onCertFingerprintError(e);
            }
        });
    }

    private void openCastRemuxStream(final boolean offlineConversionPlay) {
        boolean mChromecastPassthroughAC3 = false;
        // Unlike isAudioCanPlayRaw, this needs the selected codec to equal "ac3" exactly, not
        // merely to start with it.
        if (mSelectedTrack != null && mSelectedTrack.getCodec().equals(CODEC_AC3) && mChromecastAC3PassThrough) {
            mChromecastPassthroughAC3 = true;
        }

        mCallback.showProgressDialog();
        // A null id is passed through when no track is selected.
        String selectedTrackId = mSelectedTrack == null ? null : mSelectedTrack.getId();
        // Remux passes no quality value; only the HLS request sends one.
        mOpenStreamTask = ConnectionManager.openCastStream(mFile.getId(), "hls_remux",
                null, selectedTrackId, offlineConversionPlay, mChromecastPassthroughAC3, new ConnectionManager.OpenStreamListener() {
                    @Override
                    public void onOpenStream(StreamInfo streamInfo) {
                        mCallback.hideProgressDialog();
                        mCallback.onOpenCastRemuxSuccess(streamInfo, "hls");
                    }

                    @Override
                    public void onGetAmeError(int errCode, List<String> amePlayerKeys) {
                        mCallback.hideProgressDialog();
                        mCallback.onOpenCastStreamAmeError(errCode, amePlayerKeys);
                    }

                    @Override
                    public void onGetError(int errCode) {
                        if (errCode == 105) {
                            mCallback.hideProgressDialog();
                            mCallback.onPermissionDenied();
                        } else if (errCode == 1400 || errCode == 1401) {
                            mCallback.hideProgressDialog();
                            handleParentControlError(errCode);
                        } else if (errCode == 449 || errCode == 450) {
                            mCallback.hideProgressDialog();
                            handleOfflineConversionPlayError(errCode, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openCastRemuxStream(true);
                                }
                            });
                        } else if (mIsSupportTranscode && !mIsNeedTranscode) {
                            openCastHLSStream(offlineConversionPlay);
                        } else {
                            mCallback.hideProgressDialog();
                            mCallback.onOpenCastStreamError(errCode);
                        }
                    }

                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException e) {
                        mCallback.onCertFingerprintError(e);
                    }
                });
    }

    private void openCastHLSStream(final boolean offlineConversionPlay) {
        mCallback.showProgressDialog();
        // The quality comes from Common.getPlayProfile(true) at call time, not from the profile
        // read in the constructor.
        final String quality = Common.getPlayProfile(true);
        boolean mChromecastPassthroughAC3 = false;
        if (mSelectedTrack != null && mSelectedTrack.getCodec().equals(CODEC_AC3) && mChromecastAC3PassThrough) {
            mChromecastPassthroughAC3 = true;
        }
        String selectedTrackId = mSelectedTrack == null ? null : mSelectedTrack.getId();
        mOpenStreamTask = ConnectionManager.openCastStream(mFile.getId(), "hls",
                quality, selectedTrackId, offlineConversionPlay, mChromecastPassthroughAC3, new ConnectionManager.OpenStreamListener() {
                    @Override
                    public void onOpenStream(StreamInfo streamInfo) {
                        mCallback.hideProgressDialog();
                        mCallback.onOpenCastHLSSuccess(streamInfo, "hls");
                    }

                    @Override
                    public void onGetAmeError(int errCode, List<String> amePlayerKeys) {
                        mCallback.hideProgressDialog();
                        mCallback.onOpenCastStreamAmeError(errCode, amePlayerKeys);
                    }

                    @Override
                    public void onGetError(int errCode) {
                        if (errCode == 105) {
                            mCallback.hideProgressDialog();
                            mCallback.onPermissionDenied();
                        } else if (errCode == 444 || errCode == 445 || errCode == 446
                                || errCode == 447 || errCode == 448 || errCode == 420) {
                            // transcoding errors are reported without falling back
                            mCallback.hideProgressDialog();
                            mCallback.onOpenCastStreamError(errCode);
                        } else if (errCode == 1400 || errCode == 1401) {
                            mCallback.hideProgressDialog();
                            handleParentControlError(errCode);
                        } else if (errCode == 449 || errCode == 450) {
                            mCallback.hideProgressDialog();
                            handleOfflineConversionPlayError(errCode, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openCastHLSStream(true);
                                }
                            });
                        } else if (mIsNeedTranscode) {
                            if (mIsNeedRemuxForChromecast && mIsSupportRemux) {
                                openCastRemuxStream(offlineConversionPlay);
                            } else {
                                openCastRawStream(offlineConversionPlay);
                            }
                        } else {
                            // Reached when HLS itself was a fallback from remux, which ends the
                            // chain.
                            mCallback.hideProgressDialog();
                            mCallback.onOpenCastStreamError(errCode);
                        }
                    }

                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException e) {
                        mCallback.onCertFingerprintError(e);
                    }
                });
    }

    /**
     * The initial true is always overwritten. Example: "hd_medium" with a frame bitrate of 3000000
     * gives 3000000 > 2097152, so true; "sd_low" with 400000 gives 400000 > 524288 false; any
     * other profile gives false unless transcoding is forced.
     */
    private boolean isNeedTranscode(String playProfile) {
        boolean result = true;
        if (isForcedTranscode()) {
            result = true;
        } else {
            final long frameBitrate = mFile.getFrameBitrate();
            if (playProfile.equals("hd_medium")
                    || playProfile.equals("sd_medium")) {
                result = (frameBitrate > 2097152L);
            } else if (playProfile.equals("hd_low")
                    || playProfile.equals("sd_low")) {
                result = (frameBitrate > 524288L);
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * The longer side is compared with 1920 and the shorter with 1080. Example: 2560x1440 gives
     * 2560 > 1920, forced; portrait 1080x1920 passes both checks, not forced; a square 1920x1920
     * takes the second branch, where width 1920 > 1080 forces it.
     */
    private boolean isForcedTranscode() {
        final String videoCodec = mFile.getVideoCodec();
        final double resolutionWidth = Double.parseDouble(mFile.getResolutionX());
        final double resolutionHeight = Double.parseDouble(mFile.getResolutionY());
        // HEVC or anything larger than 1920x1080 (in either orientation) must be transcoded
        return videoCodec.equals("hevc")
                || (resolutionWidth > resolutionHeight ? (resolutionWidth > 1920.0 ||
                        resolutionHeight > 1080.0)
                        : (resolutionHeight > 1920.0 ||
                                resolutionWidth > 1080.0));
    }

    /**
     * OK runs the given listener, which retries the same stream kind with offline conversion;
     * cancel only closes the dialog, and callers have already hidden progress.
     */
    private void handleOfflineConversionPlayError(int errCode, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(mContext)
                .setMessage(VSErrorCode.getErrStr(errCode))
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void handleParentControlError(int errCode) {
        // A null label is passed when there is no next video to skip to.
        String skipButtonText = mHaveNextVideo ? mContext.getString(R.string.str_parental_control_skip) : null;
        Utils.showParentalControlDialog(mContext, VSErrorCode.getErrStr(errCode),
                mContext.getString(android.R.string.ok), mContext.getString(android.R.string.cancel), skipButtonText
                , new ParentalControlCallback() {
                    @Override
                    public void OnPinCodeEntered() {
                        // Restarts the whole decision, recomputing the remux flag, rather than
                        // retrying only the stream kind that failed.
                        openCastStream();
                    }

                    @Override
                    public void OnSkipped() {
                        mCallback.onVideoSkipped();
                    }

                    // Nothing further happens because progress was hidden before the dialog
                    // opened.
                    @Override
                    public void OnCanceled() {
                    }
                });
    }

    /**
     * Success callbacks receive "mp4" for raw streams and "hls" for remux and HLS streams.
     */
    public interface OpenCastStreamListener {
        /**
         * Each open attempt calls this even when it is a fallback from an earlier one.
         */
        void showProgressDialog();

        void hideProgressDialog();

        void onOpenCastRawSuccess(StreamInfo streamInfo, String streamType);

        void onOpenCastRemuxSuccess(StreamInfo streamInfo, String streamType);

        void onOpenCastHLSSuccess(StreamInfo streamInfo, String streamType);

        void onPermissionDenied();

        void onOpenCastStreamError(int errCode);

        void onCertFingerprintError(CertificateFingerprintException e);

        void onOpenCastStreamAmeError(int errCode, List<String> amePlayerKeys);

        void onVideoSkipped();
    }
}
