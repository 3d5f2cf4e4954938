package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the media server: the calls across libraries (SYNO.VideoStation.AcrossLibrary).
 * {@code list_library} with {@code policy=recently_added} lists the libraries that hold videos,
 * in library order (a hidden one with {@code visible:false}), for the TV home rows.
 */
class AcrossLibraryHandler implements StandInServer.Handler {

    private final StandInState state;

    AcrossLibraryHandler(StandInState state) {
        this.state = state;
    }

    /** Whether a stored video belongs to the library (its id and its type). */
    static boolean inLibrary(JsonObject video, StandInState.Library lib) {
        return video.get("library_id").getAsInt() == lib.id && video.get("type").getAsString().equals(lib.type);
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        call.requireSession();
        if (!call.method.equals("list_library")) throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
        if (!"recently_added".equals(call.param("policy"))) throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        JsonArray list = new JsonArray();
        synchronized (state) {
            for (StandInState.Library lib : state.libraries) {
                if (state.videos.stream().noneMatch(v -> inLibrary(v, lib))) continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", lib.id);
                o.addProperty("title", lib.title);
                o.addProperty("type", lib.type);
                o.addProperty("visible", lib.visible);
                list.add(o);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("offset", 0);
        data.addProperty("total", list.size());
        data.add("libraries", list);
        return data;
    }
}
