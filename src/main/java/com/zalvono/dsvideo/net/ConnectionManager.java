/*
 * Static facade between the app and the server's web API. Each request method builds one
 * NetworkTask, attaches a completion callback, a network-unavailable callback and a
 * generic-exception callback, then starts the task on the shared thread pool. The callbacks turn
 * the result into calls on a caller-supplied listener: an error embedded in the value object
 * becomes a code, and a thrown exception goes through handleException or a local mapping. Other
 * methods read addresses from the WebAPI singleton, probe API max versions to choose older or
 * newer task variants, and build direct web API URLs carrying the session id. The only shared
 * mutable state is a counter that caps concurrent playback-status requests.
 */
package com.zalvono.dsvideo.net;

import android.accounts.NetworkErrorException;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.VideoItem;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.exception.WebApiException;
import com.zalvono.dsvideo.filter.FilterData;
import com.zalvono.dsvideo.model.LoginData;
import com.zalvono.dsvideo.net.controller.FetchDeviceListTask;
import com.zalvono.dsvideo.net.controller.GetRemoteDeviceVolumeTask;
import com.zalvono.dsvideo.net.controller.PlaybackPauseTask;
import com.zalvono.dsvideo.net.controller.PlaybackPlayTask;
import com.zalvono.dsvideo.net.controller.PlaybackPlayTask2;
import com.zalvono.dsvideo.net.controller.PlaybackRepeatTask;
import com.zalvono.dsvideo.net.controller.PlaybackSeekTask;
import com.zalvono.dsvideo.net.controller.PlaybackStatusTask;
import com.zalvono.dsvideo.net.controller.PlaybackStopTask;
import com.zalvono.dsvideo.net.controller.SetPasswordTask;
import com.zalvono.dsvideo.net.controller.SetRemoteDeviceVolumeTask;
import com.zalvono.dsvideo.net.controller.TestPasswordTask;
import com.zalvono.dsvideo.net.dtv.CloseLiveStreamTask;
import com.zalvono.dsvideo.net.dtv.CreateRepeatScheduleTask;
import com.zalvono.dsvideo.net.dtv.CreateScheduleTask;
import com.zalvono.dsvideo.net.dtv.CreateUserDefineScheduleTask;
import com.zalvono.dsvideo.net.dtv.DeleteScheduleTask;
import com.zalvono.dsvideo.net.dtv.DeleteUserDefineScheduleTask;
import com.zalvono.dsvideo.net.dtv.DownloadHLSPlayListTask;
import com.zalvono.dsvideo.net.dtv.EditRepeatScheduleTask;
import com.zalvono.dsvideo.net.dtv.EditUserDefineScheduleTask;
import com.zalvono.dsvideo.net.dtv.FetchChannelListTask;
import com.zalvono.dsvideo.net.dtv.FetchProgramListTask;
import com.zalvono.dsvideo.net.dtv.FetchRepeatScheduleInfoTask;
import com.zalvono.dsvideo.net.dtv.FetchScheduleListTask;
import com.zalvono.dsvideo.net.dtv.FetchTunerListTask;
import com.zalvono.dsvideo.net.dtv.FetchUserDefineScheduleInfoTask;
import com.zalvono.dsvideo.net.dtv.GetStreamChannelTask;
import com.zalvono.dsvideo.net.dtv.OpenLiveStreamTask;
import com.zalvono.dsvideo.net.dtv.SetStreamChannelTask;
import com.zalvono.dsvideo.net.offline.CreateOfflineConversionTask;
import com.zalvono.dsvideo.net.offline.DeleteOfflineConversionTask;
import com.zalvono.dsvideo.net.offline.ListOfflineConversionTask;
import com.zalvono.dsvideo.net.offline.RestartAllOfflineConversionTask;
import com.zalvono.dsvideo.net.offline.RestartOfflineConversionTask;
import com.zalvono.dsvideo.net.offline.StopAllOfflineConversionTask;
import com.zalvono.dsvideo.net.offline.StopOfflineConversionTask;
import com.zalvono.dsvideo.net.video.AddVideoToCollectionTask;
import com.zalvono.dsvideo.net.video.CloseStreamTask;
import com.zalvono.dsvideo.net.video.CloseStreamUrlTask;
import com.zalvono.dsvideo.net.video.CreateCollectionTask;
import com.zalvono.dsvideo.net.video.CreateCollectionV2Task;
import com.zalvono.dsvideo.net.video.CreateSmartCollectionTask;
import com.zalvono.dsvideo.net.video.DeleteCollectionTask;
import com.zalvono.dsvideo.net.video.DeleteVideoTask;
import com.zalvono.dsvideo.net.video.DownloadSubtitleTask;
import com.zalvono.dsvideo.net.video.EditCollectionTask;
import com.zalvono.dsvideo.net.video.EditCollectionV2Task;
import com.zalvono.dsvideo.net.video.FetchAudioTrackListTask;
import com.zalvono.dsvideo.net.video.FetchCollectionInfoV2Task;
import com.zalvono.dsvideo.net.video.FetchCollectionListTask;
import com.zalvono.dsvideo.net.video.FetchCollectionVideoListTask;
import com.zalvono.dsvideo.net.video.FetchFolderContentTask;
import com.zalvono.dsvideo.net.video.FetchHomeVideoTimelineTask;
import com.zalvono.dsvideo.net.video.FetchLibraryListTask;
import com.zalvono.dsvideo.net.video.FetchMetadataTask;
import com.zalvono.dsvideo.net.video.FetchMetadataV2Task;
import com.zalvono.dsvideo.net.video.FetchPlaybackSettingTask;
import com.zalvono.dsvideo.net.video.FetchRecordingListTask;
import com.zalvono.dsvideo.net.video.FetchRecordingVideoListTask;
import com.zalvono.dsvideo.net.video.FetchSearchVideoListTask;
import com.zalvono.dsvideo.net.video.FetchSubtitleListV2Task;
import com.zalvono.dsvideo.net.video.FetchSubtitleOffsetTask;
import com.zalvono.dsvideo.net.video.FetchTVShowEpisodeTask;
import com.zalvono.dsvideo.net.video.FetchVideoInfoTask;
import com.zalvono.dsvideo.net.video.FetchVideoListV1Task;
import com.zalvono.dsvideo.net.video.FetchVideoListV2Task;
import com.zalvono.dsvideo.net.video.FetchVideoShareDataTask;
import com.zalvono.dsvideo.net.video.FetchVideoStationInfoTask;
import com.zalvono.dsvideo.net.video.FetchWatchStatusTask;
import com.zalvono.dsvideo.net.video.OpenStreamTask;
import com.zalvono.dsvideo.net.video.OpenStreamTask2;
import com.zalvono.dsvideo.net.video.RemoveVideoFromCollectionTask;
import com.zalvono.dsvideo.net.video.SavePlaybackSettingTask;
import com.zalvono.dsvideo.net.video.SearchSubtitleTask;
import com.zalvono.dsvideo.net.video.SetSubtitleOffsetTask;
import com.zalvono.dsvideo.net.video.SetVideoIsWatchedTask;
import com.zalvono.dsvideo.net.video.SetVideoRatingTask;
import com.zalvono.dsvideo.net.video.SetVideoShareStateTask;
import com.zalvono.dsvideo.net.video.SetWatchStatusTask;
import com.zalvono.dsvideo.setting.AmeManager;
import com.zalvono.dsvideo.utils.SynologyLog;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.dsvideo.vos.BaseVo2;
import com.zalvono.dsvideo.vos.EncryptVo;
import com.zalvono.dsvideo.vos.ErrorCodeVo;
import com.zalvono.dsvideo.vos.ErrorCodeVo2;
import com.zalvono.dsvideo.vos.LoginVo;
import com.zalvono.dsvideo.vos.QueryVo;
import com.zalvono.dsvideo.vos.controller.ControllerPlaybackErrVo;
import com.zalvono.dsvideo.vos.controller.ControllerPlaybackVo;
import com.zalvono.dsvideo.vos.controller.DeviceListVo;
import com.zalvono.dsvideo.vos.controller.DeviceVolumeVo;
import com.zalvono.dsvideo.vos.controller.PasswordCorrectVo;
import com.zalvono.dsvideo.vos.controller.PlaybackStatusVo;
import com.zalvono.dsvideo.vos.dtv.ChannelListVo;
import com.zalvono.dsvideo.vos.dtv.LiveStreamVo;
import com.zalvono.dsvideo.vos.dtv.ProgramListVo;
import com.zalvono.dsvideo.vos.dtv.RepeatScheduleInfoVo;
import com.zalvono.dsvideo.vos.dtv.ScheduleListVo;
import com.zalvono.dsvideo.vos.dtv.StreamChannelVo;
import com.zalvono.dsvideo.vos.dtv.TunerListVo;
import com.zalvono.dsvideo.vos.dtv.UserDefineScheduleVo;
import com.zalvono.dsvideo.vos.offline.OfflineConversionErrorVo;
import com.zalvono.dsvideo.vos.offline.OfflineConversionVo;
import com.zalvono.dsvideo.vos.timeline.TimelineVo;
import com.zalvono.dsvideo.vos.video.AudioTrackVo;
import com.zalvono.dsvideo.vos.video.CollectionInfoVo;
import com.zalvono.dsvideo.vos.video.CollectionListVo;
import com.zalvono.dsvideo.vos.video.DownloadedSubtitleVo;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.dsvideo.vos.video.GroupVo;
import com.zalvono.dsvideo.vos.video.IdVo;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.dsvideo.vos.video.MetadataVo;
import com.zalvono.dsvideo.vos.video.PlaybackSettingVo;
import com.zalvono.dsvideo.vos.video.StreamInfo;
import com.zalvono.dsvideo.vos.video.StreamInfoVo;
import com.zalvono.dsvideo.vos.video.StreamInfoVo2;
import com.zalvono.dsvideo.vos.video.SubtitleOffsetVo;
import com.zalvono.dsvideo.vos.video.SubtitleSearchResultVo;
import com.zalvono.dsvideo.vos.video.SubtitleV2Vo;
import com.zalvono.dsvideo.vos.video.VideoShareDataVo;
import com.zalvono.dsvideo.vos.video.VideoV2Vo;
import com.zalvono.dsvideo.vos.video.VsInfo;
import com.zalvono.dsvideo.vos.video.WatchStatusVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;
import com.zalvono.sylib.syhttp3.relay.RelayException;
import com.zalvono.sylib.syhttp3.relay.RelayRecord;
import com.zalvono.sylib.syhttp3.relay.RelayRecordKey;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;
import com.zalvono.sylib.syhttp3.util.CgiEncryption;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static and nothing is instantiated. Callers invoke the methods directly and
 * receive results only through listeners, or, for the URL builders, as a returned string that may
 * be null.
 */
public class ConnectionManager {
    private static final String TAG = ConnectionManager.class.getSimpleName();
    /**
     * Upper bound on playbackStatus tasks counted as in flight. Once the counter reaches this
     * value, further status requests are dropped, not queued.
     */
    private static final int GET_PLAYBACK_STATUS_MAX = 4;
    /**
     * Number of playbackStatus tasks launched and not yet finished. It is raised after each launch
     * and lowered by whichever of the task's three callbacks fires. Every exit path of a status
     * task must lower it exactly once, or the cap drifts and status requests stop or pile up.
     */
    private static int mGetPlaybackStatusCount = 0;

    /**
     * Joins host and port of the resolved real URL, not of the address the user typed. For
     * example, a real URL with host h and port 5001 gives "h:5001".
     */
    public static String getServerAddr() {
        return getRealIp() + ":" + getPort();
    }

    /**
     * Host exactly as configured in WebAPI's URL, before any relay resolution.
     * getRelayConnectivity uses this value, together with the https flag, to key relay records.
     */
    public static String getUserInputAddress() {
        return WebAPI.getInstance().getURL().getHost();
    }

    /**
     * Host of the URL WebAPI actually connects to after resolution, which can differ from
     * getUserInputAddress when a relay or other route is in use.
     */
    public static String getRealIp() {
        return WebAPI.getInstance().getRealURL().getHost();
    }

    /**
     * Port of the same resolved URL that getRealIp reads. getServerAddr pairs the two, so both
     * always describe one endpoint.
     */
    public static int getPort() {
        return WebAPI.getInstance().getRealURL().getPort();
    }

    /**
     * Https flag from WebAPI. It selects the relay record key and is passed to
     * RelayUtil.getRealURL in every URL builder below.
     */
    public static boolean isHttps() {
        return WebAPI.getInstance().isHttps();
    }

    /**
     * Looks up the relay record stored under the user-typed host and the https flag, and returns
     * that record's connectivity value.
     */
    public static int getRelayConnectivity() {
        RelayRecord record = RelayUtil.getRelayRecord(RelayRecordKey.getInstanceWithCorrectHttps(getUserInputAddress(), isHttps()));
        // When no relay record exists, 0 is returned instead of dereferencing null.
        return record == null ? 0 : record.getConnectivity();
    }

    /**
     * Highest version the server advertises for the named API. It throws IOException when the API
     * information cannot be obtained, and each isSupport helper below treats that as not
     * supported.
     */
    public static int getApiMaxVersion(String api) throws IOException {
        return WebAPI.getInstance().getApiMaxVersion(api);
    }

    /**
     * Reports the recording API as available whenever looking it up does not throw. The check
     * ignores the API's version. Any IOException, including UnsupportApiException, yields false
     * after the stack trace is printed.
     */
    public static boolean isSupportByChannelOrProgram() {
        boolean result = true;
        try {
            WebAPI.getInstance().getKnownAPI("SYNO.VideoStation2.TVRecording");
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * True only when the Movie API's max version is 2 or more. For example, version 1 gives false,
     * version 3 gives true, and a failed lookup leaves the initial false.
     */
    public static boolean isSupportWatchRatio() {
        boolean isSupport = false;
        try {
            if (getApiMaxVersion("SYNO.VideoStation.Movie") >= 2) {
                isSupport = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSupport;
    }

    /**
     * Sharing support is judged by the Collection API reaching version 2. A lookup failure counts
     * as unsupported.
     */
    public static boolean isSupportSharing() {
        boolean isSupport = false;
        try {
            if (getApiMaxVersion("SYNO.VideoStation.Collection") >= 2) {
                isSupport = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSupport;
    }

    /**
     * Applies the same Collection API version-2 threshold as isSupportSharing, so the two checks
     * always return the same answer.
     */
    public static boolean isSupportSmartCollection() {
        boolean isSupport = false;
        try {
            if (getApiMaxVersion("SYNO.VideoStation.Collection") >= 2) {
                isSupport = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSupport;
    }

    /**
     * Automatic subtitle download needs the Subtitle API at version 4 or above.
     * getAutoDLSubtitleUrl builds its URL with version=4 to match this threshold.
     */
    public static boolean isSupportAutoDownloadSubtitle() {
        boolean isSupport = false;
        try {
            if (getApiMaxVersion("SYNO.VideoStation.Subtitle") >= 4) {
                isSupport = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSupport;
    }

    /**
     * Session id that every URL builder below appends as _sid. It is read on each call, so a URL
     * built after a new login carries the new session.
     */
    public static String getSessionId() {
        return WebAPI.getInstance().getSessionId();
    }

    /**
     * Shared mapping from thrown exceptions to listener callbacks. UnsupportApiException is tested
     * before the null check, so it opens the login page even for fire-and-forget callers that pass
     * null. Every other case needs a listener. Order matters: a certificate-fingerprint failure
     * reaches onCertFingerprintError before the general SSL test, WebApiException forwards the
     * server's own code, and anything else becomes 889.
     */
    public static void handleException(final Exception e, final OnGetErrorListener listener) {
        if(e instanceof UnsupportApiException){
            Utils.showLoginPage();
            return;
        }

        // Fire-and-forget callers pass null. Once the login-page redirect has been ruled out,
        // there is no one left to notify.
        if (listener == null) {
            return;
        }

        if (e instanceof CertificateFingerprintException) {
            listener.onCertFingerprintError((CertificateFingerprintException) e);
        } else if(Utils.isSSLException(e)){
            listener.onGetError(ErrorCode.ERROR_SSL);
        } else if (e instanceof WebApiException) {
            listener.onGetError(((WebApiException) e).getErrorCode());
        } else {
            listener.onGetError(889);
        }
    }

    /**
     * Starts the logout task with no callbacks attached, so the caller never learns whether logout
     * succeeded or failed.
     */
    public static void logout() {
        // executeOnExecutor with AsyncTask's thread pool lets this task run alongside the other
        // requests. AsyncTask.execute() would instead run tasks one at a time on a serial
        // executor, and every method here launches this way.
        new DoLogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Queries the server's API information, which is needed before a session exists. It reports
     * network failures and most exceptions as code 3, while calls made after login use 2. One
     * relay failure is singled out. The task is returned, so the caller keeps a handle on the
     * running request.
     */
    public static NetworkTask<Void, Void, QueryVo> fetchQuery(final FetchQueryListener listener) {
        NetworkTask<Void, Void, QueryVo> task = new FetchQueryAllTask();
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<QueryVo>() {
            @Override
            public void onComplete(QueryVo vo) {
                // A completed request can still carry a server-side error inside the value object.
                // Only a null error counts as success here and in the callbacks below that test
                // getError().
                if (vo.getError() == null) {
                    listener.onFetchQuery(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(3);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                // A RelayException whose errno is 19 becomes code 11, and the early return skips
                // the certificate and SSL tests. Other relay failures fall through to the generic
                // code 3.
                if (e instanceof RelayException && ((RelayException)e).getErrno() == 19) {
                    listener.onGetError(11);
                    return;
                }
                if (e instanceof CertificateFingerprintException) {
                    listener.onCertFingerprintError((CertificateFingerprintException) e);
                } else if(Utils.isSSLException(e)){
                    listener.onGetError(ErrorCode.ERROR_SSL);
                } else {
                    // Unlike handleException, this handler gives WebApiException no special case.
                    // Any failure that is neither certificate nor SSL related becomes 3.
                    listener.onGetError(3);
                }
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Runs TestSessionTask and hands the returned BaseVo to onTestSessionSucceed when it carries
     * no error; otherwise it passes on the server code. Exceptions use the same pre-login mapping
     * as fetchQuery, without the relay special case. The listener is called without a null check,
     * so it must be non-null.
     */
    public static NetworkTask<Void, Void, BaseVo> testSession(final TestSessionListener listener) {
        NetworkTask<Void, Void, BaseVo> task = new TestSessionTask();
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                if (vo.getError() == null) {
                    listener.onTestSessionSucceed(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(3);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                if (e instanceof CertificateFingerprintException) {
                    listener.onCertFingerprintError((CertificateFingerprintException) e);
                } else if (Utils.isSSLException(e)) {
                    listener.onGetError(ErrorCode.ERROR_SSL);
                } else {
                    listener.onGetError(3);
                }
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Runs FetchEncryptInfoTask and passes the EncryptVo on when it carries no error. The callback
     * shape matches testSession, except that the generic handler notifies the listener before
     * logging, which only changes the order of log output.
     */
    public static NetworkTask<Void, Void, EncryptVo> fetchEncryptInfo(final FetchEncryptInfoListener listener) {
        NetworkTask<Void, Void, EncryptVo> task = new FetchEncryptInfoTask();
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<EncryptVo>() {
            @Override
            public void onComplete(EncryptVo vo) {
                if (vo.getError() == null) {
                    listener.onFetchEncryptInfo(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(3);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                if (e instanceof CertificateFingerprintException) {
                    listener.onCertFingerprintError((CertificateFingerprintException) e);
                } else if(Utils.isSSLException(e)){
                    listener.onGetError(ErrorCode.ERROR_SSL);
                } else {
                    listener.onGetError(3);
                }
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Runs DoLoginTask with the given login data and CgiEncryption helper, and forwards the whole
     * LoginVo on success. Network failures and all exceptions other than certificate or SSL ones
     * collapse into code 3. A caller therefore cannot tell an unreachable host from, say, an
     * IOException in the task.
     */
    public static NetworkTask<Void, Void, LoginVo> doLogin(LoginData loginData, CgiEncryption encryption, final LoginListener listener) {
        NetworkTask<Void, Void, LoginVo> task = new DoLoginTask(loginData, encryption);

        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<LoginVo>() {
            @Override
            public void onComplete(LoginVo vo) {
                if (vo.getError() == null) {
                    listener.onLoginSuccess(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(3);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                if (e instanceof CertificateFingerprintException) {
                    listener.onCertFingerprintError((CertificateFingerprintException) e);
                } else if(Utils.isSSLException(e)){
                    listener.onGetError(ErrorCode.ERROR_SSL);
                } else {
                    listener.onGetError(3);
                }
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Fetches server info through FetchVideoStationInfoTask, and is the only request here written
     * with lambdas besides openStream2. The completion callback passes VsInfo on without checking
     * for an embedded error, so failures reach the listener only through the exception callbacks.
     * The parameter is named listener1, which the lambdas capture.
     */
    public static NetworkTask<Void, Void, VsInfo> getInfo(final VideoStationInfoListener listener1) {
        FetchVideoStationInfoTask task = new FetchVideoStationInfoTask();
        task.setOnCompleteListener(vsInfo -> {
            Log.d(TAG, "get VideoStation info Complete");
            listener1.onGetVideoStationInfo(vsInfo);
        });

        task.setOnNetworkUnavailableListener(e -> {
            Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
            listener1.onGetError(3);
        });

        task.setOnGenericExceptionListener(e -> {
            Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
            // WebApiException is tested first, so a server code wins over SSL detection, which is
            // the reverse of handleException's order.
            if (e instanceof WebApiException) {
                listener1.onGetError(((WebApiException) e).getErrorCode());
            } else if (e instanceof CertificateFingerprintException) {
                listener1.onCertFingerprintError((CertificateFingerprintException) e);
            } else if(Utils.isSSLException(e)){
                listener1.onGetError(ErrorCode.ERROR_SSL);
            } else if (e instanceof UnsupportApiException) {
                listener1.onGetError(5);
            } else {
                listener1.onGetError(3);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Fetches episodes for a show, filtered by FilterData. The VideoItems result is forwarded with
     * no error check. The method returns nothing, so the caller cannot keep or cancel the task. A
     * network failure is reported as 2, and other exceptions go through handleException.
     */
    public static void getTVShowInfo(String id, String showId, FilterData data, final VideoListListener listener) {
        FetchTVShowEpisodeTask task = new FetchTVShowEpisodeTask(id, showId, data);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<VideoItems>() {
            @Override
            public void onComplete(VideoItems
                                           vo) {
                Log.d(TAG, "get TV show info Complete");
                listener.onGetVideoList(vo);
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                // Calls made after login report an unavailable network as code 2, whereas the
                // login-phase calls above use 3.
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches details for one video of the given type through FetchVideoInfoTask. The result
     * arrives as VideoItems and is forwarded without inspecting any error. Unlike getTVShowInfo,
     * the running task is returned to the caller.
     */
    public static NetworkTask<Void, Void, VideoItems> getVideoInfo(Common.VideoType type, String id, final VideoListListener listener) {
        FetchVideoInfoTask task = new FetchVideoInfoTask(type, id);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<VideoItems>() {
            @Override
            public void onComplete(VideoItems
                                           vo) {
                Log.d(TAG, "get Video info Complete");
                listener.onGetVideoList(vo);
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Fetches metadata for one type and category within a library. A MetadataVo whose error is set
     * is turned into onGetError with that code, and exceptions go through handleException with the
     * same listener.
     */
    public static NetworkTask<Void, Void, MetadataVo> getMetaByTypeAndCategory(Common.VideoType type, Common.VideoCategory category, String libraryId, final MetadataListener listener) {
        FetchMetadataTask task = new FetchMetadataTask(type, category, libraryId);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<MetadataVo>() {
            @Override
            public void onComplete(MetadataVo vo) {
                Log.d(TAG, "get Metadata Complete");
                if (vo.getError() == null) {
                    listener.onGetMetadata(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Chooses the request variant by server capability. When the parental-control API at version 1
     * is supported, it takes the newer openStream2 path with AME error handling; otherwise it
     * takes the older path. isCast is fixed to false here, and openCastStream differs only by
     * passing true.
     */
    public static NetworkTask openStream(String id, String format, String audioCodec, String audioStream, boolean useRelay, boolean forceOpen, final OpenStreamListener listener) {
        if (Utils.isSupportedWebAPI("SYNO.VideoStation2.ParentalControl", 1)) {
            // Both eight-argument overloads are private. The extra isCast argument selects them,
            // so this call cannot recurse into the public seven-argument method.
            return openStream2(id, format, audioCodec, audioStream, false, useRelay, forceOpen, listener);
        } else {
            return openStream(id, format, audioCodec, audioStream, false, useRelay, forceOpen, listener);
        }
    }

    /**
     * Same capability switch as openStream, but requests a stream for casting by passing isCast as
     * true to whichever variant is chosen.
     */
    public static NetworkTask openCastStream(String id, String format, String audioCodec, String audioStream, boolean useRelay, boolean forceOpen, final OpenStreamListener listener) {
        if (Utils.isSupportedWebAPI("SYNO.VideoStation2.ParentalControl", 1)) {
            return openStream2(id, format, audioCodec, audioStream, true, useRelay, forceOpen, listener);
        } else {
            return openStream(id, format, audioCodec, audioStream, true, useRelay, forceOpen, listener);
        }
    }

    /**
     * Older stream-opening path built on OpenStreamTask. A null result is reported as 889 rather
     * than dereferenced. On success, only the StreamInfo data is passed to the listener, not the
     * wrapping value object.
     */
    private static NetworkTask<Void, Void, StreamInfoVo> openStream(String id, String format, String audioCodec, String audioStream, boolean isCast, boolean useRelay, boolean forceOpen, final OpenStreamListener listener) {
        OpenStreamTask task = new OpenStreamTask(id, format, audioCodec, audioStream, isCast, useRelay, forceOpen);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<StreamInfoVo>() {
            @Override
            public void onComplete(StreamInfoVo vo) {
                Log.d(TAG, "Open Stream");
                if (vo == null) {
                    listener.onGetError(889);
                } else if (vo.getError() == null) {
                    listener.onOpenStream(vo.getData());
                } else {
                    // The sub-error code takes priority when present. For example, a top-level
                    // code A with sub-code B is reported as B, and without a sub-code A itself is
                    // reported.
                    int error = (vo.getError().getSubCode() != null) ? vo.getError().getSubCode().getCode() : vo.getError().getCode();
                    listener.onGetError(error);
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Newer stream-opening path built on OpenStreamTask2. Like the older path, it maps a null
     * result to 889 and delivers only the data. It adds a separate AME branch and, unlike the
     * older path, never consults sub-error codes.
     */
    private static NetworkTask<Void, Void, StreamInfoVo2> openStream2(String id, String format, String audioCodec, String audioStream, boolean isCast, boolean useRelay, boolean forceOpen, final OpenStreamListener listener) {
        OpenStreamTask2 task = new OpenStreamTask2(id, format, audioCodec, audioStream, isCast, useRelay, forceOpen);
        task.setOnCompleteListener(vo -> {
            Log.d(TAG, "Open Stream");
            if (vo == null) {
                listener.onGetError(889);
            } else if (vo.getError() == null) {
                listener.onOpenStream(vo.getData());
            } else if (AmeManager.isAmeOpenStreamError(vo.getError().getCode())) {
                int errorCode = vo.getError().getCode();
                ErrorCodeVo2.AmeError ameError = vo.getError().getErrorsAmeError();
                // When the server sends no AME detail, an empty list is passed, so onGetAmeError
                // never receives null.
                List<String> needCodecList = (ameError == null) ? new ArrayList<String>() : ameError.getNeedCodecs();
                listener.onGetAmeError(errorCode, needCodecList);
            } else {
                listener.onGetError(vo.getError().getCode());
            }
        });

        task.setOnNetworkUnavailableListener(e -> {
            Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
            listener.onGetError(2);
        });

        task.setOnGenericExceptionListener(e -> {
            Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
            handleException(e, listener);
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Fire-and-forget close of an opened stream, identified by its StreamInfo. Success and network
     * failure are only logged. Exceptions go to handleException with a null listener, which still
     * opens the login page on UnsupportApiException.
     */
    public static void closeStream(StreamInfo info) {
        CloseStreamTask task = new CloseStreamTask(info);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Void v) {
                Log.d(TAG, "Close Stream success");
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, null);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same fire-and-forget close as the StreamInfo overload, but the stream is identified by a URL
     * string handed to CloseStreamUrlTask. The two overloads are resolved by argument type.
     */
    public static void closeStream(String url) {
        CloseStreamUrlTask task = new CloseStreamUrlTask(url);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Void v) {
                Log.d(TAG, "Close Stream success");
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, null);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the subtitle list for a video id through FetchSubtitleListV2Task. The SubtitleV2Vo
     * is forwarded only when it carries no error, and the task is returned.
     */
    public static NetworkTask<Void, Void, SubtitleV2Vo> getSubtitleListV2(String id, final SubtitleV2Listener listener) {
        FetchSubtitleListV2Task task = new FetchSubtitleListV2Task(id);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<SubtitleV2Vo>() {
            @Override
            public void onComplete(SubtitleV2Vo vo) {
                Log.d(TAG, "Get subtitle list v2 success");
                if (vo.getError() == null) {
                    listener.onGetSubtitle(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Runs a video search with sort order, paging and a search key. The task constructor takes key
     * before videoId, the reverse of this method's parameter order, so both must be kept in step
     * when either signature changes. The result is forwarded with no error check.
     */
    public static void getSearchVideoList(Common.VideoType type, String videoId,  String sortBy, String key, int offset, int limit, final VideoListListener listener) {
        FetchSearchVideoListTask task = new FetchSearchVideoListTask(type, key, videoId, sortBy, offset, limit);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<VideoItems>() {
            @Override
            public void onComplete(VideoItems vo) {
                listener.onGetVideoList(vo);
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches recordings grouped into a GroupVo. offset, limit and videoType are passed unchanged
     * to FetchRecordingListTask, and an error inside the result goes to onGetError.
     */
    public static void getRecordingList(int offset, int limit, int videoType, final RecordingListListener listener) {
        FetchRecordingListTask task = new FetchRecordingListTask(offset, limit, videoType);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<GroupVo>() {
            @Override
            public void onComplete(GroupVo vo) {
                Log.d(TAG, "Get Recording list success");
                if (vo.getError() == null) {
                    listener.onGetGroupList(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Lists the videos inside one recording collection, paged by offset and limit. The VideoItems
     * result is forwarded without an error check, and nothing is returned to the caller.
     */
    public static void getRecordingVideoList(String collectionId, int videoType, String sortBy, int offset, int limit, final VideoListListener listener) {
        FetchRecordingVideoListTask task = new FetchRecordingVideoListTask(collectionId, videoType, sortBy, offset, limit);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<VideoItems>() {
            @Override
            public void onComplete(VideoItems vo) {
                Log.d(TAG, "Get Recording video list success");
                listener.onGetVideoList(vo);
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches one page of collections. This is the list that createCollection, editCollection and
     * deleteCollection invalidate in CacheManager after a successful change.
     */
    public static void getCollectionList(int offset, int limit, final CollectionListListener listener) {
        FetchCollectionListTask task = new FetchCollectionListTask(offset, limit);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<CollectionListVo>() {
            @Override
            public void onComplete(CollectionListVo vo) {
                Log.d(TAG, "Get Collection list success");
                if (vo.getError() == null) {
                    listener.onGetCollectionList(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Lists the videos in one collection, paged by offset and limit. As with the other VideoItems
     * fetches, no embedded error is checked before onGetVideoList.
     */
    public static void getCollectionVideoList(String collectionId, int offset, int limit, final VideoListListener listener) {
        FetchCollectionVideoListTask task = new FetchCollectionVideoListTask(collectionId, offset, limit);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<VideoItems>() {
            @Override
            public void onComplete(VideoItems vo) {
                Log.d(TAG, "Get Collection video list success");
                listener.onGetVideoList(vo);
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adds a video to a collection. The listener may be null: every callback checks it, and
     * handleException tolerates null. On success, the whole cache is cleared before the listener
     * is told, so a list the listener reloads is not served from stale entries.
     */
    public static void addToCollection(String name, String id, String videoType, final CollectionAddVideoListener listener) {
        AddVideoToCollectionTask task = new AddVideoToCollectionTask(name, id, videoType);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, "add to Collection success");
                    CacheManager.getInstance().clear();
                    if (listener != null) {
                        listener.onVideoAdd(vo);
                    }
                } else {
                    if (listener != null) {
                        listener.onGetError(vo.getError().getCode());
                    }
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                if (listener != null) {
                    listener.onGetError(2);
                }
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Removes a video from a collection with the same null-tolerant listener handling and full
     * cache clear as addToCollection. onVideoRemove receives no value object. The task is
     * returned.
     */
    public static NetworkTask<Void, Void, BaseVo> removeFromCollection(String name, String id, String videoType, final CollectionRemoveVideoListener listener) {
        RemoveVideoFromCollectionTask task = new RemoveVideoFromCollectionTask(name, id, videoType);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, "Remove from Collection success");
                    CacheManager.getInstance().clear();
                    if (listener != null) {
                        listener.onVideoRemove();
                    }
                } else {
                    if (listener != null) {
                        listener.onGetError(vo.getError().getCode());
                    }
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                if (listener != null) {
                    listener.onGetError(2);
                }
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Creates a plain collection by name. On success, only the collection-list cache is cleared,
     * and the new id is read from vo.getData(). Here success requires only a null error, whereas
     * createCollectionV2 also requires non-null data.
     */
    public static void createCollection(final String name, final CollectionCreateListener listener) {
        CreateCollectionTask task = new CreateCollectionTask(name);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<IdVo>() {
            @Override
            public void onComplete(IdVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, "Create Collection success");
                    CacheManager.getInstance().clearCollectionListCache();
                    listener.onCollectionCreate(vo.getData().getId());
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes a collection with no listener. Failures are only logged, and an
     * UnsupportApiException still opens the login page through handleException. The
     * collection-list cache is cleared only after a success response.
     */
    public static void deleteCollection(String name) {
        DeleteCollectionTask task = new DeleteCollectionTask(name);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, "Delete Collection success");
                    CacheManager.getInstance().clearCollectionListCache();
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, null);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Renames a collection. A successful edit clears the collection-list cache before
     * onCollectionEdit, so a refresh triggered by the listener fetches fresh data. The listener
     * must be non-null.
     */
    public static void editCollection(String name, String title, final CollectionEditListener listener) {
        EditCollectionTask task = new EditCollectionTask(name, title);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, "Edit Collection success");
                    CacheManager.getInstance().clearCollectionListCache();
                    listener.onCollectionEdit();
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a direct version-1 streaming URL with method=stream and the session id in the query.
     * id and format are inserted as given, without encoding. Any IOException yields null,
     * including MalformedURLException from tryGetHTTPUrl and UnsupportApiException.
     */
    public static String getStreamUrl(String id, String format) {
        try {
            WebAPI api = WebAPI.getInstance();
            API streaming = api.getKnownAPI("SYNO.VideoStation.Streaming");
            // The base comes from the relay-resolved URL run through Utils.tryGetHttpUrl, not from
            // the user-typed URL that getPosterUri uses by default.
            URL url = tryGetHTTPUrl(api);

            return String.format(Locale.US, "%s/webapi/%s?api=%s&version=1&method=stream&id=%s&format=%s&_sid=%s",
                    url.toString(),
                    streaming.getPath(),
                    "SYNO.VideoStation.Streaming",
                    id, format, getSessionId()
            );
        } catch (IOException e) {
            e.printStackTrace();
            // UnsupportApiException must be an IOException subtype, since it is tested inside this
            // catch. Besides the null return, it sends the user to the login page.
            if(e instanceof UnsupportApiException){
                Utils.showLoginPage();
            }
            return null;
        }
    }

    /**
     * Resolves the user-typed URL through RelayUtil with the current https flag, then lets
     * Utils.tryGetHttpUrl adjust the result. Either step may throw MalformedURLException, which
     * the URL builders catch as IOException and turn into a null return.
     */
    private static URL tryGetHTTPUrl(WebAPI api) throws MalformedURLException {
        return Utils.tryGetHttpUrl(RelayUtil.getRealURL(api.getURL(), isHttps()));
    }

    /**
     * Builds a version-2 subtitle fetch URL. Ids that Utils marks as auto-download ids are
     * diverted to getAutoDLSubtitleUrl, which ignores preview. Null is returned on any
     * IOException.
     */
    public static String getSubtitleUrlV2(String id, String subtitle_id, boolean preview) {
        if (Utils.isAutoDownloadSubId(subtitle_id)) {
            return getAutoDLSubtitleUrl(id);
        }

        try {
            WebAPI api = WebAPI.getInstance();
            API subtitle = api.getKnownAPI("SYNO.VideoStation.Subtitle");
            // Only subtitle_id is percent-encoded, and id is inserted raw. For example, "a b/c"
            // becomes "a%20b%2Fc" because Uri.encode leaves only unreserved characters unescaped.
            subtitle_id = Uri.encode(subtitle_id);
            URL url = tryGetHTTPUrl(api);
            // preview is formatted with %s, so the query carries the text true or false.
            return String.format(Locale.US, "%s/webapi/%s?api=%s&version=2&method=get&id=%s&preview=%s&subtitle_id=%s&_sid=%s",
                    url.toString(),
                    subtitle.getPath(),
                    "SYNO.VideoStation.Subtitle",
                    id, preview, subtitle_id, getSessionId()
            );

        } catch (IOException e) {
            e.printStackTrace();
            if(e instanceof UnsupportApiException){
                Utils.showLoginPage();
            }
            return null;
        }
    }

    /**
     * Builds a version-4 discover URL for a video's automatically downloaded subtitle. The version
     * matches the threshold in isSupportAutoDownloadSubtitle. The base comes from tryGetHTTPUrl,
     * and null is returned on failure.
     */
    public static String getAutoDLSubtitleUrl(String id) {
        try {
            WebAPI api = WebAPI.getInstance();
            API subtitle = api.getKnownAPI("SYNO.VideoStation.Subtitle");
            URL url = tryGetHTTPUrl(api);
            return String.format(Locale.US, "%s/webapi/%s?api=%s&version=4&method=discover&id=%s&_sid=%s",
                    url.toString(),
                    subtitle.getPath(),
                    "SYNO.VideoStation.Subtitle",
                    id, getSessionId()
            );
        } catch (IOException e) {
            e.printStackTrace();
            if(e instanceof UnsupportApiException){
                Utils.showLoginPage();
            }
            return null;
        }
    }

    /**
     * Shortest poster overload: defaults mtime to an empty string, so the poster_mtime parameter
     * is sent with no value.
     */
    public static String getPosterUri(String id, String type) {
        return getPosterUri(id, type, "");
    }

    /**
     * Defaults useRelay to false, so the poster URL is built on the user-typed address, not the
     * relay-resolved one.
     */
    public static String getPosterUri(String id, String type, String mtime) {
        return getPosterUri(id, type, mtime, false);
    }

    /**
     * Builds a poster image URL. The API version follows what the server offers, and the base
     * address depends on useRelay. id, type and mtime are inserted as given. Null is returned on
     * any IOException, and UnsupportApiException also opens the login page.
     */
    public static String getPosterUri(String id, String type, String mtime, boolean useRelay) {
        try {
            WebAPI api = WebAPI.getInstance();
            API poster = api.getKnownAPI("SYNO.VideoStation.Poster");
            // Requests version 2 when the server offers it, otherwise version 1. For example, max
            // version 3 gives 2 and max version 1 gives 1, so a version above 2 is never
            // requested.
            int ver = (poster.getMaxVersion() >= 2) ? 2 : 1;

            // With useRelay the relay-resolved HTTP base is used; otherwise the URL as configured
            // in WebAPI.
            URL url = useRelay ? tryGetHTTPUrl(api) : api.getURL();
            // Locale.US keeps the %d version as plain ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%s/webapi/%s?api=%s&version=%d&method=getimage&_sid=%s&id=%s&type=%s&poster_mtime=%s",
                    url.toString(),
                    poster.getPath(),
                    "SYNO.VideoStation.Poster",
                    ver,
                    getSessionId(), id, type, mtime
            );
        } catch (IOException e) {
            e.printStackTrace();
            if(e instanceof UnsupportApiException){
                Utils.showLoginPage();
            }
            return null;
        }
    }

    /**
     * Builds a backdrop URL on RelayUtil.getRealURL without the tryGetHttpUrl step. Unlike the
     * other builders, an UnsupportApiException here only yields null and does not open the login
     * page.
     */
    public static String getBackDropUrl(String id) {
        try {
            WebAPI api = WebAPI.getInstance();
            API backdrop = api.getKnownAPI("SYNO.VideoStation.Backdrop");
            URL url = RelayUtil.getRealURL(api.getURL(), isHttps());
            // The session id is wrapped in literal double quotes inside _sid, whereas mapper_id is
            // inserted bare.
            return String.format(Locale.US, "%s/webapi/%s?api=%s&version=1&method=get&_sid=\"%s\"&mapper_id=%s",
                    url.toString(),
                    backdrop.getPath(),
                    "SYNO.VideoStation.Backdrop",
                    getSessionId(), id
            );
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a download URL for a file. The newer File API at version 2 is preferred and may carry
     * a parental PIN; otherwise the older Video API at version 1 is used without one. Null is
     * returned on any IOException.
     */
    public static String getFileUri(VideoItem.File file, String parentalCode) {
        try {
            String method = "download";
            String apiPath = "SYNO.VideoStation2.File";
            int ver = 2;
            boolean supportParentalPIN = false;

            // Only the newer File API path enables the PIN. The fallback switches both the API
            // name and the version to 1, and never appends a pin.
            if (Utils.isSupportedWebAPI("SYNO.VideoStation2.File", 2)) {
                supportParentalPIN = true;
            } else {
                apiPath = "SYNO.VideoStation.Video";
                ver = 1;
            }

            WebAPI api = WebAPI.getInstance();
            API video = api.getKnownAPI(apiPath);

            URL url = RelayUtil.getRealURL(api.getURL(), isHttps());
            // The method is always download, and the id comes from file.getId(), inserted without
            // encoding.
            String uri = String.format(Locale.US, "%s/webapi/%s?api=%s&version=%d&method=%s&id=%s",
                    url.toString(),
                    video.getPath(),
                    apiPath,
                    ver, method, file.getId()
            );

            // parentalCode is read only on the newer path, so it must be non-null there, and an
            // empty code adds nothing.
            if (supportParentalPIN && !parentalCode.isEmpty()) {
                // The PIN is wrapped in double quotes and not encoded. For example, a code 1234
                // appends &pin="1234".
                uri += "&pin=\"" + parentalCode + "\"";
            }

            return uri;
        } catch (IOException e) {
            e.printStackTrace();
            if(e instanceof UnsupportApiException){
                Utils.showLoginPage();
            }
            return null;
        }
    }

    /**
     * Builds a version-1 streaming close URL for the given id and format. useRelay selects the
     * relay-resolved base or the configured URL. The session id is read once into sid before
     * formatting, and null is returned on failure.
     */
    public static String getCloseUri(String id, String format, boolean useRelay) {
        try {
            WebAPI api = WebAPI.getInstance();
            API streaming = api.getKnownAPI("SYNO.VideoStation.Streaming");
            URL url = useRelay ? tryGetHTTPUrl(api) : api.getURL();
            String sid = getSessionId();

            return String.format(Locale.US, "%s/webapi/%s?api=%s&version=1&method=close&_sid=%s&id=%s&format=%s",
                    url.toString(),
                    streaming.getPath(),
                    "SYNO.VideoStation.Streaming", sid, id, format
            );
        } catch (IOException e) {
            e.printStackTrace();
            if(e instanceof UnsupportApiException){
                Utils.showLoginPage();
            }
            return null;
        }
    }


    /**
     * Builds a setinfo URL for a video's watch status on the relay-resolved or configured base.
     * The position is left as a token, and null is returned on any IOException.
     */
    public static String getWatchStatusUri(String videoId, boolean useRelay) {
        try {
            WebAPI api = WebAPI.getInstance();
            API watchStatus = api.getKnownAPI("SYNO.VideoStation.WatchStatus");
            URL url = useRelay ? tryGetHTTPUrl(api) : api.getURL();
            String sid = getSessionId();
            // A literal token: String.format inserts argument text verbatim, so the URL ends with
            // position=%POSITION% and is not itself a valid position value.
            final String videoPlayPosition = "%POSITION%";
            return String.format(Locale.US, "%s/webapi/%s?api=%s&version=1&method=setinfo&_sid=%s&id=%s&position=%s",
                    url.toString(),
                    watchStatus.getPath(),
                    "SYNO.VideoStation.WatchStatus", sid, videoId, videoPlayPosition
            );
        } catch (IOException e) {
            e.printStackTrace();
            if(e instanceof UnsupportApiException){
                Utils.showLoginPage();
            }
            return null;
        }
    }

    /**
     * Fetches the tuner list and returns the task. An error inside TunerListVo goes to onGetError,
     * network loss is reported as 2, and exceptions go through handleException.
     */
    public static NetworkTask<Void, Void, TunerListVo> getTunerList(final TunerListListener listener) {
        FetchTunerListTask task = new FetchTunerListTask();
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<TunerListVo>() {
            @Override
            public void onComplete(TunerListVo vo) {
                Log.d(TAG, "Get Channel list success");
                if (vo.getError() == null) {
                    listener.onGetTunerList(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Fetches the channels for one tuner id through FetchChannelListTask. The ChannelListVo is
     * forwarded only when its error is null, and the task is returned.
     */
    public static NetworkTask<Void, Void, ChannelListVo> getChannelList(String id, final ChannelListListener listener) {
        FetchChannelListTask task = new FetchChannelListTask(id);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<ChannelListVo>() {
            @Override
            public void onComplete(ChannelListVo vo) {
                Log.d(TAG, "Get Channel list success");
                if (vo.getError() == null) {
                    listener.onGetChannelList(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Fetches the program list for a tuner id, channel id and date string, all passed unchanged to
     * the task. Nothing is returned, so the request cannot be held by the caller.
     */
    public static void getProgramList(String id, String cid, String date, final ProgramListListener listener) {
        FetchProgramListTask task = new FetchProgramListTask(id, cid, date);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<ProgramListVo>() {
            @Override
            public void onComplete(ProgramListVo vo) {
                Log.d(TAG, "Get Program list success");
                if (vo.getError() == null) {
                    listener.onGetProgramList(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches schedules for one tuner id. Error mapping follows the usual pattern: embedded server
     * code, 2 for no network, handleException otherwise.
     */
    public static void getScheduleList(String id, final ScheduleListListener listener) {
        FetchScheduleListTask task = new FetchScheduleListTask(id);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<ScheduleListVo>() {
            @Override
            public void onComplete(ScheduleListVo vo) {
                Log.d(TAG, "Get Schedule list success");
                if (vo.getError() == null) {
                    listener.onGetScheduleList(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Creates a one-off recording schedule from tuner, channel and program ids. onScheduleCreate
     * receives the raw BaseVo.
     */
    public static void createSchedule(String id, String cid, String uid, final ScheduleCreateListener listener) {
        CreateScheduleTask task = new CreateScheduleTask(id, cid, uid);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                // Logged before the error check, so this success message also appears when the
                // server rejects the request.
                Log.d(TAG, "Create Schedule success");
                if (vo.getError() == null) {
                    listener.onScheduleCreate(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Creates a repeating schedule. all, weekday, keep_day and keep_count are passed to the task
     * in the same order, and the listener type is shared with createSchedule and
     * createUserDefineSchedule.
     */
    public static void createRepeatSchedule(String id, String cid, String uid, boolean all, String weekday,
                                            String keep_day, String keep_count, final ScheduleCreateListener listener) {
        CreateRepeatScheduleTask task = new CreateRepeatScheduleTask(id, cid, uid, all, weekday, keep_day, keep_count);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                Log.d(TAG, "Create Repaeat Schedule success");
                if (vo.getError() == null) {
                    listener.onScheduleCreate(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Edits an existing repeating schedule identified by tuner id and schedule sid. The result
     * goes to onRepeatScheduleEdit, which editUserDefineSchedule also uses.
     */
    public static void editRepeatSchedule(String id, String sid, String cid, String uid, boolean all, String weekday,
                                          final RepeatScheduleEditListener listener) {
        EditRepeatScheduleTask task = new EditRepeatScheduleTask(id, sid, cid, uid, all, weekday);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                Log.d(TAG, "edit Repeat Schedule success");
                if (vo.getError() == null) {
                    listener.onRepeatScheduleEdit(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches details of one repeating schedule by tuner, schedule and channel ids. The
     * RepeatScheduleInfoVo is forwarded only when it carries no error.
     */
    public static void getRepeatScheduleInfo(String id, String sid, String cid, final RepeatScheduleInfoListener listener) {
        FetchRepeatScheduleInfoTask task = new FetchRepeatScheduleInfoTask(id, sid, cid);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<RepeatScheduleInfoVo>() {
            @Override
            public void onComplete(RepeatScheduleInfoVo vo) {
                Log.d(TAG, "Get Repaeat Schedule info success");
                if (vo.getError() == null) {
                    listener.onGetRepeatScheduleInfo(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes a schedule. The all flag is passed unchanged to DeleteScheduleTask. As in
     * createSchedule, the success log precedes the error check.
     */
    public static void deleteSchedule(String id, String cid, String uid, boolean all, final ScheduleDeleteListener listener) {
        DeleteScheduleTask task = new DeleteScheduleTask(id, cid, uid, all);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                Log.d(TAG, "Delete Schedule success");
                if (vo.getError() == null) {
                    listener.onScheduleDelete(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens a live stream on a tuner and channel in the given format, and passes the whole
     * LiveStreamVo to the listener. The task is returned.
     */
    public static NetworkTask<Void, Void, LiveStreamVo> openLiveStream(String id, String cid, String format, final OpenLiveStreamListener listener) {
        OpenLiveStreamTask task = new OpenLiveStreamTask(id, cid, format);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<LiveStreamVo>() {
            @Override
            public void onComplete(LiveStreamVo vo) {
                Log.d(TAG, "Open LiveStream success");
                if (vo.getError() == null) {
                    listener.onOpenLiveStream(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Fire-and-forget close of a live stream. The completion callback ignores the BaseVo, so even
     * a server-side error is logged as success, and a null listener is handed to handleException.
     */
    public static void closeLiveStream(String id, String sid) {
        CloseLiveStreamTask task = new CloseLiveStreamTask(id, sid);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                Log.d(TAG, "Close LiveStream success");
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, null);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Switches the live-stream channel. The completion result type is AudioTrackVo, which the
     * listener receives unchanged when it carries no error.
     */
    public static NetworkTask<Void, Void, AudioTrackVo> setStreamChannel(String id, String channel_id, final SetStreamChannelListener listener) {
        SetStreamChannelTask task = new SetStreamChannelTask(id, channel_id);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<AudioTrackVo>() {
            @Override
            public void onComplete(AudioTrackVo vo) {
                Log.d(TAG, "Set LiveStream channel success");
                if (vo.getError() == null) {
                    listener.onSetStreamChannel(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Reads the current live-stream channel as a StreamChannelVo. The task is returned, and the
     * listener must be non-null.
     */
    public static NetworkTask<Void, Void, StreamChannelVo> getStreamChannel(String id, final GetStreamChannelListener listener) {
        GetStreamChannelTask task = new GetStreamChannelTask(id);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<StreamChannelVo>() {
            @Override
            public void onComplete(StreamChannelVo vo) {
                Log.d(TAG, "Get LiveStream channel success");
                if (vo.getError() == null) {
                    listener.onGetStreamChannel(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Downloads an HLS playlist for a tuner value, stream id and format. The result is Void, so
     * completion always calls onDownloadHLSFile with no error check, and failures arrive only
     * through the exception callbacks.
     */
    public static NetworkTask<Void, Void, Void> downloadHLSPlayList(String sid, String id, String format, final DownloadHLSFileListener listener) {
        DownloadHLSPlayListTask task = new DownloadHLSPlayListTask(sid, id, format);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Void nul) {
                Log.d(TAG, "Download HLS PlayList success");
                listener.onDownloadHLSFile();
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Builds a version-1 live-stream URL. The parameter named sid fills the tuner query field, and
     * the session id comes separately from getSessionId. The base is RelayUtil.getRealURL without
     * the tryGetHttpUrl step.
     */
    public static String getLiveStreamUrl(String sid, String id, String format) {
        try {
            WebAPI api = WebAPI.getInstance();
            API streaming = api.getKnownAPI("SYNO.DTV.Streaming");

            // No Locale is passed here, but every placeholder is %s with string arguments, so the
            // device locale does not change the output.
            return String.format("%s/webapi/%s?api=%s&version=1&method=stream&tuner=%s&stream_id=%s&format=%s&_sid=%s",
                    RelayUtil.getRealURL(api.getURL(), isHttps()).toString(),
                    streaming.getPath(),
                    "SYNO.DTV.Streaming",
                    sid, id, format, getSessionId()
            );
        } catch (IOException e) {
            e.printStackTrace();
            if(e instanceof UnsupportApiException){
                Utils.showLoginPage();
            }
            return null;
        }
    }

    /**
     * Lists a folder's content. The task constructor takes videoType before path, the reverse of
     * this method's parameter order. The task is returned.
     */
    public static NetworkTask<Void, Void, FolderContentVo> getFolderContent(String id, String path, String videoType, int offset, int limit, final GetFolderContentListener listener) {
        FetchFolderContentTask task = new FetchFolderContentTask(id, videoType, path, offset, limit);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<FolderContentVo>() {
            @Override
            public void onComplete(FolderContentVo vo) {
                Log.d(TAG, "Get folder content success");
                if (vo.getError() == null) {
                    listener.onGetFolderContent(vo);
                } else if (vo.getError().getCode() == 434) {
                    // Error 434 is reported as an empty folder
                    listener.onGetFolderContent(new FolderContentVo());
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Fetches the list of remote playback devices. A DeviceListVo whose error is null reaches
     * onGetDeviceList; otherwise its code reaches onGetError.
     */
    public static NetworkTask<Void, Void, DeviceListVo> getDeviceList(final GetDeviceListListener listener) {
        FetchDeviceListTask task = new FetchDeviceListTask();
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<DeviceListVo>() {
            @Override
            public void onComplete(DeviceListVo vo) {
                Log.d(TAG, "Get Device list success");
                if (vo.getError() == null) {
                    listener.onGetDeviceList(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Sends pause to a device. Only a server-side error reaches the listener, as a code. Network
     * loss is just logged, and exceptions go to handleException with null, so a certificate or SSL
     * failure is not reported either.
     */
    public static void playbackPause(String id, final OnGetErrorListener listener) {
        PlaybackPauseTask task = new PlaybackPauseTask(id);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, "Play back pause success");
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, null);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Chooses the playback-start path by checking whether the playback controller API at version 2
     * is supported. Both paths report to the same listener, which also handles parental PIN
     * errors.
     */
    public static void playbackPlay(String id, String uri, String subUri, String title, int videoId, String videoType, String fileId, String mediaType, String fileName, int startPosition, int status, String apikey, boolean isParentalPinEnable, final OnControllerParentalPinErrListener listener) {
        if (Utils.isSupportedWebAPI("SYNO.VideoStation2.Controller.Playback", 2)) {
            // subUri is not passed on this path, and the remaining arguments keep their order. As
            // a result, videoType, fileId, mediaType and fileName fill the parameters named
            // playbackPath, extraData, streamInfo and subtitleInfo.
            playbackPlayVS2(id, uri, title, videoId, videoType, fileId, mediaType, fileName, startPosition, status, apikey, isParentalPinEnable, listener);
        } else {
            // The older path forwards subUri and never uses isParentalPinEnable.
            playbackPlayVS1(id, uri, subUri, title, videoId, videoType, fileId, mediaType, fileName, startPosition, status, apikey, listener);
        }
    }

    /**
     * Starts playback through PlaybackPlayTask. On success the BaseVo goes to onPlaybackPlay,
     * which accepts BaseVo2, so BaseVo must be a BaseVo2 subtype.
     */
    private static void playbackPlayVS1(String id, String uri, String subUri, String title, int videoId, String videoType, String fileId, String mediaType, String fileName, int startPosition, int status, String apikey, final OnControllerParentalPinErrListener listener) {
        PlaybackPlayTask task = new PlaybackPlayTask(id, uri, subUri, title, videoId, videoType, fileId, mediaType, fileName, startPosition, status, apikey);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                Log.d(TAG, "Play back play success");
                ErrorCodeVo error = vo.getError();
                if (error == null) {
                    listener.onPlaybackPlay(vo);
                } else {
                    // As in the older openStream, a sub-error code takes priority over the
                    // top-level code when present.
                    ErrorCodeVo.SubError subError = error.getSubCode();
                    if (subError != null) {
                        listener.onGetError(subError.getCode());
                    } else {
                        listener.onGetError(error.getCode());
                    }
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts playback through PlaybackPlayTask2, including the parental PIN flag. The result is a
     * ControllerPlaybackVo, whose error type carries the details that onParentalPinError receives.
     */
    private static void playbackPlayVS2(String id, String uri, String title, int videoId, String playbackPath, String extraData, String streamInfo, String subtitleInfo, int startPosition, int status, String apikey, boolean isParentalPinEnable, final OnControllerParentalPinErrListener listener) {
        PlaybackPlayTask2 task = new PlaybackPlayTask2(id, uri, title, videoId, playbackPath, extraData, streamInfo, subtitleInfo, startPosition, status, apikey, isParentalPinEnable);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<ControllerPlaybackVo>() {
            @Override
            public void onComplete(ControllerPlaybackVo vo) {
                Log.d(TAG, "Play back play success");
                ControllerPlaybackErrVo error = vo.getError();
                if (error == null) {
                    listener.onPlaybackPlay(vo);
                } else {
                    // 1400 and 1401 are parental PIN errors
                    if (error.getCode() == 1400 || error.getCode() == 1401) {
                        // The whole error object is passed on, not just its code, so the listener
                        // can read any PIN-related details it carries.
                        listener.onParentalPinError(error);
                    } else {
                        listener.onGetError(error.getCode());
                    }
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Seeks a device to a position. Success is only logged, and a server error reaches the
     * listener. Network loss is only logged, while exceptions go to handleException with the
     * listener, unlike playbackPause.
     */
    public static void playbackSeek(String id, int position, final OnGetErrorListener listener) {
        PlaybackSeekTask task = new PlaybackSeekTask(id, position);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, "Play back seek success");
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Polls a device's playback status, capped by GET_PLAYBACK_STATUS_MAX concurrent requests. A
     * request over the cap is dropped without any listener callback, so callers polling repeatedly
     * simply miss that poll.
     */
    public static void playbackStatus(String id, final GetPlaybackStatusListener listener) {
        PlaybackStatusTask task = new PlaybackStatusTask(id);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<PlaybackStatusVo>() {
            @Override
            public void onComplete(PlaybackStatusVo vo) {
                SynologyLog.d("Play back status success");
                // Lowered before any listener call, so the slot is already free if the listener
                // throws or starts the next status request from this callback.
                mGetPlaybackStatusCount--;

                if (vo.getError() == null) {
                    listener.onGetPlaybackStatus(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                SynologyLog.e(e.getClass().toString() + ": " + e.getMessage());
                mGetPlaybackStatusCount--;
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                SynologyLog.e(e.getClass().toString() + ": " + e.getMessage());
                mGetPlaybackStatusCount--;
                handleException(e, listener);
            }
        });

        // At most GET_PLAYBACK_STATUS_MAX status requests run at the same time
        if (mGetPlaybackStatusCount < GET_PLAYBACK_STATUS_MAX) {
            // The counter is raised only after the launch call. For example, with 4 requests in
            // flight, a fifth call only logs and returns.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mGetPlaybackStatusCount++;
            SynologyLog.d(" mGetPlaybackStatusCount = " + mGetPlaybackStatusCount + " , task = " + task);
        } else {
            SynologyLog.d(" too many tasks, abort it");
        }
    }

    /**
     * Sets a device's repeat mode. repeatMode is final because the completion callback logs it.
     * Network loss is only logged, and a server error or exception reaches the listener.
     */
    public static void playbackRepeat(String id, final String repeatMode, final OnGetErrorListener listener) {
        PlaybackRepeatTask task = new PlaybackRepeatTask(id, repeatMode);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, " set repeatMode " + repeatMode + " success");
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stops playback on a device. A network failure, the server's error code and exceptions all
     * reach the listener, and onPlaybackStop receives the BaseVo.
     */
    public static void playbackStop(String id, final OnPlaybackStopListener listener) {
        PlaybackStopTask task = new PlaybackStopTask(id);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                Log.d(TAG, "Play back stop success");
                if (vo.getError() == null) {
                    listener.onPlaybackStop(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads a device's volume as a DeviceVolumeVo. The listener must be non-null, since every
     * callback calls it directly.
     */
    public static void getRemoteDeviceVolume(String id, final onGetDeviceVolumeListener listener) {
        GetRemoteDeviceVolumeTask task = new GetRemoteDeviceVolumeTask(id);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<DeviceVolumeVo>() {
            @Override
            public void onComplete(DeviceVolumeVo vo) {
                Log.d(TAG, "get remote DeviceVolume success");
                if (vo.getError() == null) {
                    listener.onGetDeviceVolume(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets a device's volume to the given int, which is passed unchanged to the task. Success
     * hands the BaseVo to onSetDeviceVolume.
     */
    public static void setRemoteDeviceVolume(String id, int volume, final onSetDeviceVolumeListener listener) {
        SetRemoteDeviceVolumeTask task = new SetRemoteDeviceVolumeTask(id, volume);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                Log.d(TAG, "set remote DeviceVolume success");
                if (vo.getError() == null) {
                    listener.onSetDeviceVolume(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fire-and-forget password change with no listener. The completion callback ignores the
     * BaseVo, so a rejected change is not reported, and exceptions reach only handleException with
     * null.
     */
    public static void setPassword(String newPassword, String oldPassword) {
        SetPasswordTask task = new SetPasswordTask(newPassword, oldPassword);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                Log.d(TAG, "Play back pause success");
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, null);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TestPasswordTask with the new and old password and hands the PasswordCorrectVo to the
     * listener when it carries no error.
     */
    public static void testPassword(String newPassword, String oldPassword, final TestPasswordListener listener) {
        TestPasswordTask task = new TestPasswordTask(newPassword, oldPassword);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<PasswordCorrectVo>() {
            @Override
            public void onComplete(PasswordCorrectVo vo) {
                Log.d(TAG, "Play back pause success");
                if (vo.getError() == null) {
                    listener.onPasswordTested(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches watch status for the given URI string and returns the task. The WatchStatusVo is
     * forwarded only when its error is null.
     */
    public static NetworkTask<Void, Void, WatchStatusVo> getWatchStatus(String uri, final OnGetWatchStatusListener listener) {
        FetchWatchStatusTask task = new FetchWatchStatusTask(uri);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<WatchStatusVo>() {
            @Override
            public void onComplete(WatchStatusVo vo) {
                Log.d(TAG, "get watch status success");
                if (vo.getError() == null) {
                    listener.onGetWatchStatus(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Saves a playback position for a URI. The listener may be null, and network loss is only
     * logged. On success, the whole cache is cleared before the listener is told, so lists showing
     * watch progress are refetched.
     */
    public static void setWatchStatus(String uri, int position, final OnSetWatchStatusListener listener) {
        SetWatchStatusTask task = new SetWatchStatusTask(uri, position);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, "set watch status success");
                    CacheManager.getInstance().clear();

                    if (listener != null) {
                        listener.onSetWatchStatus(vo);
                    }
                } else {
                    if (listener != null) {
                        listener.onGetError(vo.getError().getCode());
                    }
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the audio tracks of a video id. The AudioTrackVo is the same type setStreamChannel
     * returns.
     */
    public static NetworkTask<Void, Void, AudioTrackVo> getAudioTrackList(String id, final OnGetAudioTrackListener listener) {
        FetchAudioTrackListTask task = new FetchAudioTrackListTask(id);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<AudioTrackVo>() {
            @Override
            public void onComplete(AudioTrackVo vo) {
                Log.d(TAG, "fetch audio track success");
                if (vo.getError() == null) {
                    listener.onGetAudioTrackList(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Fetches the library list and returns the task. An error code inside LibraryListVo reaches
     * onGetError.
     */
    public static NetworkTask<Void, Void, LibraryListVo> getLibraryList(final OnGetLibraryListListener listener) {
        FetchLibraryListTask task = new FetchLibraryListTask();
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<LibraryListVo>() {
            @Override
            public void onComplete(LibraryListVo vo) {
                Log.d(TAG, "fetch library list success");
                if (vo.getError() == null) {
                    listener.onGetLibraryList(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Creates a user-defined recording schedule. All time, weekday and keep parameters are passed
     * positionally to the task in this order, and the result reaches onScheduleCreate.
     */
    public static NetworkTask<Void, Void, BaseVo> createUserDefineSchedule(String id, String cid, String daily_start_time, String daily_end_time,
                                                                           String weekly_monday, String weekly_tuesday, String weekly_wednesday, String weekly_thursday,
                                                                           boolean episode, String keep_day, String keep_count, final ScheduleCreateListener listener) {
        CreateUserDefineScheduleTask task = new CreateUserDefineScheduleTask(id, cid, daily_start_time, daily_end_time,
                weekly_monday, weekly_tuesday, weekly_wednesday, weekly_thursday, episode, keep_day, keep_count);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                Log.d(TAG, "create UserDefine Schedule success");
                if (vo.getError() == null) {
                    listener.onScheduleCreate(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Edits a user-defined schedule. episode sits between the wednesday and thursday parameters,
     * and the task constructor takes them in this same order, so reordering either signature alone
     * shifts values into the wrong fields.
     */
    public static NetworkTask<Void, Void, BaseVo> editUserDefineSchedule(String id, String sid, String cid, String daily_start_time,
                                                                         String daily_end_time, String weekly_monday, String weekly_tuesday, String weekly_wednesday,
                                                                         boolean episode, String weekly_thursday, String weekly_friday, String keep_day, String keep_count,
                                                                         final RepeatScheduleEditListener listener) {
        EditUserDefineScheduleTask task = new EditUserDefineScheduleTask(id, sid, cid, daily_start_time, daily_end_time,
                                                                               weekly_monday, weekly_tuesday, weekly_wednesday,
                                                                               episode, weekly_thursday, weekly_friday, keep_day, keep_count);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                Log.d(TAG, "edit UserDefine Schedule success");
                if (vo.getError() == null) {
                    listener.onRepeatScheduleEdit(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Deletes a user-defined schedule. It has the same shape as deleteSchedule, including the
     * success log written before the error check.
     */
    public static void deleteUserDefineSchedule(String id, String cid, String uid, boolean all, final ScheduleDeleteListener listener) {
        DeleteUserDefineScheduleTask task = new DeleteUserDefineScheduleTask(id, cid, uid, all);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                Log.d(TAG, "Delete User define Schedule success");
                if (vo.getError() == null) {
                    listener.onScheduleDelete(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches a user-defined schedule by tuner id and schedule sid, delivering a
     * UserDefineScheduleVo.
     */
    public static void getUserDefineScheduleInfo(String id, String sid, final onGetUserDefineScheduleListener listener) {
        FetchUserDefineScheduleInfoTask task = new FetchUserDefineScheduleInfoTask(id, sid);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<UserDefineScheduleVo>() {
            @Override
            public void onComplete(UserDefineScheduleVo vo) {
                Log.d(TAG, "get User define Schedule success");
                if (vo.getError() == null) {
                    listener.onGetUserDefineSchedule(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches a page of videos, choosing the V1 or V2 task by the Movie API version. The
     * VideoItems result is forwarded without an error check, and the task is returned.
     */
    public static NetworkTask<Void, Void, VideoItems> getVideoList(Common.VideoType type, Common.VideoCategory category, String libId, FilterData filterData, int offset, int limit, final VideoListListener listener) {
        NetworkTask<Void, Void, VideoItems> task;
        boolean isV1 = true;

        try {
            // Version 2 or above selects V2. For example, max version 1 gives V1, and version 3
            // gives V2.
            if(getApiMaxVersion("SYNO.VideoStation.Movie") < 2) {
                isV1 = true;
            }else{
                isV1 = false;
            }
        }catch(IOException e){
            // A failed version lookup falls back to V1 instead of failing the request.
            isV1 = true;
        }

        if(isV1){
            task = new FetchVideoListV1Task(type, category, libId, filterData, offset, limit);
        } else {
            task = new FetchVideoListV2Task(type, category, libId, filterData, offset, limit);
        }

        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<VideoItems>() {
            @Override
            public void onComplete(VideoItems vo) {
                Log.d(TAG, "get Video List Complete");
                listener.onGetVideoList(vo);
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Creates a smart collection from filter data, a library id, sharing flag and validity window.
     * Only the collection-list cache is cleared on success.
     */
    public static NetworkTask<Void, Void, IdVo> createSmartCollection(String name, String getAll, String libId, boolean public_shared,
                                                                      String valid_begin_time, String valid_end_time, FilterData filterData,
                                                                      final CollectionCreateListener listener) {
        CreateSmartCollectionTask task = new CreateSmartCollectionTask(name, getAll, libId, public_shared, valid_begin_time, valid_end_time, filterData);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<IdVo>() {
            @Override
            public void onComplete(IdVo vo) {
                // Success needs both a null error and non-null data, so an empty success response
                // is routed to onGetError.
                if (vo.getError() == null && vo.getData() != null) {
                    Log.d(TAG, "Create smart Collection success");
                    CacheManager.getInstance().clearCollectionListCache();
                    listener.onCollectionCreate(vo.getData().getId());
                } else {
                    // With no error object to read, code 0 is reported. For example, a null error
                    // with null data gives onGetError(0).
                    int errorCode = (vo.getError() == null ? 0 : vo.getError().getCode());
                    listener.onGetError(errorCode);
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Searches subtitles for a video id and forwards the SubtitleSearchResultVo when it carries no
     * error.
     */
    public static NetworkTask<Void, Void, SubtitleSearchResultVo> searchSubtitle(String id, final onSubtitleSearchListener listener) {
        SearchSubtitleTask task = new SearchSubtitleTask(id);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<SubtitleSearchResultVo>() {
            @Override
            public void onComplete(SubtitleSearchResultVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, "Search subtitle success");
                    listener.onSubtitleSearch(vo);
                } else {
                    listener.onGetError((vo.getError().getCode()));
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Downloads one subtitle given a video id, link and locality, all passed unchanged to
     * DownloadSubtitleTask. The DownloadedSubtitleVo is forwarded on success.
     */
    public static NetworkTask<Void, Void, DownloadedSubtitleVo> downloadSubtitle(String id, String link, String locality, final onSubtitleDownloadedListener listener) {
        DownloadSubtitleTask task = new DownloadSubtitleTask(id, link, locality);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<DownloadedSubtitleVo>() {
            @Override
            public void onComplete(DownloadedSubtitleVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, "Search subtitle success");
                    listener.onSubtitleDownloaded(vo);
                } else {
                    listener.onGetError((vo.getError().getCode()));
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Edits a collection's sharing flag and validity window. As with editCollection, the
     * collection-list cache is cleared before onCollectionEdit.
     */
    public static NetworkTask<Void, Void, BaseVo> editCollectionV2(String libId, String name, boolean public_shared, String valid_begin_time, String valid_end_time, final CollectionEditListener listener) {
        EditCollectionV2Task task = new EditCollectionV2Task(libId, name, public_shared, valid_begin_time, valid_end_time);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, "Edit CollectionV2 success");
                    CacheManager.getInstance().clearCollectionListCache();
                    listener.onCollectionEdit();
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Creates a collection with sharing options. It applies the same rule as
     * createSmartCollection: success needs non-null data, and code 0 stands in when no error
     * object exists.
     */
    public static NetworkTask<Void, Void, IdVo> createCollectionV2(String name, boolean public_shared, String valid_begin_time, String valid_end_time, final CollectionCreateListener listener) {
        CreateCollectionV2Task task = new CreateCollectionV2Task(name, public_shared, valid_begin_time, valid_end_time);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<IdVo>() {
            @Override
            public void onComplete(IdVo vo) {
                if (vo.getError() == null && vo.getData() != null) {
                    Log.d(TAG, "Create CollectionV2 success");
                    CacheManager.getInstance().clearCollectionListCache();
                    listener.onCollectionCreate(vo.getData().getId());
                } else {
                    int errorCode = (vo.getError() == null ? 0 : vo.getError().getCode());
                    listener.onGetError(errorCode);
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Fetches one collection's info by library id, delivering a CollectionInfoVo.
     */
    public static NetworkTask<Void, Void, CollectionInfoVo> getCollectionInfoV2(String libId, final onGetCollectionInfoListener listener) {
        FetchCollectionInfoV2Task task = new FetchCollectionInfoV2Task(libId);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<CollectionInfoVo>() {
            @Override
            public void onComplete(CollectionInfoVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, "Get CollectionV2 info success");
                    listener.onGetCollectionInfo(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Fetches metadata with filter data. It reports to the same MetadataListener as
     * getMetaByTypeAndCategory, but logs only on success.
     */
    public static NetworkTask<Void, Void, MetadataVo> getMetaDataListV2(Common.VideoType type, Common.VideoCategory category, String libId, FilterData filterData, final MetadataListener listener) {
        FetchMetadataV2Task task = new FetchMetadataV2Task(type, category, libId, filterData);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<MetadataVo>() {
            @Override
            public void onComplete(MetadataVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, "get MetadataV2 Complete");
                    listener.onGetMetadata(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Marks a video's watched state. A successful change clears the whole cache before notifying.
     * The listener callback is named onSetVideoWatchRatio.
     */
    public static NetworkTask<Void, Void, BaseVo> setVideoIsWatched(Common.VideoType type, String videoId, boolean watchRatio, final onSetVideoIsWatchedListener listener) {
        SetVideoIsWatchedTask task = new SetVideoIsWatchedTask(type, videoId, watchRatio);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, "set video is watched Complete");
                    CacheManager.getInstance().clear();
                    listener.onSetVideoWatchRatio(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Sets a video's rating, passed unchanged to the task. The whole cache is cleared on success,
     * as for the watched state.
     */
    public static NetworkTask<Void, Void, BaseVo> setVideoRating(Common.VideoType type, String videoId, int rating, final onSetVideoRatingListener listener) {
        SetVideoRatingTask task = new SetVideoRatingTask(type, videoId, rating);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, "set video rating Complete");
                    CacheManager.getInstance().clear();
                    listener.onSetVideoRating(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Changes a video's share state. Unlike rating or watched changes, a success does not clear
     * any cache.
     */
    public static NetworkTask<Void, Void, BaseVo> setVideoShareState(String videoId, String videoType, boolean isShared, final OnSetVideoShareStateListener listener) {
        SetVideoShareStateTask task = new SetVideoShareStateTask(videoId, videoType, isShared);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, "set video is share Complete");
                    listener.onSetVideoShareState(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Fetches share data for one video by id and type string. The VideoShareDataVo is forwarded
     * only without error.
     */
    public static NetworkTask<Void, Void, VideoShareDataVo> getVideoShareData(String videoId, String videoType, final OnGetVideoShareDataListener listener) {
        FetchVideoShareDataTask task = new FetchVideoShareDataTask(videoId, videoType);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<VideoShareDataVo>() {
            @Override
            public void onComplete(VideoShareDataVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, "get video share data Complete");
                    listener.onGetVideoShareData(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Deletes the listed videos in one request. A success clears the whole cache so deleted items
     * disappear from later lists.
     */
    public static NetworkTask<Void, Void, BaseVo> deleteVideo(List<String> idList, final OnGetVideoDeleteListener listener) {
        DeleteVideoTask task = new DeleteVideoTask(idList);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo>() {
            @Override
            public void onComplete(BaseVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, "delete video Complete");
                    CacheManager.getInstance().clear();
                    listener.onGetVideoDelete(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Queues an offline conversion for a video with a version and profile. The IdVo is passed to
     * the listener whole.
     */
    public static NetworkTask<Void, Void, IdVo> createOfflineConvert(String id, String version, String profile, final OnCreateOfflineConvertListener listener) {
        CreateOfflineConversionTask task = new CreateOfflineConversionTask(id, version, profile);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<IdVo>() {
            @Override
            public void onComplete(IdVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, " createOfflineConvert Complete");
                    listener.onCreateOfflineConvert(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Lists offline conversions. Its exception mapping differs from handleException:
     * UnsupportApiException becomes code 4 without opening the login page, and a WebApiException
     * falls through to 889 instead of forwarding its own code.
     */
    public static NetworkTask<Void, Void, OfflineConversionVo> listOfflineConvert(final OnListOfflineConvertListener listener) {
        ListOfflineConversionTask task = new ListOfflineConversionTask();
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<OfflineConversionVo>() {
            @Override
            public void onComplete(OfflineConversionVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, " listOfflineConvert Complete");
                    listener.onListOfflineConvert(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                if (e instanceof CertificateFingerprintException) {
                    listener.onCertFingerprintError((CertificateFingerprintException) e);
                } else if (Utils.isSSLException(e)) {
                    listener.onGetError(ErrorCode.ERROR_SSL);
                } else if (e instanceof UnsupportApiException) {
                    listener.onGetError(4);
                } else {
                    listener.onGetError(889);
                }
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Stops the conversions whose ids are given. The result is an OfflineConversionErrorVo, which
     * the listener receives when the top-level error is null.
     */
    public static NetworkTask<Void, Void, OfflineConversionErrorVo> stopOfflineConvert(String[] idList, final OnOfflineConversionChangeListener listener) {
        StopOfflineConversionTask task = new StopOfflineConversionTask(idList);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<OfflineConversionErrorVo>() {
            @Override
            public void onComplete(OfflineConversionErrorVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, " stopOfflineConvert Complete");
                    listener.onOfflineConversionChange(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Stops every offline conversion without taking ids, reporting through the same change
     * listener as stopOfflineConvert.
     */
    public static NetworkTask<Void, Void, OfflineConversionErrorVo> stopAllOfflineConvert(final OnOfflineConversionChangeListener listener) {
        StopAllOfflineConversionTask task = new StopAllOfflineConversionTask();
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<OfflineConversionErrorVo>() {
            @Override
            public void onComplete(OfflineConversionErrorVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, " stopAllOfflineConvert Complete");
                    listener.onOfflineConversionChange(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Restarts the listed conversions. It has the same shape and listener as stopOfflineConvert.
     */
    public static NetworkTask<Void, Void, OfflineConversionErrorVo> restartOfflineConvert(String[] idList, final OnOfflineConversionChangeListener listener) {
        RestartOfflineConversionTask task = new RestartOfflineConversionTask(idList);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<OfflineConversionErrorVo>() {
            @Override
            public void onComplete(OfflineConversionErrorVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, " restartOfflineConvert Complete");
                    listener.onOfflineConversionChange(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Restarts all offline conversions and returns the task.
     */
    public static NetworkTask<Void, Void, OfflineConversionErrorVo> restartAllOfflineConvert(final OnOfflineConversionChangeListener listener) {
        RestartAllOfflineConversionTask task = new RestartAllOfflineConversionTask();
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<OfflineConversionErrorVo>() {
            @Override
            public void onComplete(OfflineConversionErrorVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, " restartAllOfflineConvert Complete");
                    listener.onOfflineConversionChange(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Deletes the listed conversions. The listener may be null: every callback checks it, and
     * handleException accepts null.
     */
    public static NetworkTask<Void, Void, OfflineConversionErrorVo> deleteOfflineConvert(String[] idList, final OnOfflineConversionChangeListener listener) {
        DeleteOfflineConversionTask task = new DeleteOfflineConversionTask(idList);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<OfflineConversionErrorVo>() {
            @Override
            public void onComplete(OfflineConversionErrorVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, " deleteOfflineConversionTask Complete");
                    if (listener != null) {
                        listener.onOfflineConversionChange(vo);
                    }
                } else {
                    if (listener != null) {
                        listener.onGetError(vo.getError().getCode());
                    }
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                if (listener != null) {
                    listener.onGetError(2);
                }
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Fetches the home-video timeline for an id, delivering a TimelineVo when it carries no error.
     */
    public static NetworkTask<Void, Void, TimelineVo> getHomeVideoTimeline(String id, final OnGetTimelineListener listener) {
        FetchHomeVideoTimelineTask task = new FetchHomeVideoTimelineTask(id);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<TimelineVo>() {
            @Override
            public void onComplete(TimelineVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, "getHomeVideoTimeline Complete");
                    listener.onGetTimeline(vo);
                } else {
                    listener.onGetError(vo.getError().getCode());
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                listener.onGetError(2);
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Fetches the saved playback setting for a video id. The listener may be null, as every
     * callback checks it first.
     */
    public static NetworkTask<Void, Void, PlaybackSettingVo> getPlaybackSetting(String id, final OnGetPlaybackSettingListener listener) {
        FetchPlaybackSettingTask task = new FetchPlaybackSettingTask(id);
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<PlaybackSettingVo>() {
            @Override
            public void onComplete(PlaybackSettingVo vo) {
                if (vo.getError() == null) {
                    Log.d(TAG, " deleteOfflineConversionTask Complete");
                    if (listener != null) {
                        listener.onGetPlaybackSetting(vo);
                    }
                } else {
                    if (listener != null) {
                        listener.onGetError(vo.getError().getCode());
                    }
                }
            }
        });

        task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                if (listener != null) {
                    listener.onGetError(2);
                }
            }
        });

        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                handleException(e, listener);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Sets a subtitle time offset when the newer Subtitle API at version 2 is supported. Otherwise
     * no request is made, code 4 is reported, and null is returned, so callers must null-check the
     * returned task.
     */
    public static NetworkTask<Void, Void, BaseVo2> setSubtitleOffset(String id, String subID, double delay, final OnSetSubtitleOffsetListener listener) {
        if (Utils.isSupportedWebAPI("SYNO.VideoStation2.Subtitle", 2)) {
            SetSubtitleOffsetTask task = new SetSubtitleOffsetTask(id, subID, delay);
            task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo2>() {
                @Override
                public void onComplete(BaseVo2 vo) {
                    if (vo.getError() == null) {
                        Log.d(TAG, "set video is share Complete");
                        if (listener != null) {
                            listener.onSetSubtitleOffset(vo);
                        }
                    } else {
                        if (listener != null) {
                            listener.onGetError(vo.getError().getCode());
                        }
                    }
                }
            });

            task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
                @Override
                public void onNetworkException(NetworkErrorException e) {
                    Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                    if (listener != null) {
                        listener.onGetError(2);
                    }
                }
            });

            task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
                @Override
                public void onException(Exception e) {
                    Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                    if (listener != null) {
                        // The null check is redundant with handleException's own, but it also
                        // skips the login-page redirect when no listener is given.
                        handleException(e, listener);
                    }
                }
            });

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return task;
        } else {
            if (listener != null) {
                // Code 4 is reported synchronously, before this method returns, rather than from a
                // background callback.
                listener.onGetError(4);
            }
            return null;
        }
    }

    /**
     * Reads a subtitle offset behind the same Subtitle API version-2 check as setSubtitleOffset.
     * Here handleException is called even with a null listener, so UnsupportApiException still
     * opens the login page.
     */
    public static NetworkTask<Void, Void, SubtitleOffsetVo> getSubtitleOffset(String id, String subID, final OnGetSubtitleOffsetListener listener) {
        if (Utils.isSupportedWebAPI("SYNO.VideoStation2.Subtitle", 2)) {
            FetchSubtitleOffsetTask task = new FetchSubtitleOffsetTask(id, subID);
            task.setOnCompleteListener(new NetworkTask.OnCompleteListener<SubtitleOffsetVo>() {
                @Override
                public void onComplete(SubtitleOffsetVo vo) {
                    if (vo.getError() == null) {
                        Log.d(TAG, " deleteOfflineConversionTask Complete");
                        if (listener != null) {
                            listener.onGetSubtitleOffset(vo);
                        }
                    } else {
                        if (listener != null) {
                            listener.onGetError(vo.getError().getCode());
                        }
                    }
                }
            });

            task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
                @Override
                public void onNetworkException(NetworkErrorException e) {
                    Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                    if (listener != null) {
                        listener.onGetError(2);
                    }
                }
            });

            task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
                @Override
                public void onException(Exception e) {
                    Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                    handleException(e, listener);
                }
            });

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return task;
        } else {
            if (listener != null) {
                listener.onGetError(4);
            }
            return null;
        }
    }

    /**
     * Saves audio stream and subtitle choices for a video, gated on the newer File API at version
     * 2. An unsupported server gets code 4 and a null return instead of a task.
     */
    public static NetworkTask<Void, Void, BaseVo2> setPlaybackSetting(String id, String audioStream, String subid, final OnSetPlaybackSettingListener listener) {
        if (Utils.isSupportedWebAPI("SYNO.VideoStation2.File", 2)) {
            SavePlaybackSettingTask task = new SavePlaybackSettingTask(id, audioStream, subid);
            task.setOnCompleteListener(new NetworkTask.OnCompleteListener<BaseVo2>() {
                @Override
                public void onComplete(BaseVo2 vo) {
                    if (vo.getError() == null) {
                        Log.d(TAG, "set video is share Complete");
                        if (listener != null) {
                            listener.onSetPlaybackSetting(vo);
                        }
                    } else {
                        if (listener != null) {
                            listener.onGetError(vo.getError().getCode());
                        }
                    }
                }
            });

            task.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
                @Override
                public void onNetworkException(NetworkErrorException e) {
                    Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                    if (listener != null) {
                        listener.onGetError(2);
                    }
                }
            });

            task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
                @Override
                public void onException(Exception e) {
                    Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
                    if (listener != null) {
                        handleException(e, listener);
                    }
                }
            });

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return task;
        } else {
            if (listener != null) {
                listener.onGetError(4);
            }
            return null;
        }
    }

    public interface OnSetSubtitleOffsetListener extends OnGetErrorListener {
        void onSetSubtitleOffset(BaseVo2 vo);
    }

    public interface OnGetSubtitleOffsetListener extends OnGetErrorListener {
        void onGetSubtitleOffset(SubtitleOffsetVo vo);
    }

    public interface OnGetPlaybackSettingListener extends OnGetErrorListener {
        void onGetPlaybackSetting(PlaybackSettingVo vo);
    }

    public interface OnSetPlaybackSettingListener extends OnGetErrorListener {
        void onSetPlaybackSetting(BaseVo2 vo);
    }

    public interface OnGetTimelineListener extends OnGetErrorListener {
        void onGetTimeline(TimelineVo vo);
    }

    public interface OnGetVideoDeleteListener extends OnGetErrorListener {
        void onGetVideoDelete(BaseVo vo);
    }

    public interface OnGetVideoShareDataListener extends OnGetErrorListener {
        void onGetVideoShareData(VideoShareDataVo vo);
    }

    public interface OnSetVideoShareStateListener extends OnGetErrorListener {
        void onSetVideoShareState(BaseVo vo);
    }

    public interface onGetVideoWatchRatioListener extends OnGetErrorListener {
        void onGetVideoWatchRatio(VideoV2Vo vo);
    }

    public interface onSetVideoRatingListener extends OnGetErrorListener {
        void onSetVideoRating(BaseVo vo);
    }

    public interface onSetVideoIsWatchedListener extends OnGetErrorListener {
        void onSetVideoWatchRatio(BaseVo vo);
    }

    public interface onGetCollectionInfoListener extends OnGetErrorListener {
        void onGetCollectionInfo(CollectionInfoVo vo);
    }

    public interface onSubtitleDownloadedListener extends OnGetErrorListener {
        void onSubtitleDownloaded(DownloadedSubtitleVo vo);
    }

    public interface onSubtitleSearchListener extends OnGetErrorListener {
        void onSubtitleSearch(SubtitleSearchResultVo vo);
    }

    /**
     * Base of every listener here. handleException needs only this type, which is why each
     * specific listener extends it.
     */
    public interface OnGetErrorListener {

        /**
         * Receives the server's code from the value object or a local code: 0, 2, 3, 4, 5, 11, 889
         * or ErrorCode.ERROR_SSL, depending on the path that failed.
         */
        void onGetError(int error);

        /**
         * Called instead of onGetError when the connection fails with a
         * CertificateFingerprintException, so the exception itself is available to the listener.
         */
        void onCertFingerprintError(CertificateFingerprintException e);
    }

    public interface TestSessionListener extends OnGetErrorListener {
        void onTestSessionSucceed(BaseVo vo);
    }

    public interface FetchQueryListener extends OnGetErrorListener {
        void onFetchQuery(QueryVo vo);
    }

    public interface FetchEncryptInfoListener extends OnGetErrorListener {
        void onFetchEncryptInfo(EncryptVo vo);
    }

    public interface LoginListener extends OnGetErrorListener {
        void onLoginSuccess(LoginVo vo);
    }

    public interface VideoStationInfoListener extends OnGetErrorListener {
        void onGetVideoStationInfo(VsInfo vo);
    }

    public interface VideoListListener extends OnGetErrorListener {
        void onGetVideoList(VideoItems vo);
    }

    public interface MetadataListener extends OnGetErrorListener {
        void onGetMetadata(MetadataVo vo);
    }

    /**
     * onOpenStream receives the data of either StreamInfoVo or StreamInfoVo2, so both data types
     * are StreamInfo. onGetAmeError is called only from openStream2.
     */
    public interface OpenStreamListener extends OnGetErrorListener {
        void onOpenStream(StreamInfo vo);

        void onGetAmeError(int errorCode, List<String> needCodecList);
    }

    public interface SubtitleV2Listener extends OnGetErrorListener {
        void onGetSubtitle(SubtitleV2Vo vo);
    }

    public interface RecordingListListener extends OnGetErrorListener {
        void onGetGroupList(GroupVo vo);
    }

    public interface CollectionListListener extends OnGetErrorListener {
        void onGetCollectionList(CollectionListVo vo);
    }

    public interface CollectionAddVideoListener extends OnGetErrorListener {
        void onVideoAdd(BaseVo vo);
    }

    public interface CollectionRemoveVideoListener extends OnGetErrorListener {
        void onVideoRemove();
    }

    public interface CollectionCreateListener extends OnGetErrorListener {
        /**
         * @param id collection id
         */
        void onCollectionCreate(String id);
    }

    public interface CollectionEditListener extends OnGetErrorListener {
        void onCollectionEdit();
    }

    public interface TunerListListener extends OnGetErrorListener {
        void onGetTunerList(TunerListVo vo);
    }

    public interface ChannelListListener extends OnGetErrorListener {
        void onGetChannelList(ChannelListVo vo);
    }

    public interface ProgramListListener extends OnGetErrorListener {
        void onGetProgramList(ProgramListVo vo);
    }

    public interface ScheduleListListener extends OnGetErrorListener {
        void onGetScheduleList(ScheduleListVo vo);
    }

    public interface ScheduleCreateListener extends OnGetErrorListener {
        void onScheduleCreate(BaseVo vo);
    }

    public interface ScheduleDeleteListener extends OnGetErrorListener {
        void onScheduleDelete(BaseVo vo);
    }

    public interface RepeatScheduleEditListener extends OnGetErrorListener {
        void onRepeatScheduleEdit(BaseVo vo);
    }

    public interface RepeatScheduleInfoListener extends OnGetErrorListener {
        void onGetRepeatScheduleInfo(RepeatScheduleInfoVo vo);
    }

    public interface OpenLiveStreamListener extends OnGetErrorListener {
        void onOpenLiveStream(LiveStreamVo vo);
    }

    public interface SetStreamChannelListener extends OnGetErrorListener {
        void onSetStreamChannel(AudioTrackVo vo);
    }

    public interface GetStreamChannelListener extends OnGetErrorListener {
        void onGetStreamChannel(StreamChannelVo vo);
    }

    public interface DownloadHLSFileListener extends OnGetErrorListener {
        void onDownloadHLSFile();
    }

    public interface GetFolderContentListener extends OnGetErrorListener {
        void onGetFolderContent(FolderContentVo vo);
    }

    public interface GetDeviceListListener extends OnGetErrorListener {
        void onGetDeviceList(DeviceListVo vo);
    }

    public interface GetPlaybackStatusListener extends OnGetErrorListener {
        void onGetPlaybackStatus(PlaybackStatusVo vo);
    }

    public interface OnPlaybackStopListener extends OnGetErrorListener {
        void onPlaybackStop(BaseVo vo);
    }

    public interface TestPasswordListener extends OnGetErrorListener {
        void onPasswordTested(PasswordCorrectVo vo);
    }

    public interface OnSetWatchStatusListener extends OnGetErrorListener {
        void onSetWatchStatus(BaseVo vo);
    }

    public interface OnGetWatchStatusListener extends OnGetErrorListener {
        void onGetWatchStatus(WatchStatusVo vo);
    }

    public interface OnGetAudioTrackListener extends OnGetErrorListener {
        void onGetAudioTrackList(AudioTrackVo vo);
    }

    public interface OnGetLibraryListListener extends OnGetErrorListener {
        void onGetLibraryList(LibraryListVo vo);
    }

    public interface onGetUserDefineScheduleListener extends OnGetErrorListener {
        void onGetUserDefineSchedule(UserDefineScheduleVo vo);
    }

    public interface onGetDeviceVolumeListener extends OnGetErrorListener {
        void onGetDeviceVolume(DeviceVolumeVo vo);
    }

    public interface onSetDeviceVolumeListener extends OnGetErrorListener {
        void onSetDeviceVolume(BaseVo vo);
    }

    /**
     * onPlaybackPlay takes BaseVo2 but is called with a BaseVo on the older path and a
     * ControllerPlaybackVo on the newer one. Both must therefore be BaseVo2 subtypes.
     */
    public interface OnPlaybackPlayListener extends OnGetErrorListener {
        void onPlaybackPlay(BaseVo2 vo);
    }

    /**
     * Extends the play listener, so one object receives success, generic errors and the parental
     * PIN errors raised only on the newer playback path.
     */
    public interface OnControllerParentalPinErrListener extends OnPlaybackPlayListener {
        void onParentalPinError(ControllerPlaybackErrVo vo);
    }

    public interface OnCreateOfflineConvertListener extends OnGetErrorListener {
        void onCreateOfflineConvert(IdVo vo);
    }

    public interface OnListOfflineConvertListener extends OnGetErrorListener {
        void onListOfflineConvert(OfflineConversionVo vo);
    }

    /**
     * Shared by the stop, restart and delete conversion calls, single and bulk, so one handler can
     * refresh after any of them.
     */
    public interface OnOfflineConversionChangeListener extends OnGetErrorListener {
        void onOfflineConversionChange(OfflineConversionErrorVo vo);
    }

}
