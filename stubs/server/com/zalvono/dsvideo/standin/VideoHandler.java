package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the media server: the videos of each type (SYNO.VideoStation.{Movie, TVShow,
 * TVShowEpisode, HomeVideo, TVRecording} list, search, set_watched; SYNO.VideoStation2.* getinfo,
 * HomeVideo time_line, TVRecording list_channel, list_program and list), a video's rating
 * (SYNO.VideoStation.Rating set, 0 to 100) and deleting files (SYNO.VideoStation.Video delete, for
 * a manager; a video without files left is gone). Lists are the logged-in
 * user's view of the stored videos of the API's type: filtered ({@link VideoQuery}), sorted, paged
 * by offset/limit (limit -1: all), written by {@link VideoJson} in the shape of the call's version.
 * Recently watched lists (sort_by watched/last_watched, or recently_watched=1) hold only watched
 * videos.
 */
class VideoHandler implements StandInServer.Handler {

    /** The video type each API serves. */
    static final Map<String, String> TYPES = Map.of("Movie", "movie", "TVShow", "tvshow",
            "TVShowEpisode", "tvshow_episode", "HomeVideo", "home_video", "TVRecording", "tv_record");

    private final StandInState state;

    VideoHandler(StandInState state) {
        this.state = state;
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        StandInState.Account user = call.requireSession().account;
        String account = user.name;
        boolean vs2 = call.api.startsWith("SYNO.VideoStation2.");
        String type = TYPES.get(call.api.substring(call.api.lastIndexOf('.') + 1));
        synchronized (state) {
            switch ((type == null ? call.api + " " : vs2 ? "2 " : "") + call.method) {
                case "SYNO.VideoStation.Rating set":
                    return setRating(call);
                case "SYNO.VideoStation.Video delete":
                    if (!user.manager) throw new StandInServer.ApiError(StandInServer.ERR_NO_PERMISSION);
                    return deleteFiles(call);
                case "list":
                case "search":
                    return list(call, account, type, false);
                case "set_watched":
                    return setWatched(call, account, type);
                case "2 getinfo":
                    return info(call, account, type);
                case "2 list":
                    if (type.equals("tv_record")) return list(call, account, type, true);
                    break;
                case "2 time_line":
                    if (type.equals("home_video")) return timeline(call, account);
                    break;
                case "2 list_channel":
                case "2 list_program":
                    if (type.equals("tv_record")) return groups(call, call.method.endsWith("channel") ? "channel_name" : "title");
                    break;
                default:
            }
        }
        throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
    }

    /** A list or keyword search of one type; VideoStation2 writes version 2 under singular keys. */
    private JsonObject list(StandInServer.Call call, String account, String type, boolean vs2) throws StandInServer.ApiError {
        JsonObject filter = VideoQuery.filter(call);
        String sortBy = call.param("sort_by");
        boolean watchedOnly = "watched".equals(sortBy) || "last_watched".equals(sortBy) || "1".equals(call.param("recently_watched"));
        JsonObject keywords = call.method.equals("search") ? keywords(call) : null;
        List<JsonObject> videos = new ArrayList<>();
        for (JsonObject video : state.videos) {
            if (video.get("type").getAsString().equals(type) && VideoQuery.matches(state, account, filter, video)
                    && (!watchedOnly || VideoQuery.lastWatched(state, account, video) > 0)
                    && (keywords == null || anyKeyword(keywords, video))) {
                videos.add(video);
            }
        }
        return reply(state, call, account, videos, VideoJson.listKey(type, vs2), vs2);
    }

    /** Sorts and pages videos as the call asks, in the version's shape. */
    static JsonObject reply(StandInState state, StandInServer.Call call, String account, List<JsonObject> videos, String key,
            boolean vs2) throws StandInServer.ApiError {
        VideoQuery.sort(state, account, videos, call.param("sort_by"), call.param("sort_direction"));
        Set<String> additional = VideoJson.additional(call.param("additional"));
        boolean v1 = !vs2 && call.version == 1;
        return VideoQuery.page(videos, key, VideoQuery.intParam(call, "offset", 0), VideoQuery.intParam(call, "limit", -1),
                v -> v1 ? VideoJson.v1(state, account, v, additional) : VideoJson.v2(state, account, v, additional));
    }

    /** The search's keywords: field -> keyword, one of which a video must contain. */
    static JsonObject keywords(StandInServer.Call call) throws StandInServer.ApiError {
        try {
            return JsonParser.parseString(call.params.getOrDefault("keywords", "{}")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
    }

    static boolean anyKeyword(JsonObject keywords, JsonObject video) {
        for (Map.Entry<String, JsonElement> k : keywords.entrySet()) {
            if (k.getValue().isJsonNull()) continue;
            String keyword = k.getValue().getAsString().toLowerCase(Locale.ROOT);
            for (String value : VideoJson.strings(video, k.getKey())) {
                if (value.toLowerCase(Locale.ROOT).contains(keyword)) return true;
            }
        }
        return false;
    }

    /** Marks videos (id: JSON array) watched to their end, or unwatched (the record goes). */
    private JsonElement setWatched(StandInServer.Call call, String account, String type) throws StandInServer.ApiError {
        boolean watched = Boolean.parseBoolean(call.param("watched"));
        for (JsonObject video : videos(call, type)) {
            int id = video.get("id").getAsInt();
            if (watched) {
                state.watchesOf(account).put(id, new StandInState.Watch(VideoJson.duration(video), System.currentTimeMillis() / 1000));
            } else {
                state.watchesOf(account).remove(id);
            }
        }
        return null;
    }

    /** Sets the rating (0 to 100) of the video of the id and type ("MOVIE", "movie", ...). */
    private JsonElement setRating(StandInServer.Call call) throws StandInServer.ApiError {
        int rating = VideoQuery.intParam(call, "rating", -1);
        if (rating < 0 || rating > 100) throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        for (JsonObject video : videos(call, call.params.getOrDefault("type", "").toLowerCase(Locale.ROOT))) {
            video.addProperty("rating", rating);
        }
        return null;
    }

    /** Deletes the files (files: JSON array of ids); a video left without files goes too. Unknown ids: 101. */
    private JsonElement deleteFiles(StandInServer.Call call) throws StandInServer.ApiError {
        JsonArray ids;
        try {
            ids = JsonParser.parseString(call.params.getOrDefault("files", "")).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
        for (JsonElement id : ids) {
            JsonObject video = state.videos.stream().filter(v -> VideoJson.file(v, id.getAsString()) != null).findFirst()
                    .orElseThrow(() -> new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM));
            video.getAsJsonArray("file").remove(VideoJson.file(video, id.getAsString()));
            if (video.getAsJsonArray("file").size() == 0) state.videos.remove(video);
        }
        return null;
    }

    /** The videos the id parameter names ("[1,2]", "[\"1\"]" or "1"), all of the type; else 101. */
    private List<JsonObject> videos(StandInServer.Call call, String type) throws StandInServer.ApiError {
        String ids = call.params.getOrDefault("id", "");
        List<JsonObject> videos = new ArrayList<>();
        try {
            JsonArray array = ids.startsWith("[") ? JsonParser.parseString(ids).getAsJsonArray() : new JsonArray();
            if (!ids.startsWith("[")) array.add(ids);
            for (JsonElement id : array) {
                JsonObject video = state.video(id.getAsInt());
                if (video == null || !video.get("type").getAsString().equals(type)) {
                    throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
                }
                videos.add(video);
            }
        } catch (RuntimeException e) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
        return videos;
    }

    private JsonObject info(StandInServer.Call call, String account, String type) throws StandInServer.ApiError {
        Set<String> additional = VideoJson.additional(call.param("additional"));
        List<JsonObject> videos = videos(call, type);
        return VideoQuery.page(videos, VideoJson.listKey(type, true), 0, -1, v -> VideoJson.v2(state, account, v, additional));
    }

    /** A library's home videos by recording day, newest first: {time_line: [{date, id: [...]}]}. */
    private JsonObject timeline(StandInServer.Call call, String account) throws StandInServer.ApiError {
        JsonObject filter = VideoQuery.filter(call);
        List<JsonObject> videos = new ArrayList<>();
        for (JsonObject video : state.videos) {
            if (video.get("type").getAsString().equals("home_video") && VideoQuery.matches(state, account, filter, video)) {
                videos.add(video);
            }
        }
        VideoQuery.sort(state, account, videos, "date", "desc");
        Map<String, JsonArray> days = new LinkedHashMap<>();
        for (JsonObject video : videos) {
            String date = VideoJson.date(video);
            if (date.length() >= 10) days.computeIfAbsent(date.substring(0, 10), d -> new JsonArray()).add(video.get("id").getAsString());
        }
        JsonArray timeline = new JsonArray();
        days.forEach((date, ids) -> {
            JsonObject day = new JsonObject();
            day.addProperty("date", date);
            day.add("id", ids);
            timeline.add(day);
        });
        JsonObject data = new JsonObject();
        data.add("time_line", timeline);
        return data;
    }

    /** TV recordings grouped by channel or by program title, titles ascending, with previews. */
    private JsonObject groups(StandInServer.Call call, String field) throws StandInServer.ApiError {
        int previews = VideoQuery.intParam(call, "preview_video", 0);
        Map<String, JsonArray> groups = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (JsonObject video : state.videos) {
            if (!video.get("type").getAsString().equals("tv_record")) continue;
            JsonArray preview = groups.computeIfAbsent(VideoJson.string(video, field), t -> new JsonArray());
            if (preview.size() < previews) {
                JsonObject p = new JsonObject();
                p.addProperty("type", "tv_record");
                p.add("id", video.get("id"));
                preview.add(p);
            }
        }
        List<Map.Entry<String, JsonArray>> list = new ArrayList<>(groups.entrySet());
        if ("desc".equals(call.param("sort_direction"))) java.util.Collections.reverse(list);
        return VideoQuery.page(list, field.equals("title") ? "program" : "channel", VideoQuery.intParam(call, "offset", 0),
                VideoQuery.intParam(call, "limit", -1), g -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("title", g.getKey());
                    o.add("preview_video", g.getValue());
                    return o;
                });
    }
}
