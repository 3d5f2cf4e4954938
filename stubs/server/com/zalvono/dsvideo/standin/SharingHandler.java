package com.zalvono.dsvideo.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Stand-in for the media server: a video's public share link (SYNO.VideoStation.Sharing get and
 * set with id, type and enable). Turning sharing on gives the video a new link on this server,
 * turning it off drops it. Only an account with the sharing right may change it (else 105); an
 * unknown video or a type it doesn't have gets 101.
 */
class SharingHandler implements StandInServer.Handler {

    private final StandInState state;
    private final StandInServer server;

    SharingHandler(StandInState state, StandInServer server) {
        this.state = state;
        this.server = server;
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        StandInState.Account user = call.requireSession().account;
        synchronized (state) {
            JsonObject video = state.video(VideoQuery.intParam(call, "id", -1));
            if (video == null || !video.get("type").getAsString().equals(call.params.getOrDefault("type", "").toLowerCase(Locale.ROOT))) {
                throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
            }
            switch (call.method) {
                case "get":
                    JsonObject data = new JsonObject();
                    data.addProperty("enable", video.has("share_id"));
                    data.addProperty("url", video.has("share_id") ? server.baseUrl() + "/sharing/" + video.get("share_id").getAsString() : "");
                    return data;
                case "set":
                    if (!user.sharing) throw new StandInServer.ApiError(StandInServer.ERR_NO_PERMISSION);
                    if (!Boolean.parseBoolean(call.param("enable"))) {
                        video.remove("share_id");
                    } else if (!video.has("share_id")) {
                        video.addProperty("share_id", state.randomId());
                    }
                    return null;
                default:
                    throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
            }
        }
    }
}
