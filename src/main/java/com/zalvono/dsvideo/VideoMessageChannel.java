/*
 * Exchanges JSON messages with a Cast receiver over one custom namespace. Outgoing commands
 * (identify, get_status and the three subtitle commands) are each wrapped in an envelope holding
 * version "1", a command name and an optional data object, and are handed to sendMessage. Incoming
 * messages arrive in onMessageReceived. A "challenge" hands its seed to the Authenticator, and the
 * first "status" after construction or after a challenge triggers onInitialize. Other messages
 * update cached fields that the getters expose. The Listener hears about a new video URI and about
 * each status, and gets one onDataChange call after a message that changed any media field.
 */
package com.zalvono.dsvideo;

import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoMessageChannel implements Cast.MessageReceivedCallback {

	/**
	 * Callbacks for the receiver handshake: onGetSeed runs for each challenge carrying a seed, and
	 * onInitialize runs on the first status message after construction or after a challenge.
	 */
	public interface Authenticator {
		public void onInitialize();
		public void onGetSeed(String seed);
	}

	private static final String KEY_COMMAND = "command";
	private static final String KEY_CLIENT_ID = "client_id";
	private static final String KEY_DATA = "data";
	private static final String KEY_VERSION = "version";
	/**
	 * The play state is read from the "state" key of incoming data, not from a key named "status".
	 */
	private static final String KEY_STATUS = "state";
	private static final String KEY_POSITION = "position";
	private static final String KEY_DURATION = "duration";
	private static final String KEY_VIDEO_URI = "video_uri";
	private static final String KEY_SUBTITLE_URI = "subtitle_uri";
	private static final String KEY_SUBTITLE_OFFSET = "subtitle_offset";
	private static final String KEY_SUBTITLE_SIZE = "subtitle_size";
	
	/**
	 * Only the value under KEY_REPEAT_ONE maps to REPEAT_ONE; KEY_REPEAT_NONE and every other
	 * value map to NONE.
	 */
	private static final String KEY_REPEAT = "repeat";
	private static final String KEY_REPEAT_NONE = "repeat_none";
	private static final String KEY_REPEAT_ONE = "repeat_one";

	private static final String COMMAND_SUBTITLE_OFFSET = "subtitle.offset";
	private static final String COMMAND_SUBTITLE_URI = "subtitle.uri";
	private static final String COMMAND_SUBTITLE_SIZE = "subtitle.size";
	private static final String KEY_RESUME = "resume";
	private static final String KEY_STOP = "stop";
	private static final String KEY_PAUSE = "pause";
	private static final String KEY_MODE = "mode";
	private static final String KEY_PLAY = "play";
	private static final String KEY_SEEK = "seek";
	

	private static final String TAG = VideoMessageChannel.class.getSimpleName();
	/**
	 * Used both for sending and by getNamespace, so the callback registration and every sent
	 * message share the same channel.
	 */
	private static final String NAMESPACE = "urn:x-cast:com.zalvono.dsvideo";

	/**
	 * Sent to the receiver inside every identify message.
	 */
	private final String mClientId;

	/**
	 * onVideoUriChange runs only when a received URI differs from the cached one; onStatusUpdate
	 * runs for every message carrying a state, changed or not; onDataChange runs at most once per
	 * message.
	 */
	public interface Listener {
		public void onVideoUriChange(String uri);

		public void onDataChange();

		public void onStatusUpdate(PlayStatus status);
	}

	public static enum PlayStatus {
		PLAYING,
		PAUSE,
		STOP,
		LOADING,
	}
	
	/**
	 * Incoming messages never produce REPEAT_ALL; it can only be set through
	 * setRepeatMode(RepeatMode).
	 */
	public static enum RepeatMode {
		NONE, 
		REPEAT_ALL, 
		REPEAT_ONE
	}
	
	private final GoogleApiClient mApiClient;
	/**
	 * Data object of the latest accepted message, replaced on every message that has both "data"
	 * and "type".
	 */
	private JSONObject mReceiveData;
	private Listener mListener;

	private final Authenticator mAuthenticator;

	private String mVideoUri;
	private String mVideoTitle;
	private String mPosterUri;
	private String mVideoId;
	private String mAudioId;
	private String mRemoteAddr;
	private String mCloseUri;
	private String mVideoType;
	private String mFileId;
	private String mSubtitleUri;

	private int mPosition;
	private int mDuration;

	private double mSubtitleOffset;
	private String mSubtitleSize;
	/**
	 * Stays true after the first status until a challenge resets it, so onInitialize fires again
	 * after each new challenge.
	 */
	private boolean mIsStatusInitial;
	private RepeatMode mRepeat;
	/**
	 * Defaults to false until a message carries a "seekable" value.
	 */
	private boolean mSeekable;

	public String getCloseUri() {
		return mCloseUri;
	}

	public String getRemoteAddr() {
		return mRemoteAddr;
	}

	public String getVideoType() {
		return mVideoType;
	}

	public String getVideoId() {
		return mVideoId;
	}

	public String getFileId() {
		return mFileId;
	}

	public String getAudioId() {
		return mAudioId;
	}

	public int getPlayPosition() {
		return mPosition;
	}

	public int getDuration() {
		return mDuration;
	}

	public double getSubtitleOffset() {
		return mSubtitleOffset;
	}

	public boolean seekable() {
		return mSeekable;
	}

	public VideoMessageChannel(GoogleApiClient apiClient, String clientId, Authenticator auth) {
		mIsStatusInitial = false;
		mPosition = 0;
		mDuration = 0;
		mSubtitleOffset = 0d;
		// Same default that subtitle_size sends for an empty size.
		mSubtitleSize = "medium";
		mRepeat = RepeatMode.NONE;

		mApiClient = apiClient;
		mClientId = clientId;
		mAuthenticator = auth;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * With no client the message is dropped silently. Delivery is asynchronous and a failed result
	 * is only logged, and any exception thrown while issuing the send is logged and swallowed, so
	 * callers never see an error.
	 */
	public void sendMessage(String message) {
		if (mApiClient == null)
			return;

		try {
			Cast.CastApi.sendMessage(mApiClient, NAMESPACE, message).setResultCallback(
				new ResultCallback<Status>() {
					@Override
					public void onResult(Status result) {
						if (!result.isSuccess()) {
							Log.e(TAG, "Sending message failed");
						}
					}
				});
		} catch (Exception e) {
			Log.e(TAG, "Exception while sending message", e);
		}
	}

	// Identify
	final public void identify(String platformVersion, int appVersion, String auth_key) throws IllegalStateException {

		// Builds {"version":"1","command":"identify","data":{platform, platform_version,
		// app_version, auth_key?, client_id}}; auth_key is left out when null.
		JSONObject messageJsonObject = null;
		JSONObject jobj = null;

		try {
			messageJsonObject = new JSONObject();
			messageJsonObject.put(KEY_VERSION, "1");
			messageJsonObject.put(KEY_COMMAND, "identify");

			jobj = new JSONObject();
			jobj.put("platform", "android");
			jobj.put("platform_version", platformVersion);
			jobj.put("app_version", appVersion);
			if (auth_key != null)
				jobj.put("auth_key", auth_key);
			jobj.put(KEY_CLIENT_ID, mClientId);
			messageJsonObject.put(KEY_DATA, jobj);
			sendMessage(messageJsonObject.toString());

		} catch (JSONException e) {
			Log.e(TAG, "Cannot create object identify", e);
		}
	}

	// getStatus
	final public void getStatus() throws IllegalStateException {
		JSONObject messageJsonObject = null;

		try {
			messageJsonObject = new JSONObject();
			messageJsonObject.put(KEY_VERSION, "1");
			messageJsonObject.put(KEY_COMMAND, "get_status");
			sendMessage(messageJsonObject.toString());

		} catch (JSONException e) {
			Log.e(TAG, "Cannot create object getStatus", e);
		}
	}

	/**
	 * Sends the offset under "offset" with command subtitle.offset; the cached mSubtitleOffset is
	 * not changed here and only follows values reported back in incoming messages.
	 */
	final public void subtitle_sync(double time) {
		JSONObject messageJsonObject = null;

		try {
			messageJsonObject = new JSONObject();
			messageJsonObject.put(KEY_VERSION, "1");
			messageJsonObject.put(KEY_COMMAND, COMMAND_SUBTITLE_OFFSET);
			
			JSONObject jObj = new JSONObject();			
			jObj.put("offset", time);
			
			messageJsonObject.put(KEY_DATA, jObj);
			sendMessage(messageJsonObject.toString());

		} catch (JSONException e) {
			Log.e(TAG, "Cannot create object to subtitle sync ", e);
		}
	}
	
	final public void subtitle_uri(String uri) {
		JSONObject messageJsonObject = null;

		try {
			messageJsonObject = new JSONObject();
			messageJsonObject.put(KEY_VERSION, "1");
			messageJsonObject.put(KEY_COMMAND, COMMAND_SUBTITLE_URI);
			
			JSONObject jObj = new JSONObject();
			
			// A null URI is sent as an empty string, so the key is always present in the data.
			if(uri!=null) {
				jObj.put(KEY_SUBTITLE_URI, uri);
			} else {
				jObj.put(KEY_SUBTITLE_URI, "");
			}
			
			
			messageJsonObject.put(KEY_DATA, jObj);
			sendMessage(messageJsonObject.toString());

		} catch (JSONException e) {
			Log.e(TAG, "Cannot create object to subtitle sync ", e);
		}
	}
	
	final public void subtitle_size(String size) {
		JSONObject messageJsonObject = null;

		try {
			messageJsonObject = new JSONObject();
			messageJsonObject.put(KEY_VERSION, "1");
			messageJsonObject.put(KEY_COMMAND, COMMAND_SUBTITLE_SIZE);
			
			JSONObject jObj = new JSONObject();
			// Null or empty size falls back to "medium" before sending.
			if (TextUtils.isEmpty(size)) size = "medium";  // default
			jObj.put("size", size);			
			messageJsonObject.put(KEY_DATA, jObj);
			
			sendMessage(messageJsonObject.toString());

		} catch (JSONException e) {
			Log.e(TAG, "Cannot create object to subtitle size ", e);
		}
	}

	final public String getVideoTitle() {
		return mVideoTitle;
	}

	final public String getVideoUri() {
		return mVideoUri;
	}

	final public String getPosterUri() {
		return mPosterUri;
	}

	final public String getSubtitleUri() {
		return mSubtitleUri;
	}

	final public String getSubtitleSize() {
		return mSubtitleSize;
	}

	public RepeatMode getRepeat() {
		return mRepeat;
	}

	public void setRepeatMode(RepeatMode mode) {
		mRepeat = mode;
	}

	/**
	 * true gives REPEAT_ONE, false gives NONE; this overload never yields REPEAT_ALL.
	 */
	public void setRepeatMode(boolean repeatOne) {
		if (repeatOne)
			mRepeat = RepeatMode.REPEAT_ONE;
		else
			mRepeat = RepeatMode.NONE;
	}

	@Override
	public void onMessageReceived(CastDevice device, String namespace, String message) {
		JSONObject jsonObject;
		PlayStatus status;
		RepeatMode repeat;

		try {
			jsonObject = new JSONObject(message);
		} catch (JSONException e) {
			// An unparsable message becomes an empty object, which fails the key check below and
			// is ignored.
			jsonObject = new JSONObject();
		}

		try {
			if (jsonObject != null && jsonObject.has(KEY_DATA) && jsonObject.has("type")) {

				mReceiveData = jsonObject.getJSONObject(KEY_DATA);

				// handle authenticate
				if (jsonObject.getString("type").equals("challenge") && mReceiveData.has("seed")) {
					mIsStatusInitial = false;
					String seed = mReceiveData.getString("seed");
					mAuthenticator.onGetSeed(seed);
					return;
				}

				if (jsonObject.getString("type").equals("status") && !mIsStatusInitial) {
					mIsStatusInitial = true;
					mAuthenticator.onInitialize();
				}

				// Poster and title are cached before the listener check, so their getters stay
				// current even when no listener is set.
				if (mReceiveData.has("poster_uri")) {
					mPosterUri = mReceiveData.getString("poster_uri");
				}

				if (mReceiveData.has("title")) {
					mVideoTitle = mReceiveData.getString("title");
				}

				// Without a listener, position, duration, URIs, ids, repeat mode and the other
				// fields below are not updated.
				if (mListener == null)
					return;

				// position
				if (mReceiveData.has(KEY_POSITION)) {
					// Seconds arrive as a double and are truncated, so 12.9 becomes 12.
					mPosition = (int) (mReceiveData.getDouble(KEY_POSITION));
				}

				// duration
				if (mReceiveData.has(KEY_DURATION)) {
					mDuration = (int) (mReceiveData.getDouble(KEY_DURATION));
				}

				// video uri
				boolean bIsMediaChange = false;
				if (mReceiveData.has(KEY_VIDEO_URI)) {
					String newUri = mReceiveData.getString(KEY_VIDEO_URI);
					// A new or first URI calls onVideoUriChange and counts as a media change; a
					// missing key clears a cached URI and counts as a change without calling
					// onVideoUriChange.
					if (mVideoUri == null || !mVideoUri.equals(newUri)) {
						mVideoUri = newUri;
						mListener.onVideoUriChange(newUri);
						bIsMediaChange = true;
					}
				} else if (mVideoUri != null) {
					mVideoUri = null;
					bIsMediaChange = true;
				}

				// subtitle uri
				if (mReceiveData.has(KEY_SUBTITLE_URI)) {
					String newSubtitle = mReceiveData.getString(KEY_SUBTITLE_URI);
					if (mSubtitleUri == null || !mSubtitleUri.equals(newSubtitle)) {
						mSubtitleUri = newSubtitle;
						bIsMediaChange = true;
					}
				} else if (mSubtitleUri != null) {
					mSubtitleUri = null;
					bIsMediaChange = true;
				}

				if (mReceiveData.has("remote_addr")) {
					mRemoteAddr = mReceiveData.getString("remote_addr");
				}

				if (mReceiveData.has("close_uri")) {
					mCloseUri = mReceiveData.getString("close_uri");
				}

				// This is the "type" inside data, separate from the top-level message type checked
				// above.
				if (mReceiveData.has("type")) {
					mVideoType = mReceiveData.getString("type");
				}

				// subtitle offset
				if (mReceiveData.has(KEY_SUBTITLE_OFFSET)) {
					double offset = mReceiveData.getDouble(KEY_SUBTITLE_OFFSET);
					// Exact double comparison; a missing key resets a nonzero offset to 0 and
					// counts as a change.
					if (offset != mSubtitleOffset) {
						mSubtitleOffset = offset;
						bIsMediaChange = true;
					}

				} else if (mSubtitleOffset != 0d) {
					mSubtitleOffset = 0d;
					bIsMediaChange = true;
				}
				
				
				// subtitle size
				if (mReceiveData.has(KEY_SUBTITLE_SIZE)) {
					String size = mReceiveData.getString(KEY_SUBTITLE_SIZE);
					if (!TextUtils.equals(size, mSubtitleSize)) {
						mSubtitleSize = size;
						bIsMediaChange = true;
					}

				}

				// Ids are cleared when missing from "extra", but all three are kept if "extra"
				// itself is absent. A JSONException here or later skips the rest of the message,
				// including onDataChange, while fields already set stay updated.
				if (mReceiveData.has("extra")) {
					JSONObject json = mReceiveData.getJSONObject("extra");
					if (json != null) {
						// videoId
						if (json.has("video_id")) {
							String newId = json.getString("video_id");
							if (mVideoId == null || !mVideoId.equals(newId)) {
								mVideoId = newId;
								bIsMediaChange = true;
							}
						} else if (mVideoId != null) {
							mVideoId = null;
							bIsMediaChange = true;
						}
						// fileId
						if (json.has("file_id")) {
							String newId = json.getString("file_id");
							if (mFileId == null || !mFileId.equals(newId)) {
								mFileId = newId;
								bIsMediaChange = true;
							}
						} else if (mFileId != null) {
							mFileId = null;
							bIsMediaChange = true;
						}
						// audioId
						if (json.has("audio_id")) {
							String newId = json.getString("audio_id");
							if (mAudioId == null || !mAudioId.equals(newId)) {
								mAudioId = newId;
								bIsMediaChange = true;
							}
						} else if (mAudioId != null) {
							mAudioId = null;
							bIsMediaChange = true;
						}
					}
				}

				// update player status
				if (mReceiveData.has(KEY_STATUS)) {
					String strStatus = mReceiveData.getString(KEY_STATUS);
					status = getPlayStatusFromString(strStatus);
					mListener.onStatusUpdate(status);
				}

				// repeat mode
				if (mReceiveData.has(KEY_REPEAT)) {
					String strRepeat = mReceiveData.getString(KEY_REPEAT);
					repeat = getRepeatModeFromString(strRepeat);
					mRepeat = repeat;

				} else {
					// A message without a repeat key resets the mode to NONE, overriding any mode
					// set locally with setRepeatMode.
					mRepeat = RepeatMode.NONE;
				}
				
				//seekable
				if (mReceiveData.has("seekable")) {
					// Read as a number: 1 gives true and 0 gives false; a non-numeric value throws
					// and ends processing of the message.
					mSeekable = mReceiveData.getDouble("seekable")!=0d? true : false;
				}

				// Fired once, after every field is updated, so the listener reads a consistent
				// state through the getters.
				if (bIsMediaChange) {
					mListener.onDataChange();
				}
			}// end of if data check
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Case-insensitive match; any unrecognised string such as "buffering" maps to STOP.
	 */
	private PlayStatus getPlayStatusFromString(String strStatus) {

		if (strStatus.equalsIgnoreCase("PLAYING")) {
			return PlayStatus.PLAYING;
		} else if (strStatus.equalsIgnoreCase("PAUSED")) {
			return PlayStatus.PAUSE;
		} else if (strStatus.equalsIgnoreCase("STOPPED")) {
			return PlayStatus.STOP;
		} else if (strStatus.equalsIgnoreCase("LOADING")) {
			return PlayStatus.LOADING;
		} else {
			return PlayStatus.STOP;
		}
	}

	private RepeatMode getRepeatModeFromString(String strRepeat) {
		if (strRepeat.equalsIgnoreCase(KEY_REPEAT_NONE))
			return RepeatMode.NONE;
		else if (strRepeat.equalsIgnoreCase(KEY_REPEAT_ONE))
			return RepeatMode.REPEAT_ONE;
		else
			return RepeatMode.NONE;
	}

	public String getNamespace() {
		return NAMESPACE;
	}
}
