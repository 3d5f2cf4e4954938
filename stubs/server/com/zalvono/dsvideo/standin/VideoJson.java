package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the media server: a stored video (the data file's shape) as the web API writes it,
 * for every call that returns videos. Version 1 of the list APIs takes {@link #v1}, version 2 and
 * the VideoStation2 APIs {@link #v2}; {@code additional} names the extra fields a call asked for
 * (summary, extra, file/files, actor, writer, director, genre, collection, watched_ratio,
 * poster_mtime, backdrop_mtime, parental_control). Watch state is the account's.
 */
final class VideoJson {

    /** Fields copied as they are stored, when the video has them; a list of one type names none. */
    private static final String[] BASE = {"id", "title", "mapper_id", "library_id", "tagline",
            "original_available", "record_date", "season", "episode", "tvshow_id", "channel_name"};
    private static final String[] PEOPLE = {"genre", "actor", "writer", "director"};

    private VideoJson() {
    }

    /** The shape of version 2: people as strings, "file", rating in tenths (-1: none). */
    static JsonObject v2(StandInState state, String account, JsonObject video, Set<String> additional) {
        JsonObject o = base(state, account, video);
        o.addProperty("rating", video.has("rating") ? video.get("rating").getAsInt() : -1);
        o.addProperty("certificate", string(video, "certificate"));
        if (video.get("type").getAsString().equals("tvshow_episode")) {
            o.addProperty("tvshow_backdrop_mtime", mtime(state.video(video.get("tvshow_id").getAsInt())));
        }
        JsonObject extra = common(state, account, video, additional);
        for (String field : PEOPLE) {
            if (additional.contains(field)) extra.add(field, array(strings(video, field)));
        }
        if (additional.contains("file")) extra.add("file", files(state, account, video));
        if (additional.contains("watched_ratio")) extra.addProperty("watched_ratio", watchedRatio(state, account, video));
        if (additional.contains("backdrop_mtime") && !video.get("type").getAsString().equals("home_video")) {
            extra.addProperty("backdrop_mtime", mtime(video));
        }
        if (additional.contains("parental_control")) {
            extra.addProperty("is_parental_controlled", StandInState.flag(video, "parental_control", false));
        }
        if (extra.size() > 0) o.add("additional", extra);
        return o;
    }

    /** The shape of version 1: people as id/name pairs (the name is the id), "files". */
    static JsonObject v1(StandInState state, String account, JsonObject video, Set<String> additional) {
        JsonObject o = base(state, account, video);
        JsonObject extra = common(state, account, video, additional);
        for (String field : PEOPLE) {
            if (!additional.contains(field)) continue;
            JsonArray pairs = new JsonArray();
            for (String name : strings(video, field)) {
                JsonObject pair = new JsonObject();
                pair.addProperty("id", name);
                pair.addProperty("name", name);
                pairs.add(pair);
            }
            extra.add(field, pairs);
        }
        if (additional.contains("files")) extra.add("files", files(state, account, video));
        if (extra.size() > 0) o.add("additional", extra);
        return o;
    }

    private static JsonObject base(StandInState state, String account, JsonObject video) {
        JsonObject o = new JsonObject();
        for (String key : BASE) {
            if (video.has(key)) o.add(key, video.get(key));
        }
        if (video.has("tvshow_id")) {
            o.add("tvshow_mapper_id", state.video(video.get("tvshow_id").getAsInt()).get("mapper_id"));
        }
        StandInState.Watch watch = state.watchesOf(account).get(video.get("id").getAsInt());
        o.addProperty("last_watched", watch == null ? 0 : watch.lastWatched);
        return o;
    }

    /** Extra fields both versions write alike. */
    private static JsonObject common(StandInState state, String account, JsonObject video, Set<String> additional) {
        JsonObject extra = new JsonObject();
        if (additional.contains("summary")) extra.addProperty("summary", string(video, "summary"));
        if (additional.contains("extra")) extra.addProperty("extra", string(video, "extra"));
        if (additional.contains("poster_mtime")) extra.addProperty("poster_mtime", mtime(video));
        if (additional.contains("collection")) {
            JsonArray in = new JsonArray();
            for (StandInState.Collection c : state.collections) {
                if (c.owner.equals(account) && !c.isSmart() && c.videoIds.contains(video.get("id").getAsInt())) {
                    JsonObject co = new JsonObject();
                    co.addProperty("id", c.id);
                    co.addProperty("title", c.title);
                    co.addProperty("type", c.type);
                    in.add(co);
                }
            }
            extra.add("collection", in);
        }
        return extra;
    }

    /** The list key of a type's videos: "movies", "tvshows", "episodes", "videos", "recordings" (singular for VideoStation2). */
    static String listKey(String type, boolean singular) {
        String key = Map.of("movie", "movie", "tvshow", "tvshow", "tvshow_episode", "episode",
                "home_video", "video", "tv_record", "recording").get(type);
        return singular ? key : key + "s";
    }

    /** Parses an additional parameter: a JSON array or a comma-separated list. */
    static Set<String> additional(String param) {
        Set<String> names = new LinkedHashSet<>();
        if (param == null || param.isEmpty()) return names;
        if (param.trim().startsWith("[")) {
            JsonParser.parseString(param).getAsJsonArray().forEach(e -> names.add(e.getAsString()));
        } else {
            for (String name : param.split(",")) names.add(name.trim());
        }
        return names;
    }

    /** Release date, else record date ("yyyy-MM-dd..."), else "". */
    static String date(JsonObject video) {
        String date = string(video, "original_available");
        return date.isEmpty() ? string(video, "record_date") : date;
    }

    /** Length of the first file in seconds, 0 without files. */
    static int duration(JsonObject video) {
        JsonArray files = video.getAsJsonArray("file");
        return files == null || files.size() == 0 ? 0 : files.get(0).getAsJsonObject().get("duration").getAsInt();
    }

    /** Position over length, 0 to 1; 0 for an unwatched video or one without files. */
    static double watchedRatio(StandInState state, String account, JsonObject video) {
        StandInState.Watch watch = state.watchesOf(account).get(video.get("id").getAsInt());
        int duration = duration(video);
        return watch == null || duration == 0 ? 0 : Math.min(1.0, watch.position / (double) duration);
    }

    /** A field's values: the array's items, a single value, or none. */
    static List<String> strings(JsonObject video, String field) {
        List<String> values = new ArrayList<>();
        JsonElement v = video.get(field);
        if (v != null && v.isJsonArray()) {
            v.getAsJsonArray().forEach(x -> values.add(x.getAsString()));
        } else if (v != null) {
            values.add(v.getAsString());
        }
        return values;
    }

    /** The video's file with this id, or null. */
    static JsonObject file(JsonObject video, String fileId) {
        if (video.has("file")) {
            for (JsonElement f : video.getAsJsonArray("file")) {
                if (f.getAsJsonObject().get("id").getAsString().equals(fileId)) return f.getAsJsonObject();
            }
        }
        return null;
    }

    static String string(JsonObject video, String field) {
        return video.has(field) ? video.get(field).getAsString() : "";
    }

    /** Image change time: the time the video was added. */
    private static String mtime(JsonObject video) {
        return string(video, "create_time");
    }

    /** The video's files with the account's position (seconds) and watched ratio; tracks and subtitles have calls of their own. */
    private static JsonArray files(StandInState state, String account, JsonObject video) {
        JsonArray files = new JsonArray();
        StandInState.Watch watch = state.watchesOf(account).get(video.get("id").getAsInt());
        if (video.has("file")) {
            for (JsonElement f : video.getAsJsonArray("file")) {
                JsonObject file = apiFile(f.getAsJsonObject());
                file.addProperty("position", watch == null ? 0 : watch.position);
                file.addProperty("watched_ratio", watchedRatio(state, account, video));
                files.add(file);
            }
        }
        return files;
    }

    /** A stored file as the API writes it; one an offline conversion produced is marked so. */
    static JsonObject apiFile(JsonObject stored) {
        JsonObject file = stored.deepCopy();
        for (String own : new String[] {"audio_tracks", "subtitles", "subtitle_search", "video_profile"}) file.remove(own);
        int seconds = file.get("duration").getAsInt(); // stored in seconds, written as h:mm:ss
        file.addProperty("duration", String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        file.addProperty("conversion_produced", StandInState.flag(stored, "conversion_produced", false));
        return file;
    }

    private static JsonArray array(List<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }
}
