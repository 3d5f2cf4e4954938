/*
 * Holds the names of the server's first-generation web APIs as string constants, grouped by area,
 * and maps a video type to the API that serves that kind of item. The enum overload holds the real
 * mapping. The String overload turns a lower-case type name into the enum and defers to it. Any
 * type without its own case in the switch is served by the movie API.
 */
package com.zalvono.dsvideo.net;

import com.zalvono.dsvideo.Common;

import java.util.Locale;

public class VideoStationAPI {

    // Shared API
    public final static String SYNO_VIDEOSTATION_VIDEO = "SYNO.VideoStation.Video";
    public final static String SYNO_VIDEOSTATION_STREAMING = "SYNO.VideoStation.Streaming";
    public final static String SYNO_VIDEOSTATION_BACKDROP = "SYNO.VideoStation.Backdrop";
    public final static String SYNO_VIDEOSTATION_COLLECTION = "SYNO.VideoStation.Collection";
    public final static String SYNO_VIDEOSTATION_METADATA = "SYNO.VideoStation.Metadata";
    public final static String SYNO_VIDEOSTATION_AUDIOTRACK = "SYNO.VideoStation.AudioTrack";
    public final static String SYNO_VIDEOSTATION_OFFLINE_CONVERSION = "SYNO.VideoStation.OfflineConversion";
    public final static String SYNO_VIDEOSTATION_SUBTITLE = "SYNO.VideoStation.Subtitle";

    // Movie
    public final static String SYNO_VIDEOSTATION_MOVIE = "SYNO.VideoStation.Movie";
    public final static String SYNO_VIDEOSTATION_POSTER = "SYNO.VideoStation.Poster";

    // Home Video
    public final static String SYNO_VIDEOSTATION_HOMEVIDEO = "SYNO.VideoStation.HomeVideo";

    // TV Show
    public final static String SYNO_VIDEOSTATION_TVSHOW = "SYNO.VideoStation.TVShow";
    public final static String SYNO_VIDEOSTATION_TVSHOWEPISODE = "SYNO.VideoStation.TVShowEpisode";

    // TV Record
    public final static String SYNO_VIDEOSTATION_TVRECORDING = "SYNO.VideoStation.TVRecording";

    public final static String SYNO_VIDEOSTATION_FOLDER = "SYNO.VideoStation.Folder";
    public final static String SYNO_VIDEOSTATION_INFO = "SYNO.VideoStation.Info";
    public final static String SYNO_VIDEOSTATION_RATING = "SYNO.VideoStation.Rating";
    public final static String SYNO_VIDEOSTATION_SHARING = "SYNO.VideoStation.Sharing";
    public final static String SYNO_VIDEOSTATION_LIBRARY = "SYNO.VideoStation.Library";
    public final static String SYNO_VIDEOSTATION_WATCHSTATUS = "SYNO.VideoStation.WatchStatus";
    public final static String SYNO_VIDEOCONTROLLER_PLAYBACK = "SYNO.VideoController.Playback";
    public final static String SYNO_VIDEOCONTROLLER_VOLUMN = "SYNO.VideoController.Volume";
    public final static String SYNO_VIDEOCONTROLLER_DEVICE = "SYNO.VideoController.Device";
    public final static String SYNO_VIDEOCONTROLLER_PASSWORD = "SYNO.VideoController.Password";

    public final static String SYNO_DTV_CHANNEL = "SYNO.DTV.Channel";
    public final static String SYNO_DTV_CONTROLLER = "SYNO.DTV.Controller";
    public final static String SYNO_DTV_PROGRAM = "SYNO.DTV.Program";
    public final static String SYNO_DTV_STREAMING = "SYNO.DTV.Streaming";
    public final static String SYNO_DTV_TUNER = "SYNO.DTV.Tuner";
    public final static String SYNO_DTV_CHANNELSCAN = "SYNO.DTV.ChannelScan";
    public final static String SYNO_DTV_SCHEDULE = "SYNO.DTV.Schedule";

    /**
     * Picks the per-type API with a switch. MOVIE and every enum constant without its own case
     * fall to the default branch and get SYNO.VideoStation.Movie. For example, TVSHOW_EPISODE
     * gives SYNO.VideoStation.TVShowEpisode. A null type throws NullPointerException, as any
     * switch on a null enum does.
     */
    public static String getApiNameByVideoType(Common.VideoType type) {
        String apiName;
        switch (type) {
            case TVSHOW:
                apiName = VideoStationAPI.SYNO_VIDEOSTATION_TVSHOW;
                break;
            case HOME_VIDEO:
                apiName = VideoStationAPI.SYNO_VIDEOSTATION_HOMEVIDEO;
                break;
            case TV_RECORD:
                apiName = VideoStationAPI.SYNO_VIDEOSTATION_TVRECORDING;
                break;
            case COLLECTION:
                apiName = VideoStationAPI.SYNO_VIDEOSTATION_COLLECTION;
                break;
            case TVSHOW_EPISODE:
                apiName = VideoStationAPI.SYNO_VIDEOSTATION_TVSHOWEPISODE;
                break;
            default:
                apiName = VideoStationAPI.SYNO_VIDEOSTATION_MOVIE;
                break;
        }
        return apiName;
    }

    /**
     * The same mapping for a type name such as "movie" or "tvshow_episode", as the TV screens
     * carry it.
     */
    public static String getApiNameByVideoType(String videoType) {
        // Upper-casing with Locale.US keeps the mapping independent of the device language, so
        // "tvshow_episode" always becomes TVSHOW_EPISODE. Under a Turkish locale the letter i
        // would turn into a dotted capital and valueOf would fail. A name that matches no constant
        // makes valueOf throw IllegalArgumentException, and a null name throws
        // NullPointerException.
        return getApiNameByVideoType(Common.VideoType.valueOf(videoType.toUpperCase(Locale.US)));
    }

}
