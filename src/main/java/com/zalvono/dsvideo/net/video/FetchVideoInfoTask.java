/*
 * Fetches the full details of one video of a given type and returns them as VideoItems.
 * CheckSupportedAPI runs in the constructor and fixes the protocol for the life of the task. If
 * the server supports the VideoStation2 Movie API at version 1, the task uses the VS2 API;
 * otherwise it uses the older per-type API at version 1 or 2, based on the server's reported
 * maximum. doNetworkAction reads the same fields twice: once to build matching parameters and once
 * to pick the matching reply parser. The two choices must stay in step. Failure replies become a
 * WebApiException with the server's error code.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.Common.VideoType;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.exception.WebApiException;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.VideoStationAPI;
import com.zalvono.dsvideo.net.VideoStationAPI2;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.Video2ListVo;
import com.zalvono.dsvideo.vos.video.VideoListV1Vo;
import com.zalvono.dsvideo.vos.video.VideoListV2Vo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class FetchVideoInfoTask extends NetworkTask<Void, Void, VideoItems> {
    private final static String API_METHOD      = "getinfo";
    private final VideoType mVideoType;
    private String mApiName;
    private int mApiVersion;
    private final String mId;
    /**
     * This is set only by CheckSupportedAPI. When it is true, mApiVersion is 1 and both the
     * request and the reply use the VS2 forms.
     */
    private boolean isUsingVS2API = false;

    public FetchVideoInfoTask(VideoType videoType, String id) {
        mVideoType = videoType;
        mId = id;
        CheckSupportedAPI();
    }

    /**
     * Because this runs in the constructor, the capability check and the old-API version probe
     * happen when the task is created, not when it runs.
     */
    private void CheckSupportedAPI() {
        if (Utils.isSupportedWebAPI("SYNO.VideoStation2.Movie", 1)) {
            isUsingVS2API = true;
            // The VS2 API name is looked up by video type, but support is tested only through the
            // VS2 Movie API.
            mApiName = VideoStationAPI2.getV2ApiNameByVideoType(mVideoType);
            mApiVersion = 1;
        } else {
            mApiName = VideoStationAPI.getApiNameByVideoType(mVideoType);
            /*
             * Prepare the api version.
             */
            try {
                // The probe always asks for the Movie API's maximum, whichever video type the task
                // is for.
                int apiMaxVersion = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Movie");
                if (apiMaxVersion >= 2) {
                    mApiVersion = 2;
                } else {
                    mApiVersion = 1;
                }
            } catch (IOException e) {
                // A failed probe falls back to version 1. The request then sends the
                // comma-separated additional string and is parsed as a VideoListV1Vo.
                mApiVersion = 1;
            }
        }
    }

    @Override
    public VideoItems doNetworkAction() throws IOException {
        WebAPIRequest webAPIRequest = null;
        /*
         * Prepare the params
         */
        List<BasicKeyValuePair> nameValues = new ArrayList<BasicKeyValuePair>();
        if (isUsingVS2API) {
            // The VS2 API takes id in array form, so an id of 42 is sent as [42]. The old API
            // below takes the bare id.
            nameValues.add(new BasicKeyValuePair("id", "[" + mId + "]"));
            // Each type asks for different extra fields. TV shows get only summary and artwork
            // times. TV recordings add file, collection and watch data. Every other type also gets
            // extra, actor, writer, director and genre.
            if (mVideoType == VideoType.TVSHOW) {
                String[] additionals = { "summary", "backdrop_mtime", "poster_mtime"};
                nameValues.add(new BasicKeyValuePair("additional", new Gson().toJson(additionals)));
            } else if (mVideoType == VideoType.TV_RECORD) {
                String[] additionals = {"summary", "file", "collection", "watched_ratio", "conversion_produced", "backdrop_mtime", "poster_mtime"};
                // parental_control is appended only when the server reports the VS2
                // ParentalControl API at version 1, so the TV-record list grows from 7 to 8
                // entries.
                if (Utils.isSupportedWebAPI("SYNO.VideoStation2.ParentalControl", 1))
                    additionals = ArrayUtils.add(additionals, "parental_control");
                nameValues.add(new BasicKeyValuePair("additional", new Gson().toJson(additionals)));
            } else {
                String[] additionals = { "extra", "summary", "file", "actor", "writer", "director", "genre", "collection", "watched_ratio", "conversion_produced", "backdrop_mtime", "poster_mtime"};
                if (Utils.isSupportedWebAPI("SYNO.VideoStation2.ParentalControl", 1))
                    additionals = ArrayUtils.add(additionals, "parental_control");
                nameValues.add(new BasicKeyValuePair("additional", new Gson().toJson(additionals)));
            }
        } else {
            nameValues.add(new BasicKeyValuePair("id", mId));

            // Support additional parameters.
            if (mApiVersion == 1) {
                // Version 1 takes additional as one comma-separated string rather than a JSON
                // array, and asks for no watch-ratio or artwork fields.
                nameValues.add(new BasicKeyValuePair("additional", "extra, summary, files, actor, writer, director, genre, collection"));
            } else {
                String [] additionals = { "extra", "summary", "file", "actor", "writer", "director", "genre", "collection", "watched_ratio", "conversion_produced", "backdrop_mtime", "poster_mtime"};
                nameValues.add(new BasicKeyValuePair("additional", new Gson().toJson(additionals)));
            }
        }

        webAPIRequest = new WebAPIRequest();
        webAPIRequest.setApiName(mApiName).setApiMethod(API_METHOD).setApiVersion(mApiVersion);
        webAPIRequest.putParams(nameValues);

        // reader stays null if doRequest throws, so the finally block only closes a reader that
        // exists.
        JsonReader reader = null;
        try {
            /*
             * Fetch the JSON result
             */
            InputStream resultStream = webAPIRequest.doRequest(mApiName);
            reader = new JsonReader(new InputStreamReader(resultStream, StandardCharsets.UTF_8));
            // The branches follow the parameter building: VS2 first, then old API version 1, then
            // old API version 2. Each has its own reply type and VideoItems factory.
            if (isUsingVS2API) {
                Gson gson = new Gson();
                Video2ListVo vo = gson.fromJson(reader, Video2ListVo.class);
                // A success flag of false stops the task with a WebApiException holding the
                // server's error code.
                if (!vo.getSuccess()) {
                    throw new WebApiException(vo.getError().getCode());
                }

                return VideoItems.createFromVideo2ListVo(vo);
            } else if (!isUsingVS2API && mApiVersion == 1) {
                Gson gson = new Gson();
                VideoListV1Vo vo = gson.fromJson(reader, VideoListV1Vo.class);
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
            if (reader != null) {
                reader.close();
            }
        }
    }
}
