package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the media server: live TV (SYNO.DTV.Tuner list). Only a user with the DTV right on
 * a server with DTV on may use it (else 105). With additional=channel_status each tuner tells what
 * it streams and records ("-1": nothing).
 */
class DtvHandler implements StandInServer.Handler {

    private final StandInState state;

    DtvHandler(StandInState state) {
        this.state = state;
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        StandInState.Account user = call.requireSession().account;
        if (!user.dtv || !state.settingFlag("dtv_enabled")) {
            throw new StandInServer.ApiError(StandInServer.ERR_NO_PERMISSION);
        }
        if (call.api.equals("SYNO.DTV.Tuner") && call.method.equals("list")) {
            return tunerList(call);
        }
        throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
    }

    private JsonElement tunerList(StandInServer.Call call) throws StandInServer.ApiError {
        int offset;
        int limit;
        try {
            offset = Integer.parseInt(call.params.getOrDefault("offset", "0"));
            limit = Integer.parseInt(call.params.getOrDefault("limit", "-1"));
        } catch (NumberFormatException e) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
        boolean status = call.params.getOrDefault("additional", "").contains("channel_status");
        JsonArray list = new JsonArray();
        synchronized (state) {
            for (int i = Math.max(offset, 0); i < state.tuners.size() && (limit < 0 || list.size() < limit); i++) {
                StandInState.Tuner tuner = state.tuners.get(i);
                JsonObject o = new JsonObject();
                o.addProperty("id", String.valueOf(tuner.id));
                o.addProperty("title", tuner.title);
                if (status) {
                    JsonObject channelStatus = new JsonObject();
                    channelStatus.addProperty("streaming_id", tuner.streamingId);
                    channelStatus.addProperty("recording_id", tuner.recordingId);
                    JsonObject additional = new JsonObject();
                    additional.add("channel_status", channelStatus);
                    o.add("additional", additional);
                }
                list.add(o);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("offset", offset);
        data.addProperty("total", state.tuners.size());
        data.add("tuners", list);
        return data;
    }
}
