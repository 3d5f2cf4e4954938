package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the media server: the calls across libraries (SYNO.VideoStation.AcrossLibrary).
 * {@code list_library} with {@code policy=recently_added} lists the libraries that hold videos,
 * in library order (a hidden one with {@code visible:false}), for the TV home rows.
 * {@code list_movie} with {@code policy=tmdb_similar} lists the movies like the one of the id
 * (sharing a genre, an actor or a director with it), paged, for the TV details' related row.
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
        String account = call.requireSession().account.name;
        if (call.method.equals("list_movie") && "tmdb_similar".equals(call.param("policy"))) {
            synchronized (state) {
                return similar(call, account);
            }
        }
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

    private JsonObject similar(StandInServer.Call call, String account) throws StandInServer.ApiError {
        JsonObject movie = state.video(VideoQuery.intParam(call, "id", -1));
        if (movie == null || !movie.get("type").getAsString().equals("movie")) throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        java.util.List<JsonObject> like = new java.util.ArrayList<>();
        for (JsonObject video : state.videos) {
            if (video == movie || !video.get("type").getAsString().equals("movie")) continue;
            for (String field : new String[] {"genre", "actor", "director"}) {
                if (VideoJson.strings(video, field).stream().anyMatch(VideoJson.strings(movie, field)::contains)) {
                    like.add(video);
                    break;
                }
            }
        }
        return VideoQuery.page(like, "movies", VideoQuery.intParam(call, "offset", 0), VideoQuery.intParam(call, "limit", -1),
                v -> VideoJson.v2(state, account, v, VideoJson.additional("poster_mtime,watched_ratio")));
    }
}
