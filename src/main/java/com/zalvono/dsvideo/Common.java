/*
 * Gathers app-wide constants and static helpers for a video client: intent action names,
 * preference and bundle keys, media type names and quality profile names, along with utilities
 * that size thumbnails for list and grid layouts, choose a streaming quality from preferences and
 * network state, find an external player through the package manager, format times and episode
 * titles, and draw a watch-progress ring. Many helpers read the default SharedPreferences or
 * App.getContext() on each call and cache nothing. The grid helpers build on one another:
 * getGridImageSize calls calcuImageWidth, and getGridSpanCount divides the display width by that
 * result. A few mutable statics (watch display flags, filter data, the parental PIN and the
 * navigation mode) are shared by the whole process.
 */
package com.zalvono.dsvideo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalvono.dsvideo.download.DownloadContentProvider;
import com.zalvono.dsvideo.filter.FilterData;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.IdNamePair;
import com.zalvono.sylib.util.NetworkUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static, and the nested types are static too, so callers use Common.X directly
 * and never need an instance.
 */
public class Common {
    public static final String PREFERENCE_NAME = "Preference";
    public static final String PREFERENCE_FILE_DOWNLOAD_PATH = "FileDownloadPath";
    public static final String PREFERENCE_SHOW_QUICK_CONN_FROM_TUNNEL_WARN = "ShowQuickConnFromTunnelWarn";
    /**
     * Intent action names; a receiver matches only on the exact string, so changing a value
     * changes which listeners hear the broadcast.
     */
    public static final String REFRESH_VIDEO_LIST             = "com.zalvono.dsvideo.REFRESH_VIDEO_LIST";
    public static final String ACTION_LOGIN                   = "com.zalvono.dsvideo.LOGIN";
    public static final String ACTION_SET_VOLUME              = "com.zalvono.dsvideo.SET_VOLUME";
    public static final String ACTION_UPDATE_VOLUME           = "com.zalvono.dsvideo.UPDATE_VOLUME";
    public static final String ACTION_REFRESH_WATCH_RATIO     = "com.zalvono.dsvideo.UPDATE_WATCH_RATIO";
    public static final String ACTION_FILTER_CHANGE           = "com.zalvono.dsvideo.FILTER_CHANGE";
    public static final String ACTION_REFRESH_COLLECTION      = "com.zalvono.dsvideo.main.collection.REFRESH";
    public static final String ACTION_UPDATE_COLLECTION       = "com.zalvono.dsvideo.main.collection.UPDATE";
    public static final String DSM_MINI_VERSION_STR           = "4.2";
    public static final String VIDEOSTATION_STATION_MINI_VERSION_STR = "1.1";

    /**
     * Evaluated once, when the class is first loaded, from the external storage root; a later
     * change of storage is not picked up.
     */
    public static final String DEFAULT_DOWNLOAD_ROOT          = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * The default download folder sits directly under DEFAULT_DOWNLOAD_ROOT.
     */
    public static final String DEFAULT_DOWNLOAD_PATH          = DEFAULT_DOWNLOAD_ROOT + "/DSvideo";
    public static final String FILE_PROVIDER_AUTHORITY        = "com.zalvono.dsvideo.fileprovider";
    public static final String AUTO_DOWNLOAD_SUBTITLE_ID      = "discover";

    public static final int VERSION_SUPPORT_DELETE_VIDEO = 743;
    public static final int VERSION_SUPPORT_WEBM = 652;
    public static final int VERSION_SUPPORT_REMOTE_EPISODE_TITLE = 650;
    public static final int VERSION_SUPPORT_CHROMECAST = 534;
    public static final int VERSION_SUPPORT_USERDEFINE = 423;
    public static final int VERSION_SUPPORT_AIRPLAY_QUALITY = 501;
    public static final int VIDEOSTATION_STATION_MINI_VERSION = 160;

    /**
     * Seconds per unit; getSecondsFromHMS and getHMSFormatTime both count in these.
     */
    public static final int ONE_MINUTE = 60;
    public static final int ONE_HOUR = 3600;

    public static final String SHARE_LIST_NAME                = "syno_default_shared";
    public static final String WATCHLIST_NAME                 = "syno_watchlist";
    public static final String FAVORITE_NAME                  = "syno_favorite";
    /**
     * The pseudo-collection ids are negative numbers kept as strings, so they are compared as
     * text, not as numbers.
     */
    public static final String SHARE_LIST_ID                  = "-3";
    public static final String WATCHLIST_ID                   = "-2";
    public static final String FAVORITE_ID                    = "-1";

    public static final String SORT_TYPE_TITLE                = "title";
    public static final String SORT_TYPE_DATE                 = "date";
    public static final String SORT_TYPE_ADDED                = "added";

    public static final String KEY_LIBRARY_ID                 = "library_id";
    public static final String KEY_TV_SHOW_ID                 = "tv_show_id";
    public static final String KEY_RECORDING_ID               = "recording_id";
    public static final String KEY_COLLECTION_ID              = "collection_id";
    public static final String KEY_MAPPER_ID                  = "mapper_id";
    public static final String KEY_VOLUME                     = "volume";
    public static final String KEY_TRACK_ID                   = "track_id";
    public static final String KEY_REMOTE_PLAY_CONTROL_VOLUME = "remote_play_control_volume";

    public static final String KEY_SUBTITLE_ID                = "subtitle_id";
    public static final String KEY_SUBTITLE_NAME              = "subtitle_name";
    public static final String KEY_DOWNLOAD_FILE_URL          = "download_file_url";
    public static final String KEY_FOLDER_ID                  = "folder_id";

    public static final String KEY_IP_PORT                    = "ip_port";
    public static final String KEY_HTTP_PORT                  = "http_port";
    public static final String KEY_ENABLE_HTTP_STREAM         = "enable_http_stream";

    public static final String KEY_ACCOUNT                    = "account";
    public static final String KEY_LOGOUT                     = "logout";
    public static final String KEY_IS_DTV                     = "is_dtv";
    public static final String KEY_TUNER_ID                   = "tuner_id";
    public static final String KEY_POST_MTIME                 = "key_post_mtime";

    public static final String KEY_IS_LOGIN                   = "is_login";
    public static final String KEY_IS_MANAGER                 = "is_manager";
    public static final String KEY_IS_MILTISELECT             = "is_multiselect";
    public static final String KEY_HAS_BACKDROP               = "key_has_backdrop";

    public static final String KEY_DATE                       = "date";
    public static final String KEY_POSITION                   = "position";
    public static final String KEY_FILE_ID                    = "file_id";
    public static final String KEY_FILES                      = "files";
    public static final String KEY_AUTO_PLAY                  = "auto_play";
    public static final String KEY_CAN_SHARING                = "can_sharing";
    public static final String KEY_CAN_OFFLINE_CONVERSION     = "can_offline_conversion";
    public static final String KEY_CAN_SEARCH_SUB             = "can_search_sub";
    public static final String KEY_NEED_SEARCH_SUB            = "need_search_sub";
    public static final String KEY_VIDEO_FORMAT               = "video_format";
    public static final String KEY_DURATION                   = "duration";
    public static final String KEY_IS_SUPPORT_REMUX           = "support_remux";
    public static final String KEY_IS_SUPPORT_TRANSCODE       = "support_transcode";
    public static final String KEY_IS_SMART                   = "is_smart";
    public static final String KEY_AC3_PASSTHROUGH            = "local_ac3_passthrough";
    public static final String KEY_CONNECT_FROM_TUNNEL        = "connect_from_tunnel";
    public static final String KEY_LISTVIEW_STATE             = "listview_state";
    public static final String KEY_LOADER_TYPE                = "loader_type";
    public static final String KEY_HAS_FILTER                 = "has_filter";
    public static final String KEY_ALL_UNCHECKED              = "all_unchecked";
    public static final String KEY_VIEW_MODE                  = "view_mode";
    public static final String KEY_SAVED_LIBRARY_INDEX        = "library_index";
    public static final String KEY_SAVED_CATETORY_INDEX       = "category_index";
    public static final String KEY_EPISODE                    = "episode";
    public static final String KEY_SEASON                     = "season";
    public static final String KEY_EPISODE_NAME               = "episode_name";
    public static final String KEY_VIDEO_TITLE                = "video_title";
    public static final String KEY_DISPLAY_WATCH_RATIO        = "display_watch_ratio";
    public static final String KEY_DISPLAY_UNWATCH_MARK       = "display_unwatch_mark";
    public static final String KEY_PLAY_DESTINATION           = "play_destination";

    public static final String KEY_SORT_ORDER                 = "sort_order";
    public static final String KEY_SORT_TYPE                  = "sort_type";
    public static final String KEY_TYPE                       = "type";
    public static final String KEY_ID                         = "id";
    public static final String KEY_QUERY                      = "query";
    public static final String KEY_STAY_LOGIN                 = "stay_login";
    public static final String KEY_ENABLE_SUBTITLE            = "enable_subtitle";
    public static final String KEY_VIDEO_STATION_VERSION      = "vs_version";
    public static final String KEY_SUPPORT_ORIGINAL           = "support_original";
    public static final String KEY_ENABLE_TRANSCODING         = "enable_transcoding";
    public static final String KEY_CHROMECAST_AC3_PASSTHROUGH = "chromecast_ac3_passthrough_new";

    /**
     * Request codes are distinct (0 to 5), so an activity result can be told apart by its code
     * alone.
     */
    public static final int REQUEST_CODE_MXPLAYER             = 0;
    public static final int REQUEST_CODE_OTHER_PLAYER         = 1;
    public static final int REQUEST_CODE_ADD_TO_COLLECTION    = 2;
    public static final int REQUEST_CODE_REMOTE_PLAY          = 3;
    public static final int REQUEST_CODE_DETAIL_INFO           = 4;
    public static final int REQUEST_CODE_SHORTCUT_PLAY        = 5;

    /**
     * These type strings are what getType and getTypeStrFromString switch on; VideoType.toString
     * yields the same text for MOVIE, TVSHOW, HOME_VIDEO, TV_RECORD, COLLECTION and
     * TVSHOW_EPISODE.
     */
    public static final String MOVIE                          = "movie";
    public static final String TVSHOW_EPISODE                 = "tvshow_episode";
    public static final String HOME_VIDEO                     = "home_video";
    public static final String TV_RECORD                      = "tv_record";
    public static final String TVSHOW                         = "tvshow";
    public static final String FILE_DOWNLOAD                  = "file_download";
    public static final String COLLECTION                     = "collection";
    /**
     * ADMIN_HTTP_PORT is the fallback that getHttpPort returns, as text, when no port has been
     * stored.
     */
    public static final int ADMIN_HTTP_PORT = 5000;
    public static final int ADMIN_HTTPS_PORT = 5001;

    public static final String QUALITY_SD_HIGH                = "sd_high";
    public static final String QUALITY_HD_HIGH                = "hd_high";
    public static final String QUALITY_SD_MEDIUM              = "sd_medium";
    public static final String QUALITY_HD_MEDIUM              = "hd_medium";
    public static final String QUALITY_SD_LOW                 = "sd_low";
    public static final String QUALITY_HD_LOW                 = "hd_low";
    /**
     * These evaluate to 524288 and 2097152.
     */
    public static final int QUALITY_LOW_THRESHOLD             = 512 * 1024;
    public static final int QUALITY_MEDIUM_THRESHOLD          = 2 * 1024 * 1024;

    public static final int FRESCO_IMAGE_DOWN_SAMPLING_SIZE   = 720;
    public static final String CAST_APP_ID                    = "CAST_APP_ID_PLACEHOLDER";

    /**
     * Process-wide mutable flags with no synchronization; whatever code sets them last wins for
     * every reader.
     */
    public static boolean gIsShowUnwatchMark;
    public static boolean gIsShowWatchRatio;

    public static FilterData gFilterData;

    /**
     * Maps a VideoType to the sort keys it must not offer; a type with no entry supports every
     * key.
     */
    private static final Map<VideoType, List<String>> invalidTypesMap;
    static {
        Map<VideoType, List<String>> map = new HashMap<>();

        // Only COLLECTION gets an entry, and that entry excludes only the "added" sort.
        List<String> invalidCategoryList = new ArrayList<>();
        invalidCategoryList.add(SORT_TYPE_ADDED);
        map.put(VideoType.COLLECTION, invalidCategoryList);

        // Wrapped as unmodifiable, so the table cannot change after class load.
        invalidTypesMap = Collections.unmodifiableMap(map);
    }

    /**
     * Returns true when the type has no entry or its list lacks the key; for example (COLLECTION,
     * "added") gives false, while (MOVIE, "added") and (COLLECTION, "title") give true.
     */
    public static boolean VideoTypeSupportsSortKey(VideoType videoType, String key) {
        return invalidTypesMap.get(videoType) == null
                || !invalidTypesMap.get(videoType).contains(key);
    }

    /**
     * Parses a compact yyyyMMdd day, shifts it by offset days and prints it as yyyy-MM-dd;
     * Calendar.add carries overflow into the month and year, so the last day of a month plus one
     * yields the first of the next month, and a negative offset moves back.
     */
    public static String addDashInDayString(String s, int offset) {
        SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

        Calendar localCalendar = Calendar.getInstance();
        // If parsing fails, the stack trace is printed and the calendar keeps its current time, so
        // the result becomes today shifted by offset, not an error; a null s throws from the
        // parser itself, which this catch does not handle.
        try {
            localCalendar.setTime(localSimpleDateFormat.parse(s));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        localCalendar.add(Calendar.DAY_OF_MONTH, offset);


        Date date = new Date(localCalendar.getTimeInMillis());
        SimpleDateFormat newSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return newSimpleDateFormat.format(date);
    }

    /**
     * Maps a type string to its localized tab label; TVSHOW_EPISODE maps to the TV-show tab, while
     * "tvshow", "collection" and any other value return null.
     */
    public static String getTypeStrFromString(String type) {
        int resId;
        switch (type) {
        case Common.MOVIE:
            resId = R.string.tab_movie;
            break;
        case Common.TVSHOW_EPISODE:
            resId = R.string.tab_tvshow;
            break;
        case Common.HOME_VIDEO:
            resId = R.string.tab_home_video;
            break;
        case Common.TV_RECORD:
            resId = R.string.tab_tv_recorder;
            break;
        default:
            return null;
        }
        // The label is read through App.getContext(), so the app context must already be set when
        // this runs.
        return App.getContext().getString(resId);
    }

    /**
     * Returns list-row thumbnail pixel sizes: poster dimensions for movies and shows, a square for
     * collections, downloads and folders, and screenshot dimensions for everything else; float
     * dimensions are truncated toward zero.
     */
    public static Size getListImageSize(Context context, VideoType videoType) {
        Resources res = context.getResources();
        float width, height;

        switch (videoType) {
        case MOVIE:
        case TVSHOW:
            width = res.getDimension(R.dimen.thumbnail_list_poster_width);
            height = res.getDimension(R.dimen.thumbnail_list_poster_height);
            break;
        case COLLECTION:
        case DOWNLOAD:
        case FOLDER:
            // Both width and height come from the same mix-height dimension, which is what makes
            // these items square.
            width = res.getDimension(R.dimen.thumbnail_list_mix_height);
            height = res.getDimension(R.dimen.thumbnail_list_mix_height);
            break;
        default:
            width = res.getDimension(R.dimen.thumbnail_list_screenshot_width);
            height = res.getDimension(R.dimen.thumbnail_list_screenshot_height);
        }
        return new Size((int)width, (int)height);
    }

    /**
     * Same split as getListImageSize but with the detail-page dimensions and only two cases,
     * poster or screenshot; it reads resources through App.getContext().
     */
    public static Size getInfoImageSize(VideoType videoType) {
        Resources res = App.getContext().getResources();
        float width, height;

        switch (videoType) {
        case MOVIE:
        case TVSHOW:
            width = res.getDimension(R.dimen.info_poster_width);
            height = res.getDimension(R.dimen.info_poster_height);
            break;
        default:
            width = res.getDimension(R.dimen.info_screenshot_width);
            height = res.getDimension(R.dimen.info_screenshot_height);
            break;
        }

        return new Size((int) width, (int) height);
    }

    /**
     * Fits as many columns of at least minWidth as possible into the usable width and returns each
     * column's width after spacing is taken out; for example, a usable width of 1048 with minWidth
     * 300 and spacing 8 gives 3 columns of (1048 - 16) / 3 = 344.
     */
    public static int calcuImageWidth(int minWidth, int spacing, int width) {
        Context context = App.getContext();
        // A width of 0 means "use the default display's full width in pixels".
        if (width == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }
        // Grid padding is taken off both sides before columns are counted, including when a width
        // was passed in.
        width -=
                (int)context.getResources().getDimension(R.dimen.thumbnail_grid_padding_top)
                * 2;
        // Integer division rounds down, so the columns never overflow the width at minWidth each,
        // but subtracting the spacing can still push each one below minWidth.
        int numColumn = width / minWidth;
        int tempWidth = (width - spacing * (numColumn - 1)) / numColumn;
        // In that case one column is dropped, as long as at least two would remain; for example,
        // width 1000, minWidth 330 and spacing 10 first give 3 columns of 326, then 2 columns of
        // 495. The drop happens at most once, and with 1 or 2 columns a width below minWidth is
        // kept.
        if (tempWidth < minWidth && numColumn > 2) {
            numColumn--;
            tempWidth = (width - spacing * (numColumn - 1)) / numColumn;
        }
        return tempWidth;
    }

    /**
     * One grid image in a grid as wide as width (0: the display's width): posters 2:3,
     * collection, folder and download items square, screenshots 5:4.
     */
    public static Size getGridImageSize(VideoType videoType, int width) {
        Resources res = App.getContext().getResources();
        // The spacing value has to match the one getGridSpanCount uses, because the span count
        // there is derived from this width.
        int spacing = (int) res.getDimension(R.dimen.thumbnail_grid_spacing);
        switch (videoType) {
        case MOVIE:
        case TVSHOW:
            int posterWidth = calcuImageWidth((int) res.getDimension(R.dimen.thumbnail_grid_poster_min_width), spacing, width);
            // Posters are 2:3, so the height is 1.5 times the width, with integer truncation (345
            // wide gives 517 high).
            return new Size(posterWidth, posterWidth * 3 / 2);
        case COLLECTION:
        case FOLDER:
        case DOWNLOAD:
            int mixWidth = calcuImageWidth((int) res.getDimension(R.dimen.thumbnail_grid_mix_min_width), spacing, width);
            return new Size(mixWidth, mixWidth);
        default:
            // Screenshots use the same minimum width as mixed items but a height of four fifths of
            // the width, for example 344 wide by 275 high.
            int screenshotWidth = calcuImageWidth((int) res.getDimension(R.dimen.thumbnail_grid_mix_min_width), spacing, width);
            return new Size(screenshotWidth, screenshotWidth * 4 / 5);
        }
    }

    /**
     * Shorthand for sizing against the full display width.
     */
    public static Size getGridImageSize(VideoType videoType) {
        return getGridImageSize(videoType, 0);
    }

    /**
     * Columns of getGridImageSize's images across the display.
     */
    public static int getGridSpanCount(VideoType videoType) {
        Resources res = App.getContext().getResources();
        int spacing = (int) res.getDimension(R.dimen.thumbnail_grid_spacing);
        // Uses the display metrics' width minus the same side padding that calcuImageWidth
        // removes, so the two agree on the usable width.
        int width = res.getDisplayMetrics().widthPixels
                - (int) res.getDimension(R.dimen.thumbnail_grid_padding_top) * 2;
        // Adding one spacing to both terms counts n images that need only n - 1 gaps; with width
        // 1048, spacing 8 and an image width of 344, (1048 + 8) / (344 + 8) = 3 columns.
        return (width + spacing) / (getGridImageSize(videoType, 0).getWidth() + spacing);
    }

    /**
     * A simpler column count based only on the poster minimum width and the padded display width,
     * with no spacing, that never returns fewer than 2.
     */
    public static int getGridImageSpan(Context context) {
        int minImageWidth =  (int)context.getResources()
                .getDimension(R.dimen.thumbnail_grid_poster_min_width);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        int horizontalPadding   = (int)context.getResources()
                .getDimension(R.dimen.thumbnail_grid_padding_top);
        screenWidth -= horizontalPadding * 2;

        // For example, a padded width of 500 with a minimum of 300 would give 1, which is raised
        // to 2.
        return Math.max(2, screenWidth / minImageWidth);
    }

    /**
     * Returns the constraint ratio string for a grid cell; these ratios must stay in step with the
     * heights computed in getGridImageSize (2:3, square, 5:4 width to height).
     */
    public static String getGridImageDimensionRatio(VideoType videoType) {
        switch (videoType) {
        case MOVIE:
        case TVSHOW:
            return "H,2:3";
        case COLLECTION:
        case FOLDER:
        case DOWNLOAD:
            return "1";
        default:
            return "H,5:4";
        }
    }

    public enum PlayDestination {
        LOCAL,
        REMOTE_PLAY,
        CHROMECAST
    }

    public enum NavigationMode {
        THUMBNAIL_GRID,
        THUMBNAIL_LIST,
    }

    /**
     * Besides the playable kinds, the values include SUBTITLE and FOLDER, which the size helpers
     * treat through their default or mixed branches.
     */
    public enum VideoType {
        MOVIE, TVSHOW, HOME_VIDEO, TV_RECORD, COLLECTION, TVSHOW_EPISODE, DOWNLOAD, SUBTITLE, FOLDER;

        @Override
        public String toString() {
            // Lowercased with the English locale so the text does not depend on the device
            // language; DOWNLOAD prints as "download", which getType does not recognize and so
            // turns into MOVIE.
            return name().toLowerCase(Locale.ENGLISH);
        }

    }

    public enum VideoCategory {
        ALL,
        RECENTLY_ADDED,
        RECENTLY_WATCHED,
        RECENTLY_RELEASE,
        YEAR,
        DIRECTOR,
        WRITER,
        ACTOR,
        GENRE,
        CERTIFICATE,
        FOLDER,
        DATE,
        CHANNELNAME,
        TITLE,
        RESOLUTION,
        WATCH_STATUS,
        FILE_COUNT,
        CONTAINER,
        DUATION,
        RATING;
    }

    /**
     * Mutable width and height pair in pixels, returned by the sizing helpers; each call builds a
     * new instance, so changing one does not affect other callers.
     */
    public static class Size {
        @SuppressWarnings("unused")
        int width, height;

        public Size(int w, int h) {
            this.width = w;
            this.height = h;
        }

        public void setWidth(int w) {
            width = w;
        }

        public int getWidth() {
            return width;
        }

        public void setHeight(int h) {
            height = h;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Builds a filter condition labelled with the pair's name; its value is the name when byName
     * is true and the id otherwise.
     */
    public static FilterData.Condition createConditionByIdNamePair(boolean byName, IdNamePair idNamePair) {
        if (byName) {
            return new FilterData.Condition(idNamePair.getName(), idNamePair.getName());
        } else {
            return new FilterData.Condition(idNamePair.getName(), idNamePair.getId());
        }
    }

    /**
     * Reads the saved account, lowercases it with the US locale and removes any domain part, so
     * "User@corp" and "CORP\User" both yield "user"; with no saved account this returns an empty
     * string.
     */
    public static String getCurrentAccount(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String account = sp.getString(KEY_ACCOUNT, "").toLowerCase(Locale.US);
        // The "@" form is checked first, so an account containing both markers, such as "a\b@c",
        // only loses its suffix and becomes "a\b".
        if (account.contains("@")) {
            account = removeLdapUserSuffix(account);
        } else if (account.contains("\\")) {
            account = removeDomainUserPrefix(account);
        }
        return account;
    }

    /**
     * Keeps the text before the first "@"; the case is left as given when cutting and lowercased
     * only when there is no "@" at all.
     */
    public static String removeLdapUserSuffix(String account) {
        int suffix = account.indexOf("@");
        if (suffix != -1) {
            return account.substring(0, suffix);
        } else {
            return account.toLowerCase(Locale.US);
        }
    }

    /**
     * Keeps the text after the first backslash, with the same asymmetry: the case is kept when
     * cutting and the text is lowercased only when no backslash is found.
     */
    public static String removeDomainUserPrefix(String account) {
        int prefix = account.indexOf("\\");
        if (prefix != -1) {
            return account.substring(prefix + 1);
        } else {
            return account.toLowerCase(Locale.US);
        }
    }

    /**
     * Reads a stored flag and defaults to false when it has never been written.
     */
    public static boolean isManager(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(KEY_IS_MANAGER, false);
    }

    /**
     * Collects the conversion task ids stored for the current server address and account, in
     * cursor order; it returns an empty array when the provider yields no cursor or no rows.
     */
    public static String[] getConversionTaskIds(Context context) {
        String IP = ConnectionManager.getRealIp();
        String account = Common.getCurrentAccount(context);

        // The trailing spaces add nothing to the selection; the two "?" placeholders are bound, in
        // order, to the IP and the account.
        String selection = "convert_task_ds_ip = ? and "
                + "convert_task_owner = ? "
                + "  ";
        String[] selectionArgs = new String[] {IP, account};
        Cursor cursor = context.getContentResolver().query(
                DownloadContentProvider.FILES_CONVERSION_URI, null, selection,
                selectionArgs, null);
        List<String> taskIds = new ArrayList<>();
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // The column index is looked up again on every row; if the column is missing the
                // index is -1 and getString fails.
                int columnIdx = cursor.getColumnIndex("convert_task_id");
                taskIds.add(cursor.getString(columnIdx));
            }
        }

        // The cursor is closed on every normal path, after it has been read.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return taskIds.toArray(new String[0]);
    }

    /**
     * True when either of two fixed player packages can handle a generic video view intent;
     * isLocalSupportMultiSub runs exactly the same check.
     */
    public static boolean isNeedResumeWatchStatus() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(""), "video/*");
        intent.setPackage("com.mxtech.videoplayer.pro");
        if (isIntentAvailable(intent)) {
            return true;
        }
        intent.setPackage("com.mxtech.videoplayer.ad");
        return isIntentAvailable(intent);
    }

    public static boolean isLocalSupportMultiSub() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(""), "video/*");
        intent.setPackage("com.mxtech.videoplayer.pro");
        if (isIntentAvailable(intent)) {
            return true;
        }
        intent.setPackage("com.mxtech.videoplayer.ad");
        return isIntentAvailable(intent);
    }

    /**
     * Same probe as above, widened to a third player package; the packages are tried in order and
     * the first match returns true.
     */
    public static boolean isLocalCanDisplaySub() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(""), "video/*");
        intent.setPackage("com.mxtech.videoplayer.pro");
        if (isIntentAvailable(intent)) {
            return true;
        }
        intent.setPackage("com.mxtech.videoplayer.ad");
        if (isIntentAvailable(intent)) {
            return true;
        }
        intent.setPackage("com.inisoft.mediaplayer.a");
        return isIntentAvailable(intent);
    }

    /**
     * Counts only activities that accept CATEGORY_DEFAULT, because of MATCH_DEFAULT_ONLY; this
     * uses the app context from App.
     */
    public static boolean isIntentAvailable(Intent intent) {
        PackageManager packageManager = App.getContext().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && list.size() > 0;
    }

    /**
     * Picks the profile using the large_screen resource flag, so the HD or SD variant follows the
     * device's resource qualifiers.
     */
    public static String getPlayProfile() {
        return getPlayProfile(App.getContext().getResources().getBoolean(R.bool.large_screen));
    }

    /**
     * Maps the stored "quality" preference (default "auto") to a profile name: high, medium and
     * low pick the matching level directly, with HD for large screens and SD otherwise.
     */
    public static String getPlayProfile(boolean isLargeScreen) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(App.getContext());
        String quality = sharedPref.getString("quality", "auto");
        switch (quality) {
            case "high":
                if (isLargeScreen) {
                    return QUALITY_HD_HIGH;
                } else
                    return QUALITY_SD_HIGH;
            case "medium":
                if (isLargeScreen) {
                    return QUALITY_HD_MEDIUM;
                } else
                    return QUALITY_SD_MEDIUM;
            case "low":
                if (isLargeScreen) {
                    return QUALITY_HD_LOW;
                } else
                    return QUALITY_SD_LOW;
            case "auto": {
                String ip = ConnectionManager.getRealIp();
                boolean isWifiConnected;
                try {
                    // In auto mode, a relay connectivity of 2, or of 1 with a LAN server address,
                    // selects the high profile, because && binds tighter than || here; a relay
                    // connectivity of 1 with a public address falls through to the Wi-Fi check.
                    if (ConnectionManager.getRelayConnectivity() == 2
                            || ConnectionManager.getRelayConnectivity() == 1 && NetworkUtils.isLANAddress(ip)) {
                        return isLargeScreen ? QUALITY_HD_HIGH : QUALITY_SD_HIGH;
                    }
                    isWifiConnected = NetworkUtils.isWifiConnected(App.getContext());
                } catch (java.lang.NullPointerException ignored) {
                    return isLargeScreen ? QUALITY_HD_HIGH : QUALITY_SD_HIGH;
                }
                // Otherwise Wi-Fi gives medium and any other network gives low; for example, a
                // small screen on mobile data in auto mode returns QUALITY_SD_LOW.
                if (isWifiConnected) {
                    return isLargeScreen ? QUALITY_HD_MEDIUM : QUALITY_SD_MEDIUM;
                }
                return isLargeScreen ? QUALITY_HD_LOW : QUALITY_SD_LOW;
            }
            default:
                break;
        }
        // An unrecognized preference value returns QUALITY_HD_HIGH whatever the screen size.
        return QUALITY_HD_HIGH;
    }

    /**
     * Decides whether a live stream plays without transcoding: it is always true when the server
     * lacks transcode support (stored flag false by default), false only for medium or low
     * quality, and true otherwise.
     */
    public static boolean isLiveStreamPlayRaw() {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(App.getContext());
        String quality = sharedPref.getString("quality", "auto");
        if (!sharedPref.getBoolean(Common.KEY_IS_SUPPORT_TRANSCODE, false)) {
            return true;
        }
        switch (quality) {
            case "high":
                return true;
            case "medium":
            case "low":
                return false;
            case "auto": {
                // The connection is checked, but auto always plays raw
                String ip = ConnectionManager.getRealIp();
                if (ConnectionManager.getRelayConnectivity() != 2 && ConnectionManager.getRelayConnectivity() == 1) {
                    NetworkUtils.isLANAddress(ip);
                }
                return true;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Builds a view intent for the URL that starts at position 0 and targets the first installed
     * match: either of two fixed player packages, then any app at all; it returns null when
     * nothing can play video.
     */
    public static Intent getPlayIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        // The start position goes in as an int extra named "position".
        intent.putExtra("position", 0);
        intent.setPackage("com.mxtech.videoplayer.pro");
        if (isIntentAvailable(intent)) {
            return intent;
        }
        intent.setPackage("com.mxtech.videoplayer.ad");
        if (isIntentAvailable(intent)) {
            return intent;
        }
        intent.setPackage(null);
        if (isIntentAvailable(intent)) {
            return intent;
        }
        return null;
    }

    /**
     * Parses "h:mm:ss" or "mm:ss" into total seconds, for example "1:02:03" gives 3723 and "02:03"
     * gives 123; any other number of parts yields 0.
     */
    public static int getSecondsFromHMS(String hms) {
        int seconds = 0, minutes = 0, hours = 0;
        // split takes a regex, and ":" has no special meaning in one; a part that is not a number
        // throws NumberFormatException, which is not caught here.
        String times[] = hms.split(":");
        if (times.length == 3) {
            hours = Integer.parseInt(times[0]);
            minutes = Integer.parseInt(times[1]);
            seconds = Integer.parseInt(times[2]);
        } else if (times.length == 2) {
            minutes = Integer.parseInt(times[0]);
            seconds = Integer.parseInt(times[1]);
        }
        return hours * ONE_HOUR + minutes * ONE_MINUTE + seconds;
    }

    /**
     * Formats seconds as "h:mm:ss" when at least an hour is present, and as "mm:ss" otherwise; for
     * example 3723 gives "1:02:03" and 125 gives "02:05".
     */
    public static String getHMSFormatTime(int seconds) {
        int hour = 0, minute = 0;
        if (seconds >= Common.ONE_HOUR) {
            hour = seconds / Common.ONE_HOUR;
            seconds = seconds % Common.ONE_HOUR;
        }
        if (seconds >= Common.ONE_MINUTE) {
            minute = seconds / Common.ONE_MINUTE;
            seconds = seconds % Common.ONE_MINUTE;
        }

        String time;

        // Only the hour is left unpadded, so 36000 seconds prints as "10:00:00".
        if (hour != 0) {
            time = String.format(Locale.US, "%d:%02d:%02d", hour, minute,
                    seconds);
        } else {
            time = String.format(Locale.US, "%02d:%02d", minute, seconds);
        }
        return time;
    }

    /**
     * Maps a type string to a VideoType, ignoring case with the default locale; unknown strings,
     * including "tvshow_episode" and "download", fall back to MOVIE, and a null input throws.
     */
    public static VideoType getType(String type) {
        switch (type.toLowerCase()) {
        case Common.MOVIE:
            return VideoType.MOVIE;
        case Common.TVSHOW:
            return VideoType.TVSHOW;
        case Common.HOME_VIDEO:
            return VideoType.HOME_VIDEO;
        case Common.TV_RECORD:
            return VideoType.TV_RECORD;
        case Common.COLLECTION:
            return VideoType.COLLECTION;
        // The download type is matched by "file_download", not by VideoType.DOWNLOAD's own text.
        case Common.FILE_DOWNLOAD:
            return VideoType.DOWNLOAD;
        default:
            return VideoType.MOVIE;
        }
    }

    /**
     * Returns the IMDb top-level domain for a language code: fr, de, it and es keep their own, and
     * every other code (regional variants included) gets "com".
     */
    public static String getImdbDomain(String current_lang) {
        String lang;
        switch (current_lang) {
        case "fr":
            lang = "fr";
            break;
        case "de":
            lang = "de";
            break;
        case "it":
            lang = "it";
            break;
        case "es":
            lang = "es";
            break;
        default:
            lang = "com";
            break;
        }
        return lang;
    }

    public static String getImdbUrl(String id) {
        String local_lang = Locale.getDefault().getLanguage();
        // Uses the device default language; for example a French device and the id tt0000001 give
        // the imdb.fr title page for that id.
        return String.format("http://www.imdb.%s/title/%s", getImdbDomain(local_lang), id);
    }

    /**
     * Inserts the sid unescaped into a fixed film-page address.
     */
    public static String getAtMovieUrl(String sid) {
        return String.format("http://synology.atmovies.com.tw:8088/film/?sid=%s", sid);
    }

    /**
     * Builds the TMDb movie page for the id, with the id inserted unescaped.
     */
    public static String getTmdbUrl(String id) {
        return String.format("http://www.themoviedb.org/movie/%s", id);
    }

    /**
     * True when some activity resolves a view intent for the URI string; flags of 0 mean the match
     * is not limited to default-category activities.
     */
    public static boolean isUriAvailable(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        PackageManager pm = context.getPackageManager();
        ResolveInfo info = pm.resolveActivity(intent, 0);
        return info != null;
    }

    public interface OnInputConfirmListener {
        void onInputConfirm(EditText editText);
    }

    /**
     * Convenience overload that starts the input field empty.
     */
    public static Dialog getInputDialog(Activity activity, int title, OnInputConfirmListener confirmListener) {
        return getInputDialog(activity, title, "", confirmListener);
    }

    /**
     * Inflates the input layout, sets its title from a string resource and prefills the field; the
     * caller still has to show the returned dialog.
     */
    public static Dialog getInputDialog(Activity activity, int title, String defaultText, OnInputConfirmListener confirmListener) {
        View view = View.inflate(activity, R.layout.input_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        final EditText editText = view.findViewById(R.id.input);
        editText.setText(defaultText);

        // OK hands the EditText itself to the listener, so the listener reads the text; a null
        // listener just closes the dialog, and Cancel only closes it too.
        return new AlertDialog.Builder(activity).setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (confirmListener != null) confirmListener.onInputConfirm(editText);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {})
                .create();
    }

    public static boolean isEnableHttpStream(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(Common.KEY_ENABLE_HTTP_STREAM, false);
    }

    /**
     * The port is stored as a string, so the default 5000 is turned into text to match.
     */
    public static String getHttpPort(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(Common.KEY_HTTP_PORT, String.valueOf(ADMIN_HTTP_PORT));
    }

    /**
     * Transcoding counts as enabled until the preference is explicitly set to false, unlike the
     * support flags below, which default to false.
     */
    public static boolean isEnableTranscode(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(Common.KEY_ENABLE_TRANSCODING, true);
    }

    public static boolean isSupportTranscode(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(KEY_IS_SUPPORT_TRANSCODE, false);
    }

    public static boolean isSupportRemux(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(KEY_IS_SUPPORT_REMUX, false);
    }

    /**
     * Renders a ring chart into a new square bitmap and sets it on the view: a full background
     * circle, then an arc for the watched share; isInfo only chooses the larger info-page size.
     */
    public static void drawWatchStatusChart(Context context, ImageView imageView, float watchRatio,
                                            boolean isInfo) {
        float width;
        if (isInfo) {
            width = context.getResources().getDimension(R.dimen.watch_status_info_chart_width);
        } else {
            width = context.getResources().getDimension(R.dimen.watch_status_chart_width);
        }
        float stroke_width = context.getResources().getDimension(R.dimen.stork_width);
        // The center lies at half the width on both axes because the bitmap is square.
        float centerX = width / 2.0f;

        Bitmap bm = Bitmap.createBitmap((int)width, (int)width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);

        paint.setColor(0x5ADCDEE0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke_width);
        // Taking half the stroke off the radius keeps the stroke wholly inside the bitmap instead
        // of clipping it at the edges.
        canvas.drawCircle(centerX, centerX, centerX - (stroke_width / 2),
                paint);

        paint.setColor(0xFF00ACEE);
        paint.setStyle(Paint.Style.STROKE);
        // The arc's bounding oval is inset by the same half stroke so the arc lies on top of the
        // background ring, and the stroke width set earlier still applies.
        RectF oval = new RectF(stroke_width / 2, stroke_width / 2, width
                - stroke_width / 2, width - stroke_width / 2);
        // On Android, 270 degrees is the top of the circle and sweeps go clockwise, so a ratio of
        // 0.25 fills the top-right quarter; ratios above 1 just draw a full ring.
        canvas.drawArc(oval, 270, watchRatio * 360, false, paint);
        imageView.setImageBitmap(bm);
    }

    /**
     * Appends season, episode and name markers; for example ("Show", 1, 2, "Pilot") gives "Show -
     * S01E02 - Pilot", and (title, 0, 0, null) returns the title unchanged.
     */
    public static String appendTitleSE(String title, int season, int episode, String episodeName) {
        // The dash is added once if either number is nonzero, and zero numbers are left out, so
        // (title, 0, 5, null) gives "title - E05".
        if (season != 0 || episode != 0) {
            title += " - ";
        }
        if (season != 0) {
            title = String.format(Locale.US, "%sS%02d", title, season);
        }
        if (episode != 0) {
            title = String.format(Locale.US, "%sE%02d", title, episode);
        }
        if (episodeName != null) {
            title += " - " + episodeName;
        }
        return title;
    }


    /**
     * True until setNeedShowWizard(false) stores the flag, so a fresh install reports true.
     */
    public static boolean needShowWizard(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("firstTimeInstall", true);
    }

    public static void setNeedShowWizard(Context context, boolean b) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes asynchronously, but later reads in the same process already see the new
        // value.
        pref.edit().putBoolean("firstTimeInstall", b).apply();
    }

    /**
     * Expands every group the adapter has at call time; a null view or a view without an adapter
     * is a no-op.
     */
    public static void expandAllChild(ExpandableListView expandableListView) {
        ExpandableListAdapter adapter = null;
        if (expandableListView == null
                || (adapter = expandableListView.getExpandableListAdapter()) == null)
            return;
        int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            expandableListView.expandGroup(i);
        }
    }

    /**
     * Held only in memory for the process lifetime and never written to preferences here;
     * clearParentPinCode resets it.
     */
    public static String gParentalPinCode = "";
    public static String getParentalPinCode() {
        return gParentalPinCode;
    }
    public static void setParentalPinCode(String parentalPinCode) {
        Common.gParentalPinCode = parentalPinCode;
    }
    public static void clearParentPinCode() {setParentalPinCode("");}

    public static final String KEY_AUTO_DOWNLOAD_SUBTITLE = "auto_download_subtitle";

    /**
     * Shared navigation mode, starting as the grid view; any screen can change it for all others.
     */
    public static NavigationMode sNavigationMode = NavigationMode.THUMBNAIL_GRID;

}
