/*
 * Holds the names of the second-generation web APIs and two integer recording-type codes. isV2Api
 * tells whether a name belongs to the set that WebAPIRequest treats as v2, which decides how the
 * session id is encoded on external requests. getV2ApiNameByVideoType mirrors the first-generation
 * mapping with v2 names and again falls back to the movie API.
 */
package com.zalvono.dsvideo.net;

import com.zalvono.dsvideo.Common;

public class VideoStationAPI2 {

    // Shared API
    public final static String SYNO_VIDEOSTATION2_INFO = "SYNO.VideoStation2.Info";
    public final static String SYNO_VIDEOSTATION2_FILE = "SYNO.VideoStation2.File";
    public final static String SYNO_VIDEOSTATION2_COLLECTION = "SYNO.VideoStation2.Collection";
    public final static String SYNO_VIDEOSTATION2_STREAMING = "SYNO.VideoStation2.Streaming";
    public final static String SYNO_VIDEOSTATION2_SUBTITLE = "SYNO.VideoStation2.Subtitle";
    public final static String SYNO_VIDEOSTATION2_CONTROLLER_PLAYBACK = "SYNO.VideoStation2.Controller.Playback";
    public final static String SYNO_VIDEOSTATION2_PARENTALCONTROL = "SYNO.VideoStation2.ParentalControl";

    // Movie
    public final static String SYNO_VIDEOSTATION2_MOVIE = "SYNO.VideoStation2.Movie";

    // Home Video
    public final static String SYNO_VIDEOSTATION2_HOMEVIDEO = "SYNO.VideoStation2.HomeVideo";

    // TV Show
    public final static String SYNO_VIDEOSTATION2_TVSHOW = "SYNO.VideoStation2.TVShow";
    public final static String SYNO_VIDEOSTATION2_TVSHOWEPISODE = "SYNO.VideoStation2.TVShowEpisode";

    // TV Record
    public final static String SYNO_VIDEOSTATION2_TVRECORDING = "SYNO.VideoStation2.TVRecording";

    // TV Record Type
    public final static int SYNO_VIDEOSTATION2_TVRECORDING_TYPE_CHANNEL = 0;
    public final static int SYNO_VIDEOSTATION2_TVRECORDING_TYPE_PROGRAM = 1;

    /**
     * Matches by exact, case-sensitive equality in a String switch, so only the eleven names
     * listed return true. Every first-generation name, such as SYNO.VideoStation.Movie, returns
     * false. A null name throws NullPointerException from the switch.
     */
    public static boolean isV2Api(String apiName) {
        switch (apiName) {
            case VideoStationAPI2.SYNO_VIDEOSTATION2_MOVIE:
            case VideoStationAPI2.SYNO_VIDEOSTATION2_TVSHOW:
            case VideoStationAPI2.SYNO_VIDEOSTATION2_TVSHOWEPISODE:
            case VideoStationAPI2.SYNO_VIDEOSTATION2_HOMEVIDEO:
            case VideoStationAPI2.SYNO_VIDEOSTATION2_COLLECTION:
            case VideoStationAPI2.SYNO_VIDEOSTATION2_TVRECORDING:
            case VideoStationAPI2.SYNO_VIDEOSTATION2_FILE:
            case VideoStationAPI2.SYNO_VIDEOSTATION2_STREAMING:
            case VideoStationAPI2.SYNO_VIDEOSTATION2_SUBTITLE:
            case VideoStationAPI2.SYNO_VIDEOSTATION2_PARENTALCONTROL:
            case VideoStationAPI2.SYNO_VIDEOSTATION2_CONTROLLER_PLAYBACK:
                return true;
            default:
                return false;
        }
    }

    /**
     * Uses the same case layout as the first-generation mapping: TV_RECORD gives
     * SYNO.VideoStation2.TVRecording, while MOVIE and any unlisted type take the default and get
     * SYNO.VideoStation2.Movie. A null type throws NullPointerException.
     */
    public static String getV2ApiNameByVideoType(Common.VideoType type) {
        String apiName;
        switch (type) {
            case TVSHOW:
                apiName = VideoStationAPI2.SYNO_VIDEOSTATION2_TVSHOW;
                break;
            case HOME_VIDEO:
                apiName = VideoStationAPI2.SYNO_VIDEOSTATION2_HOMEVIDEO;
                break;
            case TV_RECORD:
                apiName = VideoStationAPI2.SYNO_VIDEOSTATION2_TVRECORDING;
                break;
            case COLLECTION:
                apiName = VideoStationAPI2.SYNO_VIDEOSTATION2_COLLECTION;
                break;
            case TVSHOW_EPISODE:
                apiName = VideoStationAPI2.SYNO_VIDEOSTATION2_TVSHOWEPISODE;
                break;
            default:
                apiName = VideoStationAPI2.SYNO_VIDEOSTATION2_MOVIE;
                break;
        }
        return apiName;
    }

}
