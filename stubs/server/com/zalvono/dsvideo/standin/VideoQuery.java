package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Stand-in for the media server: which videos a list means, in what order, and which page of them.
 * A filter maps a field to values, one of which a video must have (no values: no limit), plus an
 * optional "type" and "keyword" (in title, tagline, channel or people). It comes from a call's
 * parameters or is a smart collection's filter_info. Resolution, duration and rating values are
 * ranges ({x_from,x_to,y_from,y_to}, {from,to}; -1 leaves a bound open).
 */
final class VideoQuery {

    /** Filter fields as version 2 names them. */
    static final String[] FIELDS = {"library_id", "actor", "director", "writer", "genre", "year", "date",
            "channel_name", "title", "resolution", "watchedstatus", "filecount", "container", "duration",
            "certificate", "rating", "tvshow_id"};
    private static final String[] KEYWORD_FIELDS = {"title", "tagline", "channel_name", "actor", "director", "writer"};

    private VideoQuery() {
    }

    /**
     * The filter of a call: version 2 sends JSON arrays, version 1 comma lists (and "channelname",
     * "tvshow" for a show's episodes); library_id may also come alone.
     */
    static JsonObject filter(StandInServer.Call call) throws StandInServer.ApiError {
        JsonObject filter = new JsonObject();
        for (String field : FIELDS) {
            String value = call.param(field);
            if (value == null && field.equals("channel_name")) value = call.param("channelname");
            if (value == null && field.equals("tvshow_id")) value = call.param("tvshow");
            if (value == null || value.isEmpty()) continue;
            JsonArray values = new JsonArray();
            if (value.startsWith("[")) {
                try {
                    values = JsonParser.parseString(value).getAsJsonArray();
                } catch (RuntimeException e) {
                    throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
                }
            } else {
                for (String v : value.split(",")) values.add(v);
            }
            filter.add(field, values);
        }
        if (call.param("keyword") != null) filter.addProperty("keyword", call.param("keyword"));
        return filter;
    }

    static boolean matches(StandInState state, String account, JsonObject filter, JsonObject video) {
        if (filter.has("type") && !filter.get("type").getAsString().equals(video.get("type").getAsString())) {
            return false;
        }
        String keyword = filter.has("keyword") ? filter.get("keyword").getAsString().toLowerCase(Locale.ROOT) : "";
        if (!keyword.isEmpty() && !containsKeyword(video, keyword)) {
            return false;
        }
        for (String field : FIELDS) {
            JsonElement wanted = filter.get(field);
            if (wanted == null || !wanted.isJsonArray() || wanted.getAsJsonArray().size() == 0) continue;
            boolean any = false;
            for (JsonElement w : wanted.getAsJsonArray()) {
                any |= fits(state, account, field, w, video);
            }
            if (!any) return false;
        }
        return true;
    }

    private static boolean containsKeyword(JsonObject video, String keyword) {
        for (String field : KEYWORD_FIELDS) {
            for (String value : VideoJson.strings(video, field)) {
                if (value.toLowerCase(Locale.ROOT).contains(keyword)) return true;
            }
        }
        return false;
    }

    /** Whether the video has this one wanted value of the field. */
    private static boolean fits(StandInState state, String account, String field, JsonElement wanted, JsonObject video) {
        JsonArray files = video.has("file") ? video.getAsJsonArray("file") : new JsonArray();
        switch (field) {
            case "year":
            case "date":
                String date = VideoJson.date(video);
                int length = field.equals("year") ? 4 : 10;
                return date.length() >= length && date.substring(0, length).equals(wanted.getAsString());
            case "container":
                for (JsonElement f : files) {
                    if (f.getAsJsonObject().get("container_type").getAsString().equals(wanted.getAsString())) return true;
                }
                return false;
            case "filecount":
                return wanted.getAsString().equals(files.size() == 1 ? "single" : files.size() > 1 ? "multiple" : "");
            case "watchedstatus":
                double ratio = VideoJson.watchedRatio(state, account, video);
                return wanted.getAsString().equals(ratio >= 1 ? "watched" : ratio > 0 ? "watching" : "unwatched");
            case "resolution":
                JsonObject r = wanted.getAsJsonObject();
                for (JsonElement f : files) {
                    JsonObject file = f.getAsJsonObject();
                    if (above(file.get("resolutionx").getAsInt(), r.get("x_from").getAsInt(), r.get("x_to").getAsInt())
                            && above(file.get("resolutiony").getAsInt(), r.get("y_from").getAsInt(), r.get("y_to").getAsInt())) {
                        return true;
                    }
                }
                return false;
            case "duration":
                int minutes = VideoJson.duration(video) / 60;
                int from = wanted.getAsJsonObject().get("from").getAsInt();
                int to = wanted.getAsJsonObject().get("to").getAsInt();
                return minutes >= from && (to < 0 || minutes < to);
            case "rating":
                int rating = video.has("rating") ? video.get("rating").getAsInt() : -1;
                return rating >= wanted.getAsJsonObject().get("from").getAsInt()
                        && rating <= wanted.getAsJsonObject().get("to").getAsInt();
            default:
                return VideoJson.strings(video, field).contains(wanted.getAsString());
        }
    }

    /** from < value <= to, a negative bound being open. */
    private static boolean above(int value, int from, int to) {
        return (from < 0 || value > from) && (to < 0 || value <= to);
    }

    /**
     * Sorts by title (the default), "added", "date"/"year"/"record_date" or "watched"/"last_watched";
     * "desc" reverses. Equal keys keep id order.
     */
    static void sort(StandInState state, String account, List<JsonObject> videos, String sortBy, String direction) {
        Comparator<JsonObject> order;
        switch (sortBy == null ? "title" : sortBy) {
            case "added":
                order = Comparator.comparingLong(v -> v.get("create_time").getAsLong());
                break;
            case "date":
            case "year":
            case "record_date":
                order = Comparator.comparing(VideoJson::date);
                break;
            case "watched":
            case "last_watched":
                order = Comparator.comparingLong(v -> lastWatched(state, account, v));
                break;
            default:
                order = Comparator.comparing(v -> VideoJson.string(v, "title"), String.CASE_INSENSITIVE_ORDER);
        }
        order = order.thenComparingInt(v -> v.get("id").getAsInt());
        videos.sort("desc".equals(direction) ? order.reversed() : order);
    }

    static long lastWatched(StandInState state, String account, JsonObject video) {
        StandInState.Watch watch = state.watchesOf(account).get(video.get("id").getAsInt());
        return watch == null ? 0 : watch.lastWatched;
    }

    /** {offset, total, key: the items of [offset, offset + limit)} (limit -1: to the end). */
    static <T> JsonObject page(List<T> items, String key, int offset, int limit, Function<T, JsonElement> toJson) {
        JsonArray list = new JsonArray();
        for (int i = Math.max(offset, 0); i < items.size() && (limit < 0 || list.size() < limit); i++) {
            list.add(toJson.apply(items.get(i)));
        }
        JsonObject data = new JsonObject();
        data.addProperty("offset", offset);
        data.addProperty("total", items.size());
        data.add(key, list);
        return data;
    }

    static int intParam(StandInServer.Call call, String name, int fallback) throws StandInServer.ApiError {
        try {
            return Integer.parseInt(call.params.getOrDefault(name, String.valueOf(fallback)));
        } catch (NumberFormatException e) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
    }
}
