package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the media server: one library's videos of one type, version 2
 * (SYNO.VideoStation.Movie / TVShow / HomeVideo / TVRecording list): {@code library_id},
 * {@code sort_by} title, added, date (release or record date) and {@code sort_direction},
 * {@code offset} and {@code limit}. The items carry no type: a plain list's items take the
 * library's.
 */
class VideoListHandler implements StandInServer.Handler {

    private static final Map<String, String> TYPES = Map.of("SYNO.VideoStation.Movie", "movie",
            "SYNO.VideoStation.TVShow", "tvshow", "SYNO.VideoStation.HomeVideo", "home_video",
            "SYNO.VideoStation.TVRecording", "tv_record");
    private static final Map<String, String> LIST_KEYS = Map.of("movie", "movies", "tvshow", "tvshows",
            "home_video", "videos", "tv_record", "recordings");
    private static final String[] FIELDS = {"id", "title", "mapper_id", "library_id", "tagline",
            "original_available", "record_date", "season", "episode", "tvshow_id", "channel_name", "certificate"};

    private final StandInState state;

    VideoListHandler(StandInState state) {
        this.state = state;
    }

    /** Whether a stored video belongs to the library (its id and its type). */
    static boolean inLibrary(JsonObject video, StandInState.Library lib) {
        return video.get("library_id").getAsInt() == lib.id && video.get("type").getAsString().equals(lib.type);
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        call.requireSession();
        if (!call.method.equals("list")) throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
        String type = TYPES.get(call.api);
        Comparator<JsonObject> order = comparator(call.params.getOrDefault("sort_by", "title"));
        if ("desc".equals(call.param("sort_direction"))) order = order.reversed();
        int offset;
        int limit;
        try {
            offset = Integer.parseInt(call.params.getOrDefault("offset", "0"));
            limit = Integer.parseInt(call.params.getOrDefault("limit", "-1"));
        } catch (NumberFormatException e) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
        String library = call.param("library_id");
        List<JsonObject> found = new ArrayList<>();
        synchronized (state) {
            for (JsonObject v : state.videos) {
                if (v.get("type").getAsString().equals(type)
                        && (library == null || v.get("library_id").getAsString().equals(library))) {
                    found.add(v);
                }
            }
        }
        found.sort(order);
        JsonArray items = new JsonArray();
        for (int i = offset; i < found.size() && (limit < 0 || items.size() < limit); i++) {
            JsonObject o = new JsonObject();
            for (String field : FIELDS) {
                if (found.get(i).has(field)) o.add(field, found.get(i).get(field));
            }
            items.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("offset", offset);
        data.addProperty("total", found.size());
        data.add(LIST_KEYS.get(type), items);
        return data;
    }

    private static Comparator<JsonObject> comparator(String sortBy) throws StandInServer.ApiError {
        switch (sortBy) {
            case "title":
                return Comparator.comparing(v -> v.get("title").getAsString().toLowerCase());
            case "added":
                return Comparator.comparingLong(v -> v.get("create_time").getAsLong());
            case "date":
                return Comparator.comparing(v -> v.has("original_available") ? v.get("original_available").getAsString()
                        : v.has("record_date") ? v.get("record_date").getAsString() : "");
            default:
                throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
    }
}
