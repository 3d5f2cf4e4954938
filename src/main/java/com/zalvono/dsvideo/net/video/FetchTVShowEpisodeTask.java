/*
 * Fetches every episode of one TV show from the TV-show episode API and returns them as
 * VideoItems. doNetworkAction first asks the server for the highest version of that API it
 * supports, then builds the parameters for the chosen version. It sends one "list" request and
 * parses the JSON reply with the value object that matches the same version. The constructor only
 * stores the show id, library id and optional filter, and nothing goes over the network until
 * doNetworkAction runs. A reply whose success flag is false becomes a WebApiException carrying the
 * server's error code.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.exception.WebApiException;
import com.zalvono.dsvideo.filter.FilterData;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.VideoListV1Vo;
import com.zalvono.dsvideo.vos.video.VideoListV2Vo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchTVShowEpisodeTask extends NetworkTask<Void, Void, VideoItems> {
    /**
     * The same name is used both for the version probe and for the request itself, so both always
     * refer to the same API.
     */
    private final static String API_NAME        = "SYNO.VideoStation.TVShowEpisode";
    private final static String API_METHOD      = "list";

    private final String        mTVshowId;
    private final String        mLibraryId;
    private final FilterData    mFilterData;

    /**
     * libraryId is only sent by version 2 requests. filterData may be null, and then no filter
     * parameters are added.
     */
    public FetchTVShowEpisodeTask(String tvshowId, String libraryId, FilterData filterData) {
        mTVshowId = tvshowId;
        mLibraryId = libraryId;
        mFilterData = filterData;
    }

    @Override
    public VideoItems doNetworkAction() throws IOException {
        WebAPIRequest webAPIRequest = null;
        /*
         * Prepare the api version.
         */
        int API_VERSION = 1;
        // Any reported maximum of 2 or more selects version 2, so a maximum of 3 still sends
        // version 2. An IOException from the probe leaves API_VERSION at 1.
        try {
            int apiMaxVersion = ConnectionManager.getApiMaxVersion(API_NAME);
            if (apiMaxVersion >= 2) {
                API_VERSION = 2;
            } else {
                API_VERSION = 1;
            }
        } catch (IOException e) {
            // fall back to version 1
        }

        /*
         * Prepare the params according to api version
         */
        List<BasicKeyValuePair> nameValues = new ArrayList<BasicKeyValuePair>();

        /*
         * Fixed parameters
         */
        nameValues.add(new BasicKeyValuePair("offset", "0"));
        // Offset 0 with limit 1000 asks for a single page, so a show with more than 1000 episodes
        // only gets its first 1000 in title order.
        nameValues.add(new BasicKeyValuePair("limit", "1000"));
        nameValues.add(new BasicKeyValuePair("sort_by", "title"));
        nameValues.add(new BasicKeyValuePair("sort_direction", "asc"));

        // Version 1 names the show parameter "tvshow" and takes additional as a plain word.
        // Version 2 uses "tvshow_id", adds library_id and sends additional as a JSON array.
        if (API_VERSION == 1) {
            /*
             * For API Version 1
             * Additional parameters
             */
            nameValues.add(new BasicKeyValuePair("tvshow", mTVshowId));
            nameValues.add(new BasicKeyValuePair("additional", "files"));

            /*
             * Filter data
             */
            if (mFilterData != null) {
                nameValues.addAll(mFilterData.createVersion1FilterParams());
            }

        } else {
            /*
             * For API Version 2
             * Additional parameters
             */
            String [] additionals = { "watched_ratio", "file", "backdrop_mtime", "poster_mtime"};
            nameValues.add(new BasicKeyValuePair("library_id", mLibraryId));
            nameValues.add(new BasicKeyValuePair("tvshow_id", mTVshowId));
            // Gson renders the array as a JSON array literal such as
            // ["watched_ratio","file","backdrop_mtime","poster_mtime"], which is how version 2
            // requests carry it.
            nameValues.add(new BasicKeyValuePair("additional", new Gson().toJson(additionals)));

            /*
             * Filter data
             */
            if (mFilterData != null) {
                nameValues.addAll(mFilterData.createVersion2FilterParams());
            }
        }

        /*
         * Create the WebAPIRequest
         */
        webAPIRequest = new WebAPIRequest();
        webAPIRequest.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        webAPIRequest.putParams(nameValues);

        // reader stays null if doRequest throws, so the finally block only closes a reader that
        // was actually opened.
        JsonReader reader = null;
        try {
            /*
             * Fetch the JSON result
             */
            InputStream resultStream = webAPIRequest.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(resultStream, StandardCharsets.UTF_8));
            // The parse type must follow the version chosen above, because each version's reply is
            // read into its own value object and converted by its own VideoItems factory.
            if (API_VERSION == 1) {
                Gson gson = new Gson();
                VideoListV1Vo vo = gson.fromJson(reader, VideoListV1Vo.class);
                // A failure reply is not returned as an empty list; it ends the task with the
                // server's error code.
                if (!vo.getSuccess()) {
                    throw new WebApiException(vo.getError().getCode());
                }

                return VideoItems.createFromVideoListV1Vo(vo);
            } else {
                Gson gson = new Gson();
                VideoListV2Vo vo = gson.fromJson(reader, VideoListV2Vo.class);
                if (!vo.getSuccess()) {
                    throw new WebApiException(vo.getError().getCode());
                }

                return VideoItems.createFromVideoListV2Vo(vo);
            }
        } finally {
            // Closing the JsonReader also closes the InputStreamReader it wraps, and with it the
            // response stream.
            if (reader != null) {
                reader.close();
            }
        }
    }
}
