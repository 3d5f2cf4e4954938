/*
 * Starts playback on a remote device through the version-2 "play" method of the VideoStation2
 * controller playback API and parses the reply into a ControllerPlaybackVo. Parameters are built
 * in one pass: device, position and client, then optional subtitle, audio track and profile, the
 * file id, then exactly one "playback_target" chosen from TV show, collection or plain file, and
 * last the parental-control flag with an optional PIN. Collection playback also carries a sort key
 * and direction read from the app's "Preference" shared preferences at request time.
 */
package com.zalvono.dsvideo.net.controller;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.controller.ControllerPlaybackVo;
import com.zalvono.dsvideo.vos.controller.PlaybackStatusVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PlaybackPlayTask2 extends NetworkTask<Void, Void, ControllerPlaybackVo> {
    private static final String VS2_API_NAME = "SYNO.VideoStation2.Controller.Playback";
    private static final String API_METHOD   = "play";
    private static final int    API_VERSION  = 2;

    private final String mDeviceId;
    private final String mFileId;
    private final int    mPosition;
    private final String mSubtitleId;
    private final String mClientId;
    private final String mAudioTrackId;
    private final String mProfile;
    private final String mTVShowId;
    private       int    mSeason   = 0;
    private       int    mEpisode  = 0;
    private final String mCollectionId;
    /**
     * When true, skip_parental_controlled is sent as true and no PIN is added.
     */
    private       boolean mSkipRestrictedVideos = false;
    /**
     * Opened when the task is constructed, so App.getContext() must already be available by then;
     * mode 0 is the private mode.
     */
    private final SharedPreferences mPreference = App.getContext().getSharedPreferences("Preference", 0);


    public PlaybackPlayTask2(String deviceId, String fileId, String clientId, int position, String subtitleId,
                             String audioTrackId, String profile, String tvshowId, int season, int episode, String collectionId, boolean skipRestrictedVideos) {
        mDeviceId  = deviceId;
        mFileId    = fileId;
        mPosition  = position;
        mSubtitleId   = subtitleId;
        mClientId  = clientId;
        mAudioTrackId = audioTrackId;
        mProfile      = profile;
        mTVShowId     = tvshowId;
        mSeason       = season;
        mEpisode      = episode;
        mCollectionId = collectionId;
        mSkipRestrictedVideos = skipRestrictedVideos;
    }

    @Override
    public ControllerPlaybackVo doNetworkAction() throws IOException {

        // Fixed at API_VERSION; unlike PlaybackPlayTask, this task does not ask the server for its
        // highest version.
        int apiVersion = API_VERSION;

        List<BasicKeyValuePair> params = new ArrayList<>();
        // Device id, client id, profile and target names go through Utils.getJsonString, while
        // position, audio_track and file_id are sent as they are; keep each key's form when adding
        // or editing parameters.
        params.add(new BasicKeyValuePair("device_id", Utils.getJsonString(mDeviceId)));
        params.add(new BasicKeyValuePair("position", String.valueOf(mPosition)));
        params.add(new BasicKeyValuePair("client_id", Utils.getJsonString(mClientId)));
        if (mSubtitleId != null) {
            // The subtitle is sent as a JSON object built from its id and the fixed string "auto".
            PlaybackStatusVo.RemoteSubtitle subtitle = new PlaybackStatusVo.RemoteSubtitle(mSubtitleId, "auto");
            Gson gson = new Gson();
            params.add(new BasicKeyValuePair("subtitle", gson.toJson(subtitle)));
        }
        if (mAudioTrackId != null) {
            params.add(new BasicKeyValuePair("audio_track", mAudioTrackId));
        }
        if (mProfile!= null) {
            params.add(new BasicKeyValuePair("profile", Utils.getJsonString(mProfile)));
        }

        params.add(new BasicKeyValuePair("file_id", mFileId));

        // The order of these checks decides the target when several ids are set: a TV show beats a
        // collection, and "file_id" is the target only when neither is set. A non-numeric show or
        // collection id makes Integer.valueOf throw NumberFormatException before anything is sent.
        if (mTVShowId != null) {
            params.add(new BasicKeyValuePair("playback_target", Utils.getJsonString("tvshow_info")));
            PlaybackStatusVo.TVshowPlayBack playback = new PlaybackStatusVo.TVshowPlayBack(Integer.valueOf(mTVShowId), mSeason, mEpisode);
            Gson gson = new Gson();
            params.add(new BasicKeyValuePair("tvshow_info", gson.toJson(playback)));
        } else if (mCollectionId != null) {
            params.add(new BasicKeyValuePair("playback_target", Utils.getJsonString("collection_info")));
            // The sort settings are read from preferences at this moment, so a change saved before
            // the task runs is picked up.
            PlaybackStatusVo.CollectionPlayBack2 playback = new PlaybackStatusVo.CollectionPlayBack2(Integer.valueOf(mCollectionId), getSortBy(), getSortDirection());
            Gson gson = new Gson();
            params.add(new BasicKeyValuePair("collection_info", gson.toJson(playback)));
        } else {
            params.add(new BasicKeyValuePair("playback_target", Utils.getJsonString("file_id")));
        }

        // skip_parental_controlled is always sent, as "true" or "false" from String.valueOf.
        if (mSkipRestrictedVideos) {
            params.add(new BasicKeyValuePair("skip_parental_controlled", String.valueOf(true)));
        } else {
            params.add(new BasicKeyValuePair("skip_parental_controlled", String.valueOf(false)));

            // The PIN is attached only when restricted videos are not being skipped and a stored
            // PIN is non-empty; an empty PIN means no "pin" key at all.
            if (!Common.getParentalPinCode().isEmpty()) {
                params.add(new BasicKeyValuePair("pin", Utils.getJsonString(Common.getParentalPinCode())));
            }
        }

        WebAPIRequest apiRequest = new WebAPIRequest();
        apiRequest.setApiName(VS2_API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(apiVersion);
        apiRequest.putParams(params);

        JsonReader jsonReader = null;
        ControllerPlaybackVo result = null;

        try {
            InputStream in = apiRequest.doRequest(VS2_API_NAME);
            jsonReader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            result = gson.fromJson(jsonReader, ControllerPlaybackVo.class);
        } finally {
            if (jsonReader != null) {
                jsonReader.close();
            }
        }

        return result;
    }

    /**
     * Reads the stored "sort_type" (default "title") and keeps it only if Common reports that
     * collections support that key; any unsupported stored key falls back to "title".
     */
    private String getSortBy() {
        String sortBy = mPreference.getString("sort_type", "title");

        return Common.VideoTypeSupportsSortKey(Common.VideoType.COLLECTION, sortBy) ? sortBy : "title";
    }

    /**
     * Returns the stored "sort_order", or "asc" when none is saved; the value is not checked.
     */
    private String getSortDirection() {
        return mPreference.getString("sort_order", "asc");
    }
}
