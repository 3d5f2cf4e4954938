/*
 * Gathers static helpers shared across the app: screen size and unit conversion, toasts,
 * formatting of durations and byte sizes, and parsing of time and date strings. A group of feature
 * checks all go through isSupportedWebAPI, which reports support when the connection manager can
 * look up a named web API at a given version without an IOException. Playback settings read from
 * GeneralConfig are turned into stream profile names, display labels and audio passthrough
 * decisions. The passthrough decisions combine the saved setting with what the audio output
 * reports. Other helpers copy watch progress between video items and send the user back to the
 * welcome screen.
 */
package com.zalvono.dsvideo;

import android.annotation.TargetApi;
import android.app.Activity;
import androidx.fragment.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.media.AudioFormat;
import android.os.Build;
import android.text.Layout;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.zalvono.dsvideo.model.VideoItem;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.dsvideo.ui.WelcomeActivity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Place items that can be used globally into this class.
 */
public class Utils {
    /**
     * Private constructor, so the class is only used through its static members.
     */
    private Utils() {}

    /**
     * Fills a new Point with the default display's size as given by Display.getSize, in pixels,
     * with x as width and y as height.
     */
    public static Point getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG)
            .show();
    }

    public static void showToast(Context context, int resourceId) {
        Toast.makeText(context, context.getString(resourceId), Toast.LENGTH_LONG)
            .show();
    }

    /**
     * This method converts dp unit to equivalent device specific value in pixels.
     */
    public static int convertDpToPixel(Context ctx, int dp){
        float density = ctx.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, with halves going up: 8 dp at density 2.0 gives 16, and 3
        // dp at density 1.5 gives 4.5, so 5.
        return Math.round(dp * density);
    }

    /**
     * Splits the milliseconds into whole hours, minutes and seconds by integer division and
     * remainder, dropping leftover milliseconds. Hours appear only when above zero and are not
     * padded, while minutes and seconds are padded to two digits. For 3725000 ms: hr is 1, the
     * 125000 left gives min 2, and the 5000 left gives sec 5, so "1:02:05". For 65000 ms the
     * result is "01:05".
     */
    public static String formatMillis(int millis) {
        String formattedTime = "";
        int hr = millis / 3600000;
        millis %= 3600000;
        int min = millis / 60000;
        millis %= 60000;
        int sec = millis / 1000;

        if (hr > 0)
            formattedTime += hr + ":";

        if (min >= 0) {
            if (min > 9)
                formattedTime += min + ":";
            else
                formattedTime += "0" + min + ":";
        }

        if (sec > 9)
            formattedTime += sec;
        else
            formattedTime += "0" + sec;

        return formattedTime;
    }

    /**
     * Picks the power of the unit from the logarithm of the size in the chosen base. That base is
     * 1000 with a lowercase kilo prefix when si is true, and 1024 otherwise. The value is printed
     * with one decimal using US number formatting. For 1536 bytes with si false, exp is 1 and the
     * prefix is K, and 1536/1024 = 1.5, so "1.5 KB". Sizes below one unit, negatives included, are
     * printed as plain bytes.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + "";
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Support means the lookup returned normally. An IOException maps to false, while any other
     * exception reaches the caller.
     */
    public static boolean isSupportedWebAPI(String apiName, int version) {
        boolean isSupported = false;
        try {
            WebApiConnectionManager wm = WebApiConnectionManager.getInstance();
            wm.getApi(apiName, version);
            isSupported = true;
        } catch (IOException e) {
            // if the web-api is not supported, it will throw exception
        }
        return isSupported;
    }

    /**
     * Each support check below asks whether the server offers one named web API at the given
     * version, as decided by isSupportedWebAPI.
     */
    public static boolean supportEditRating() {
        return isSupportedWebAPI("SYNO.VideoStation.Metadata", 3);
    }

    public static boolean supportCertificateFilter() {
        return isSupportedWebAPI("SYNO.VideoStation.Movie", 3);
    }

    /**
     * Whether this runs on the Swisscom set-top box (its maker as the device reports it), where
     * the third-party player is VLC and the third-party player setting is left out.
     */
    public static boolean isSwissComm() {
        return "Swisscom".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean supportTrustDevice() {
        return isSupportedWebAPI("SYNO.API.Auth", 6);
    }

    public static boolean supportByChannelOrProgram() {
        return isSupportedWebAPI("SYNO.VideoStation2.TVRecording", 1);
    }

    public static boolean supportLibraryV2() {
        return isSupportedWebAPI("SYNO.VideoStation.Library", 2);
    }

    public static boolean supportPlaybackSetting() {
        return isSupportedWebAPI("SYNO.VideoStation2.File", 2);
    }

    public static boolean supportSaveSubtitleOffset() {
        return isSupportedWebAPI("SYNO.VideoStation2.Subtitle", 2);
    }

    public static boolean supportHomeVideoTimeline() {
        return isSupportedWebAPI("SYNO.VideoStation2.HomeVideo", 2);
    }

    public static boolean supportAutoDlSubtitle() {
        return isSupportedWebAPI("SYNO.VideoStation.Subtitle", 4);
    }

    /**
     * Whether some activity can handle the given intent.
     */
    public static boolean isIntentAvailable(Intent intent) {
        // Only activities that accept the default category are counted, because of
        // MATCH_DEFAULT_ONLY.
        final PackageManager packageManager = App.getContext().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // For invoking Intent, it must be available at device.
        if (list == null || list.size() <= 0)
            return false;

        // A single match from the framework stub package does not count as available.
        return list.size() != 1 ||
                !"com.google.android.tv.frameworkpackagestubs".equals(
                        list.get(0).activityInfo.packageName);
    }

    /**
     * Get profile
     * @return hd_high hd_medium hd_low
     */
    public static String getPlayProfile() {
        // Unknown quality values fall back to the high profile, just as getPlayQualityString falls
        // back to the high label.
        String quality = GeneralConfig.getPlayQuality();
        String profile;

        switch (quality) {
            case "high":
                profile = "hd_high";
                break;
            case "medium":
                profile = "hd_medium";
                break;
            case "low":
                profile = "hd_low";
                break;
            default:
                profile = "hd_high";
        }

        return profile;
    }

    /**
     * Maps the saved quality to a localized label through the application context, and shows the
     * high label for any unrecognized value.
     */
    public static String getPlayQualityString() {
        String quality = GeneralConfig.getPlayQuality();
        int resId;

        switch (quality) {
            case "high":
                resId = R.string.high;
                break;
            case "medium":
                resId = R.string.medium;
                break;
            case "low":
                resId = R.string.low;
                break;
            default:
                resId = R.string.high;
        }

        return App.getContext().getString(resId);
    }

    /**
     * Convert "HH:MM:SS" or "MM:SS" to seconds.
     */
    public static int getSecondsFromHMS(String hhmmss) {
        // A string with one part, or with more than three, leaves every field at zero and returns
        // 0. Non-numeric parts throw NumberFormatException. For "1:02:05" the result is 1*3600 +
        // 2*60 + 5 = 3725.
        String[] split = hhmmss.split(":");
        int hour, minute, second;
        hour = minute = second = 0;

        if (split.length == 3) {
            hour = Integer.valueOf(split[0]);
            minute = Integer.valueOf(split[1]);
            second = Integer.valueOf(split[2]);
        } else if (split.length == 2) {
            minute = Integer.valueOf(split[0]);
            second = Integer.valueOf(split[1]);
        }

        return (hour * 3600 + minute * 60 + second);
    }

    /**
     * Returns true only when the general subtitle search setting is on and the type is movie,
     * tvshow or tvshow_episode. Any other type, including null, gives false.
     */
    public static boolean needSearchSubtitle(String videoType) {
        boolean isVideoType = "movie".equals(videoType) ||
                              "tvshow".equals(videoType) ||
                              "tvshow_episode".equals(videoType);
        return GeneralConfig.enableSearchSub() && isVideoType;
    }

    /**
     * Hide the software keyboard if possible.
     */
    public static void hideSoftKeyboard(Context context, View v) {
        InputMethodManager imm = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags of 0 hide the keyboard whether it was shown implicitly or explicitly.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Copies watch progress from newItem into the matching files of oldItem in place. Files are
     * paired by id, and old files with no match in newItem keep their values. If either item lacks
     * additional data or a file array, nothing changes.
     */
    public static void updateFileWatchRatio(VideoItem oldItem, VideoItem newItem) {
        if (oldItem.getAdditional() == null ||
                oldItem.getAdditional().getFiles() == null ||
                newItem.getAdditional() == null ||
                newItem.getAdditional().getFiles() == null) {
            return;
        }

        VideoItem.File[] oldFiles = oldItem.getAdditional().getFiles();
        VideoItem.File[] newFiles = newItem.getAdditional().getFiles();

        for (VideoItem.File oldFile : oldFiles) {
            for (VideoItem.File newFile : newFiles) {
                if (oldFile.getId().equals(newFile.getId())) {
                    updateFileWatchRatio(oldFile, newFile);
                }
            }
        }
    }

    /**
     * Copies both the watched ratio and the playback position, so that the two stay consistent on
     * oldFile.
     */
    public static void updateFileWatchRatio(VideoItem.File oldFile, VideoItem.File newFile) {
        oldFile.setWatchedRatio(newFile.getWatchedRatio());
        oldFile.setPosition(newFile.getPosition());
    }

    public static void showWelcomePage(Fragment fragment) {
        // A fragment that is not added has no activity to start from, so the call is skipped.
        if (fragment == null || !fragment.isAdded()) {
            return;
        }

        showWelcomePage(fragment.getActivity());
    }

    public static void showWelcomePage(Activity activity) {
        Intent intent = new Intent(activity, WelcomeActivity.class);
        // finish all activities in this task before showing the welcome page
        activity.finishAffinity();
        activity.startActivity(intent);
    }

    public static void showWelcomePage() {
        Context context = App.getContext();

        // Started from a non-activity context, so a new task is required.
        Intent intent = new Intent(context, WelcomeActivity.class);
        // CLEAR_TOP removes any activities above an existing welcome screen in the task instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isAc3PassThrough() {
        boolean isAc3PassThrough = false;

        // A setting other than the two handled values leaves the result false. Passthrough is
        // therefore on only under the auto setting, and only when the output supports AC3 or
        // E-AC3.
        switch (GeneralConfig.getAC3PassThroughSetting()) {
            case "pass_through_auto":
                isAc3PassThrough = tvCanPlayAc3();
                break;
            case "pass_through_disable":
                isAc3PassThrough = false;
                break;
        }

        return isAc3PassThrough;
    }

    public static boolean isAc3PassThroughThirdParty() {
        boolean isAc3PassThrough = false;

        // Only the enable value turns passthrough on for the third-party player. Unknown values
        // give false.
        switch (GeneralConfig.getAC3PassThroughThirdPartySetting()) {
            case "pass_through_enable":
                isAc3PassThrough = true;
                break;
            case "pass_through_disable":
                isAc3PassThrough = false;
                break;
        }

        return isAc3PassThrough;
    }

    public static boolean isDtsPassThrough() {
        // The device check comes first, so the setting is not consulted on devices where DTS
        // passthrough is excluded.
        if (!supportDtsPassThrough()) {
            return false;
        }

        boolean isDtsPassThrough = false;

        switch (GeneralConfig.getDtsPassThroughSetting()) {
            case "pass_through_auto":
                isDtsPassThrough = tvCanPlayDts();
                break;
            case "pass_through_disable":
                isDtsPassThrough = false;
                break;
        }

        return isDtsPassThrough;
    }

    public static boolean supportDtsPassThrough() {
        // Requires API level 23 or newer, where the DTS encodings used by tvCanPlayDts exist. The
        // device model must also be absent from Constants.BLACKLIST_DEVICE_FOR_DTS.
        return (Build.VERSION.SDK_INT >= 23) &&
                !Arrays.asList(Constants.BLACKLIST_DEVICE_FOR_DTS).contains(Build.MODEL);
    }

    /**
     * Whether the output supports AC3 or E-AC3 passthrough.
     */
    private static boolean tvCanPlayAc3() {
        AudioCapabilities ac = AudioCapabilities.getCapabilities(App.getContext());
        // Either encoding is enough for a true result.
        return ac.supportsEncoding(AudioFormat.ENCODING_AC3) ||
               ac.supportsEncoding(AudioFormat.ENCODING_E_AC3);
    }

    @TargetApi(23)
    private static boolean tvCanPlayDts() {
        // Repeats the device check, so this method, marked for API 23, never reaches the DTS
        // encoding constants on an older system.
        if (!supportDtsPassThrough()) {
            return false;
        }

        AudioCapabilities ac = AudioCapabilities.getCapabilities(App.getContext());
        return ac.supportsEncoding(AudioFormat.ENCODING_DTS) ||
               ac.supportsEncoding(AudioFormat.ENCODING_DTS_HD);
    }

    /**
     * @param date1 "yyyy-MM-dd"
     * @param date2 "yyyy-MM-dd"
     * @return whether two date are at the same month
     */
    public static boolean sameMonth(String date1, String date2) {
        // Starts true and turns false when the year or month differs or when either string fails
        // to parse. Parse errors are logged through printStackTrace.
        boolean sameMonth = true;

        try {
            SimpleDateFormat dateFormat =
                    new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar cal1 = Calendar.getInstance();
            // Both strings are parsed and read back in the default time zone, so the fields
            // compared match the text.
            cal1.setTime(dateFormat.parse(date1));
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(dateFormat.parse(date2));

            // The year is compared as well, so the same month in different years does not count as
            // a match.
            if (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR) ||
                    cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH)) {
                sameMonth = false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            sameMonth = false;
        }

        return sameMonth;
    }

    /**
     * Whether the laid-out text was cut with an ellipsis (on any line), so that the view has more
     * to show than fits. False before layout.
     */
    public static boolean hasTextViewEllipsized(TextView textView) {
        // getLayout is null until the view has been measured and laid out.
        Layout layout = textView.getLayout();
        if (layout == null) {
            return false;
        }
        // Stops at the first line with a nonzero ellipsis count.
        for (int line = 0; line < layout.getLineCount(); line++) {
            if (layout.getEllipsisCount(line) > 0) {
                return true;
            }
        }
        return false;
    }
}
