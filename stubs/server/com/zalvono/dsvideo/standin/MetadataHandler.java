package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Stand-in for the media server: the distinct values of one category (year, date, genre, actor,
 * director, writer, certificate, channel_name, title, container) among a library's videos of a
 * type (SYNO.VideoStation.Metadata list), for the filter. Version 1 lists id/name pairs (the name
 * is the id); version 2 lists names, among the videos that the other categories' conditions and
 * the keyword leave. Episodes count with their shows.
 */
class MetadataHandler implements StandInServer.Handler {

    private final StandInState state;

    MetadataHandler(StandInState state) {
        this.state = state;
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        if (!call.method.equals("list")) throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
        String account = call.requireSession().account.name;
        String type = call.params.getOrDefault("type", "");
        String category = call.params.getOrDefault("category", "");
        JsonObject filter = VideoQuery.filter(call);
        TreeSet<String> values = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        synchronized (state) {
            for (JsonObject video : state.videos) {
                String t = video.get("type").getAsString();
                if ((t.equals(type) || (type.equals("tvshow_episode") && t.equals("tvshow")))
                        && VideoQuery.matches(state, account, filter, video)) {
                    values.addAll(values(video, category));
                }
            }
        }
        values.remove("");
        List<String> sorted = new ArrayList<>(values);
        if ("desc".equals(call.param("sort_direction"))) Collections.reverse(sorted);
        JsonArray list = new JsonArray();
        for (String value : sorted) {
            if (call.version >= 2) {
                list.add(value);
            } else {
                JsonObject pair = new JsonObject();
                pair.addProperty("id", value);
                pair.addProperty("name", value);
                list.add(pair);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("offset", 0);
        data.addProperty("total", list.size());
        data.add("metadatas", list);
        return data;
    }

    private static List<String> values(JsonObject video, String category) {
        String date = VideoJson.date(video);
        switch (category) {
            case "year":
                return date.length() >= 4 ? List.of(date.substring(0, 4)) : List.of();
            case "date":
                return date.length() >= 10 ? List.of(date.substring(0, 10)) : List.of();
            case "container":
                List<String> containers = new ArrayList<>();
                if (video.has("file")) {
                    video.getAsJsonArray("file").forEach(f -> containers.add(f.getAsJsonObject().get("container_type").getAsString()));
                }
                return containers;
            default:
                return VideoJson.strings(video, category);
        }
    }
}
