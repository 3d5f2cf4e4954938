package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the media server: the devices it can play on (SYNO.VideoController.Device list),
 * for a user with the renderer right (else 105).
 */
class DeviceHandler implements StandInServer.Handler {

    private final StandInState state;

    DeviceHandler(StandInState state) {
        this.state = state;
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        if (!call.method.equals("list")) throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
        if (!call.requireSession().account.renderer) throw new StandInServer.ApiError(StandInServer.ERR_NO_PERMISSION);
        JsonArray list = new JsonArray();
        synchronized (state) {
            for (StandInState.Device device : state.devices) {
                JsonObject o = new JsonObject();
                o.addProperty("id", device.id);
                o.addProperty("title", device.title);
                o.addProperty("type", device.type);
                o.addProperty("password_protected", device.password != null);
                o.addProperty("volume_adjustable", device.volumeAdjustable);
                o.addProperty("seekable", device.seekable);
                o.addProperty("now_playing", device.nowPlaying);
                list.add(o);
            }
        }
        JsonObject data = new JsonObject();
        data.add("devices", list);
        return data;
    }
}
