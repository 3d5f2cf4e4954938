package com.zalvono.dsvideo.net.controller;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPI;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.dsvideo.vos.controller.PlaybackStatusVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PlaybackPlayTask extends NetworkTask<Void, Void, BaseVo> {
    private static final String API_NAME = "SYNO.VideoController.Playback";
    private static final String API_METHOD = "play";

    private final String mDeviceId;
    private final String mFileId;
    private final int    mPosition;
    private final String mTitle;
    private final String mSubtitleId;
    private final String mClientId;
    private final String mAudioTrackId;
    private final String mProfile;
    private final String mTVShowId;
    /**
     * Season and episode are read only when a TV-show id is set and the server reports version 2;
     * the default of 0 is always overwritten by the constructor.
     */
    private       int    mSeason   = 0;
    private       int    mEpisode  = 0;
    private final String mCollectionId;

    public PlaybackPlayTask(String deviceId, String fileId, String title, String clientId, int position, String subtitleId,
                            String audioTrackId, String profile, String tvshowId, int season, int episode, String collectionId) {
        mDeviceId  = deviceId;
        mFileId    = fileId;
        mTitle     = title;
        mPosition  = position;
        mSubtitleId   = subtitleId;
        mClientId  = clientId;
        mAudioTrackId = audioTrackId;
        mProfile      = profile;
        mTVShowId     = tvshowId;
        mSeason       = season;
        mEpisode      = episode;
        mCollectionId = collectionId;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {

        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", mDeviceId));
        params.add(new BasicKeyValuePair("title", mTitle));
        // The start position goes out as a decimal string, for example 90 becomes "90".
        params.add(new BasicKeyValuePair("position", String.valueOf(mPosition)));
        params.add(new BasicKeyValuePair("client_id", mClientId));
        if (mSubtitleId != null) {
            params.add(new BasicKeyValuePair("subtitle_id", mSubtitleId));
        }
        if (mAudioTrackId!= null) {
            params.add(new BasicKeyValuePair("audio_id", mAudioTrackId));
        }
        if (mProfile!= null) {
            params.add(new BasicKeyValuePair("profile", mProfile));
        }

        // Looked up on every run, and the same number both picks the parameter layout below and is
        // set on the request, so the two always agree; for any version other than 1 or 2, neither
        // "uri" nor "file_id" is added.
        int apiVersion = WebAPI.getInstance().getApiMaxVersion(API_NAME);

        if (apiVersion == 1) {
            String uri = "videostation://" + mFileId;
            params.add(new BasicKeyValuePair("uri", uri));
        } else if (apiVersion == 2) {
            params.add(new BasicKeyValuePair("file_id", mFileId));
            // TV-show context wins over collection context when both ids are set; the id must
            // parse as an integer, or Integer.valueOf throws NumberFormatException before any
            // request is made.
            if (mTVShowId != null) {
                PlaybackStatusVo.TVshowPlayBack playback = new PlaybackStatusVo.TVshowPlayBack(Integer.valueOf(mTVShowId), mSeason, mEpisode);
                Gson gson = new Gson();
                params.add(new BasicKeyValuePair("tvshow_info", gson.toJson(playback)));
            } else if (mCollectionId != null) {
                // The collection id must also be numeric, or NumberFormatException is thrown here
                // before the request is sent.
                PlaybackStatusVo.CollectionPlayBack playback = new PlaybackStatusVo.CollectionPlayBack(Integer.valueOf(mCollectionId));
                Gson gson = new Gson();
                params.add(new BasicKeyValuePair("collection_info", gson.toJson(playback)));
            }
        }

        WebAPIRequest apiRequest = new WebAPIRequest();
        apiRequest.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(apiVersion);
        apiRequest.putParams(params);

        JsonReader jsonReader = null;
        BaseVo result = null;

        try {
            InputStream in = apiRequest.doRequest(API_NAME);
            jsonReader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            result = gson.fromJson(jsonReader, BaseVo.class);
        } finally {
            if (jsonReader != null) {
                jsonReader.close();
            }
        }

        return result;
    }
}
