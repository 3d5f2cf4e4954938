package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the media server: the library list (SYNO.VideoStation.Library list). Version 1
 * pages with offset/limit, version 2 returns all. A hidden library stays in the list with
 * {@code visible:false}; the built-in library of each type has id 0.
 */
class LibraryHandler implements StandInServer.Handler {

    private final StandInState state;

    LibraryHandler(StandInState state) {
        this.state = state;
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        if (!call.method.equals("list")) throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
        call.requireSession();
        int offset = 0;
        int limit = Integer.MAX_VALUE;
        if (call.version == 1) {
            try {
                offset = Integer.parseInt(call.params.getOrDefault("offset", "0"));
                int l = Integer.parseInt(call.params.getOrDefault("limit", "-1"));
                if (l >= 0) limit = l;
            } catch (NumberFormatException e) {
                throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
            }
        }
        JsonArray list = new JsonArray();
        synchronized (state) {
            for (int i = offset; i < state.libraries.size() && list.size() < limit; i++) {
                StandInState.Library lib = state.libraries.get(i);
                JsonObject o = new JsonObject();
                o.addProperty("id", lib.id);
                o.addProperty("title", lib.title);
                o.addProperty("type", lib.type);
                o.addProperty("visible", lib.visible);
                o.addProperty("is_public", true);
                list.add(o);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("offset", offset);
        data.addProperty("total", state.libraries.size());
        data.add("libraries", list);
        return data;
    }
}
