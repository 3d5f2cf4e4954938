/*
 * Holds Video Station 2 web API names and picks the one that serves a given video type string.
 */
package com.zalvono.dsvideo.net;

public class VideoStation2API {

    // video stream api
    public static final String SYNO_VIDEOSTATION2_STREAMING = "SYNO.VideoStation2.Streaming";

    public static final String SYNO_VIDEOSTATION2_FILE = "SYNO.VideoStation2.File";

    public static final String SYNO_VIDEOSTATION2_TVSHOW = "SYNO.VideoStation2.TVShow";
    public static final String SYNO_VIDEOSTATION2_COLLECTION = "SYNO.VideoStation2.Collection";

    public static final String SYNO_VIDEOSTATION2_MOVIE = "SYNO.VideoStation2.Movie";
    public static final String SYNO_VIDEOSTATION2_HOMEVIDEO = "SYNO.VideoStation2.HomeVideo";
    public static final String SYNO_VIDEOSTATION2_TVRECORDING = "SYNO.VideoStation2.TVRecording";
    public static final String SYNO_VIDEOSTATION2_TVSHOWEPISODE = "SYNO.VideoStation2.TVShowEpisode";
    public static final String SYNO_VIDEOSTATION2_PARENTALCONTROL = "SYNO.VideoStation2.ParentalControl";
    public static final String SYNO_VIDEOSTATION2_SUBTITLE = "SYNO.VideoStation2.Subtitle";

    /**
     * Returns the movie API for any string not matched below. Both "movie" and an unlisted type
     * such as "collection" get SYNO.VideoStation2.Movie.
     */
    public static String getApiNameByVideoType(String videoType) {
        String api = SYNO_VIDEOSTATION2_MOVIE;
        // A switch on a String calls hashCode on it, so a null videoType throws
        // NullPointerException.
        switch (videoType) {
            case "tvshow" :
                api = SYNO_VIDEOSTATION2_TVSHOW;
                break;
            case "tvshow_episode":
                api = SYNO_VIDEOSTATION2_TVSHOWEPISODE;
                break;
            case "home_video":
                api = SYNO_VIDEOSTATION2_HOMEVIDEO;
                break;
            case "tv_record":
                api = SYNO_VIDEOSTATION2_TVRECORDING;
                break;
        }

        return api;
    }
}
