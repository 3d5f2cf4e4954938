package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the media server: the logged-in user's collections (SYNO.VideoStation.Collection
 * list). Sorted by title (sort_by, sort_direction), paged by offset/limit (limit -1: all).
 * Version 1 knows no smart collections; from version 2 the reply carries the asked additional
 * fields (sharing_info, filter_info) and up to preview_video videos of each collection. A smart
 * collection's videos are those its filter matches.
 */
class CollectionHandler implements StandInServer.Handler {

    /** Filter fields whose values are matched against the video field of the same name. */
    private static final String[] LIST_FIELDS = {"genre", "actor", "director", "writer", "title", "channel_name"};

    private final StandInState state;

    CollectionHandler(StandInState state) {
        this.state = state;
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        if (!call.method.equals("list")) throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
        StandInState.Account user = call.requireSession().account;
        int offset;
        int limit;
        int previews;
        try {
            offset = Integer.parseInt(call.params.getOrDefault("offset", "0"));
            limit = Integer.parseInt(call.params.getOrDefault("limit", "-1"));
            previews = call.version >= 2 ? Integer.parseInt(call.params.getOrDefault("preview_video", "0")) : 0;
        } catch (NumberFormatException e) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
        String additional = call.version >= 2 ? call.params.getOrDefault("additional", "") : "";

        JsonArray list = new JsonArray();
        int total;
        synchronized (state) {
            List<StandInState.Collection> mine = new ArrayList<>();
            for (StandInState.Collection c : state.collections) {
                if (c.owner.equals(user.name) && (call.version >= 2 || !c.isSmart())) {
                    mine.add(c);
                }
            }
            if ("title".equals(call.param("sort_by"))) {
                Comparator<StandInState.Collection> byTitle = Comparator.comparing(c -> c.title, String.CASE_INSENSITIVE_ORDER);
                mine.sort("desc".equals(call.param("sort_direction")) ? byTitle.reversed() : byTitle);
            }
            total = mine.size();
            for (int i = Math.max(offset, 0); i < mine.size() && (limit < 0 || list.size() < limit); i++) {
                list.add(toJson(mine.get(i), additional, previews));
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("offset", offset);
        data.addProperty("total", total);
        data.add("collections", list);
        return data;
    }

    private JsonObject toJson(StandInState.Collection c, String additional, int previews) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("title", c.title);
        o.addProperty("type", c.type);
        if (previews > 0) {
            JsonArray preview = new JsonArray();
            for (JsonObject video : videos(c)) {
                if (preview.size() == previews) break;
                JsonObject p = new JsonObject();
                p.addProperty("type", video.get("type").getAsString());
                p.addProperty("id", video.get("id").getAsInt());
                preview.add(p);
            }
            o.add("preview_video", preview);
        }
        JsonObject extra = new JsonObject();
        if (additional.contains("sharing_info")) {
            JsonObject sharing = new JsonObject();
            sharing.addProperty("enable_sharing", false);
            sharing.addProperty("status", "none");
            extra.add("sharing_info", sharing);
        }
        if (additional.contains("filter_info")) {
            extra.add("filter_info", c.filter.deepCopy());
        }
        if (extra.size() > 0) {
            o.add("additional", extra);
        }
        return o;
    }

    /** The collection's videos: its own list, or for a smart one those its filter matches. */
    private List<JsonObject> videos(StandInState.Collection c) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject video : state.videos) {
            if (c.isSmart() ? matches(c.filter, video) : c.videoIds.contains(video.get("id").getAsInt())) {
                result.add(video);
            }
        }
        return result;
    }

    private static boolean matches(JsonObject filter, JsonObject video) {
        if (filter.has("type") && !filter.get("type").getAsString().equals(video.get("type").getAsString())) {
            return false;
        }
        if (filter.has("keyword") && !video.get("title").getAsString().toLowerCase()
                .contains(filter.get("keyword").getAsString().toLowerCase())) {
            return false;
        }
        if (!anyOf(filter, "library_id", List.of(video.get("library_id").getAsString()))) {
            return false;
        }
        String date = video.has("original_available") ? video.get("original_available").getAsString() : "";
        if (!anyOf(filter, "year", date.length() >= 4 ? List.of(date.substring(0, 4)) : List.of())) {
            return false;
        }
        for (String field : LIST_FIELDS) {
            List<String> values = new ArrayList<>();
            JsonElement v = video.get(field);
            if (v != null && v.isJsonArray()) {
                v.getAsJsonArray().forEach(x -> values.add(x.getAsString()));
            } else if (v != null) {
                values.add(v.getAsString());
            }
            if (!anyOf(filter, field, values)) {
                return false;
            }
        }
        return true;
    }

    /** True when the filter doesn't limit the field, or one of the values is among its values. */
    private static boolean anyOf(JsonObject filter, String field, List<String> values) {
        JsonElement wanted = filter.get(field);
        if (wanted == null || !wanted.isJsonArray() || wanted.getAsJsonArray().size() == 0) {
            return true;
        }
        for (JsonElement w : wanted.getAsJsonArray()) {
            if (values.contains(w.getAsString())) {
                return true;
            }
        }
        return false;
    }
}
