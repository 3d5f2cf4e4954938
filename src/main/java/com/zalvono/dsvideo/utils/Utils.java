package com.zalvono.dsvideo.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.ErrorCode;
import com.zalvono.dsvideo.ParentalControlCallback;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.net.API;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.WebAPI;
import com.zalvono.dsvideo.vos.video.AudioTrackVo;
import com.zalvono.dsvideo.vos.video.SubtitleV2Vo;
import com.zalvono.sylibx.sydownloadmanager.models.DownloadData;
import com.zalvono.sylibx.sydownloadmanager.services.DownloadForegroundService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

/**
 * Helpers of the phone screens. Server capabilities are read from the API table that WebAPI got
 * at login. (The TV screens have their own com.zalvono.dsvideo.Utils.)
 */
public class Utils {
    private static final String PREF_CHROMECAST_SUBTITLE_SIZE = "chromecast_subtitle_size";

    /**
     * Whether the HTTP client checks a server certificate against the fingerprint the user
     * accepted. Login turns it on and turns it off once the video service answered.
     */
    private static volatile boolean sVerifyCertFingerprint = false;

    private Utils() {}

    //*****************   Server capabilities  *****************

    /**
     * True when the server lists apiName and version lies within its version range.
     */
    public static boolean isSupportedWebAPI(String apiName, int version) {
        try {
            API api = WebAPI.getInstance().getKnownAPI(apiName);
            return version >= api.getMinVersion() && version <= api.getMaxVersion();
        } catch (IOException e) {
            // Unknown to the server.
            return false;
        }
    }

    public static boolean isSupportEditRating() {
        return isSupportedWebAPI("SYNO.VideoStation.Metadata", 3);
    }

    /**
     * Version 2 of the library list reports which libraries the user hid.
     */
    public static boolean isSupportHideLibrary() {
        return isSupportedWebAPI("SYNO.VideoStation.Library", 2);
    }

    public static boolean isSupportHomeVideoTimeline() {
        return isSupportedWebAPI("SYNO.VideoStation2.HomeVideo", 2);
    }

    /**
     * Version 3 of the collection list pages by offset and limit.
     */
    public static boolean isSupportCollectionPaging() {
        return isSupportedWebAPI("SYNO.VideoStation.Collection", 3);
    }

    /**
     * The server must offer conversion and the account must be allowed to use it; login stores
     * that permission.
     */
    public static boolean isSupportOfflineConversion() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return isSupportedWebAPI("SYNO.VideoStation.OfflineConversion", 1)
                && pref.getBoolean(Common.KEY_CAN_OFFLINE_CONVERSION, false);
    }

    /**
     * Streams can be moved to plain HTTP only when the login itself uses HTTPS.
     */
    public static boolean isSupportSwitchToHttpUrl() {
        return ConnectionManager.isHttps();
    }

    public static boolean isSdk29() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    //*****************   Connection  *****************

    /**
     * True when e, or any exception that caused it, is an SSLException.
     */
    public static boolean isSSLException(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SSLException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Certificates are checked for HTTPS logins; over plain HTTP there is none to check.
     */
    public static boolean needVerifyCertificate(Context context) {
        return WebAPI.getInstance().isHttps();
    }

    public static boolean isVerifyCertFingerprint() {
        return sVerifyCertFingerprint;
    }

    /**
     * WebAPI reads the setting when it builds its HTTP client, so a change drops the client and the
     * next request builds one with the new setting. Cookies are kept in their store.
     */
    public static void setVerifyCertFingerprint(boolean verify) {
        if (sVerifyCertFingerprint != verify) {
            sVerifyCertFingerprint = verify;
            WebAPI.getInstance().resetHttpClient();
        }
    }

    /**
     * With HTTP streaming turned on in the settings, an HTTPS address is moved to plain HTTP on the
     * HTTP port from the settings. Any other address is returned unchanged.
     */
    public static URL tryGetHttpUrl(URL url) throws MalformedURLException {
        Context context = App.getContext();
        if (url == null || !"https".equalsIgnoreCase(url.getProtocol())
                || !isSupportSwitchToHttpUrl() || !Common.isEnableHttpStream(context)) {
            return url;
        }
        int port = Integer.parseInt(Common.getHttpPort(context));
        return new URL("http", url.getHost(), port, url.getFile());
    }

    /**
     * The value as a JSON string, e.g. abc as "abc", the form the version 2 APIs take ids in.
     */
    public static String getJsonString(String value) {
        return new Gson().toJson(value);
    }

    //*****************   Login page  *****************

    /**
     * Opens the login page in a new task, closing the screens of the current one. Used when the
     * session can no longer be used.
     */
    public static void showLoginPage() {
        showLoginPage(App.getContext());
    }

    public static void showLoginPage(Context context) {
        Intent intent = new Intent(Common.ACTION_LOGIN);
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Shows the error; OK logs out and opens the login page, which then does not log in again by
     * itself.
     */
    public static void displayErrorThenLogout(Context context, int errorCode) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(ErrorCode.getErrStrWithCode(errorCode))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> logout(context))
                .show();
    }

    /**
     * Asks before logging out; OK logs out and opens the login page.
     */
    public static void askForLogout(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.logout_title)
                .setPositiveButton(R.string.ok, (dialog, which) -> logout(context))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private static void logout(Context context) {
        ConnectionManager.logout();
        CacheManager.getInstance().clear();
        context.getSharedPreferences(Common.PREFERENCE_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(Common.KEY_IS_LOGIN, false).apply();

        Intent intent = new Intent(Common.ACTION_LOGIN);
        intent.setPackage(context.getPackageName());
        // LoginActivity only tests that the extra is present.
        intent.putExtra(Common.KEY_LOGOUT, "true");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    //*****************   Parental control  *****************

    /**
     * Asks for the parental-control PIN. OK stores the PIN for the next requests and reports it;
     * the skip button, shown only when skipText is given, and cancel report their choice.
     */
    public static void showParentalControlDialog(Context context, String message, String okText,
                                                 String cancelText, String skipText,
                                                 final ParentalControlCallback callback) {
        final EditText pinView = new EditText(context);
        pinView.setId(android.R.id.edit);
        pinView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setView(pinView)
                .setCancelable(false)
                .setPositiveButton(okText, (dialog, which) -> {
                    Common.setParentalPinCode(pinView.getText().toString());
                    callback.OnPinCodeEntered();
                })
                .setNegativeButton(cancelText, (dialog, which) -> callback.OnCanceled());
        if (skipText != null) {
            builder.setNeutralButton(skipText, (dialog, which) -> callback.OnSkipped());
        }
        builder.show();
    }

    //*****************   Downloads  *****************

    /**
     * Queues a download with the download service; a relay login passes its address along so the
     * connection can be checked the same way.
     */
    public static void createDownloadTask(Context context, String fileName, String url, String path, long fileSize) {
        String userInputAddress = ConnectionManager.getUserInputAddress();
        String relayId = ConnectionManager.getRelayConnectivity() != 0 ? userInputAddress : "";
        DownloadData data = new DownloadData(fileName, url, path, fileSize, userInputAddress, relayId);

        Bundle extras = new Bundle();
        extras.putString(DownloadForegroundService.ACTION, DownloadForegroundService.ACTION_ADD_TASK);
        extras.putParcelable(DownloadForegroundService.DOWNLOAD_DATA, data);
        Intent intent = new Intent(context, DownloadForegroundService.class);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * Hands the current session cookie to the download service, so its requests are signed in.
     */
    public static void updateSidIntoDownloadManager(Context context) {
        Bundle extras = new Bundle();
        extras.putString(DownloadForegroundService.ACTION, DownloadForegroundService.ACTION_SET_COOKIE);
        extras.putString(DownloadForegroundService.HOST, ConnectionManager.getRealIp());
        extras.putString(DownloadForegroundService.COOKIE, "id=" + ConnectionManager.getSessionId());
        Intent intent = new Intent(context, DownloadForegroundService.class);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * Download URLs of the subtitles, in the same order. withInfo asks for the preview form.
     */
    public static List<Uri> getSubtitleUris(String fileId, boolean withInfo, SubtitleV2Vo.SubtitleV2[] subtitles) {
        List<Uri> uris = new ArrayList<>();
        for (SubtitleV2Vo.SubtitleV2 subtitle : subtitles) {
            uris.add(Uri.parse(ConnectionManager.getSubtitleUrlV2(fileId, subtitle.getId(), withInfo)));
        }
        return uris;
    }

    /**
     * Shortens the name before its extension so the whole name has at most maxLength characters,
     * e.g. ("abcdef.mp4", 8) gives "abcd.mp4".
     */
    public static String getLimitLengthFileName(String fileName, int maxLength) {
        if (fileName == null || fileName.length() <= maxLength) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        String extension = dot > 0 ? fileName.substring(dot) : "";
        if (extension.length() >= maxLength) {
            return fileName.substring(0, maxLength);
        }
        return fileName.substring(0, maxLength - extension.length()) + extension;
    }

    /**
     * 1536 gives "1.5 KB".
     */
    public static String convertByteToDisplaySize(long bytes) {
        return com.zalvono.dsvideo.Utils.humanReadableByteCount(bytes, false);
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    //*****************   Playback  *****************

    /**
     * E.g. "Track 2:eng (aac)".
     */
    public static String getAudioTrackName(Context context, AudioTrackVo.TrackInfo track) {
        return context.getString(R.string.track_title) + " " + track.getTrack() + ":"
                + track.getLanguage() + " (" + track.getCodec() + ")";
    }

    public static boolean isAutoDownloadSubId(String subtitleId) {
        return Common.AUTO_DOWNLOAD_SUBTITLE_ID.equals(subtitleId);
    }

    /**
     * Offer the server's automatic subtitle download when it is supported and turned on, for
     * movies and TV episodes that this app fetches the subtitle for (not for the server's own
     * players).
     */
    public static boolean needAutoDownloadSub(String videoType, Common.PlayDestination destination) {
        boolean isVideoType = Common.MOVIE.equals(videoType) || Common.TVSHOW_EPISODE.equals(videoType);
        return isVideoType && destination != Common.PlayDestination.REMOTE_PLAY
                && ConnectionManager.isSupportAutoDownloadSubtitle()
                && PreferenceManager.getDefaultSharedPreferences(App.getContext())
                        .getBoolean(Common.KEY_AUTO_DOWNLOAD_SUBTITLE, true);
    }

    /**
     * The subtitle text size class last chosen for the cast receiver; "medium" at first.
     */
    public static String getChromecastSubtitleSize() {
        Context context = App.getContext();
        String defaultSize = context.getResources().getStringArray(R.array.subtitle_size_cls)[2];
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_CHROMECAST_SUBTITLE_SIZE, defaultSize);
    }

    public static void setChromecastSubtitleSize(String size) {
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putString(PREF_CHROMECAST_SUBTITLE_SIZE, size).apply();
    }

    //*****************   Images  *****************

    /**
     * Decodes a drawable resource scaled down by a power of two so it is still at least
     * reqWidth x reqHeight, which keeps large posters from taking full-size memory.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        int sampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while (halfHeight / sampleSize >= reqHeight && halfWidth / sampleSize >= reqWidth) {
            sampleSize *= 2;
        }

        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
