package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the media server: a file's subtitles (SYNO.VideoStation.Subtitle; id: the file's
 * id). list: the file's "subtitles" of the data file; get (subtitle_id): one's SRT text; search:
 * the subtitles the file's "subtitle_search" offers to download, each marked once downloaded;
 * download (plugin_id, download_id): one of those joins the file's subtitles, next to its file;
 * discover: the first offered one, downloaded, as SRT text (a file with none: 101).
 * SYNO.VideoStation2.Subtitle get_offset and set_offset keep the account's offset (ms) of a
 * subtitle (subtitle_id, a JSON string) of a file (file_id).
 */
class SubtitleHandler implements StandInServer.Handler {

    private final StandInState state;
    /** account + " " + file id + " " + subtitle id -> offset in ms */
    private final Map<String, Integer> offsets = new ConcurrentHashMap<>();

    SubtitleHandler(StandInState state) {
        this.state = state;
    }

    /** The stored file with this id (the data file's shape), else 101. */
    static JsonObject file(StandInState state, String fileId) throws StandInServer.ApiError {
        for (JsonObject video : state.videos) {
            JsonObject file = VideoJson.file(video, fileId == null ? "" : fileId);
            if (file != null) return file;
        }
        throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        String account = call.requireSession().account.name;
        synchronized (state) {
            if (call.api.startsWith("SYNO.VideoStation2.")) {
                String key = account + " " + file(state, call.param("file_id")).get("id").getAsString() + " " + json(call.param("subtitle_id"));
                switch (call.method) {
                    case "get_offset":
                        JsonObject data = new JsonObject();
                        data.addProperty("offset", offsets.getOrDefault(key, 0));
                        return data;
                    case "set_offset":
                        offsets.put(key, VideoQuery.intParam(call, "offset", 0));
                        return null;
                    default:
                        throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
                }
            }
            JsonObject file = file(state, call.param("id"));
            switch (call.method) {
                case "list":
                    JsonArray list = new JsonArray();
                    for (JsonElement s : subtitles(file)) {
                        JsonObject subtitle = s.getAsJsonObject().deepCopy();
                        subtitle.remove("srt");
                        subtitle.addProperty("embedded", false);
                        subtitle.addProperty("need_preview", false);
                        list.add(subtitle);
                    }
                    return list;
                case "get":
                    for (JsonElement s : subtitles(file)) {
                        if (s.getAsJsonObject().get("id").getAsString().equals(call.param("subtitle_id"))) return srt(call, s);
                    }
                    throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
                case "search":
                    JsonArray found = new JsonArray();
                    for (JsonElement o : offered(file)) {
                        JsonObject result = o.getAsJsonObject().deepCopy();
                        result.remove("srt");
                        result.addProperty("downloaded", downloaded(file, o.getAsJsonObject()) != null);
                        found.add(result);
                    }
                    JsonObject results = new JsonObject();
                    results.add("subtitles", found);
                    return results;
                case "download":
                    for (JsonElement o : offered(file)) {
                        JsonObject offer = o.getAsJsonObject();
                        if (offer.get("id").getAsString().equals(call.param("download_id"))
                                && offer.get("plugin_id").getAsString().equals(call.param("plugin_id"))) {
                            JsonObject subtitle = download(file, offer).deepCopy();
                            subtitle.remove("srt");
                            return subtitle;
                        }
                    }
                    throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
                case "discover":
                    if (offered(file).size() == 0) throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
                    return srt(call, download(file, offered(file).get(0).getAsJsonObject()));
                default:
                    throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
            }
        }
    }

    private static JsonArray subtitles(JsonObject file) {
        if (!file.has("subtitles")) file.add("subtitles", new JsonArray());
        return file.getAsJsonArray("subtitles");
    }

    private static JsonArray offered(JsonObject file) {
        return file.has("subtitle_search") ? file.getAsJsonArray("subtitle_search") : new JsonArray();
    }

    /** The file's subtitle that an offered one became, or null. */
    private static JsonObject downloaded(JsonObject file, JsonObject offer) {
        String path = file.get("path").getAsString();
        String id = path.substring(0, path.lastIndexOf('/') + 1) + offer.get("filename").getAsString();
        for (JsonElement s : subtitles(file)) {
            if (s.getAsJsonObject().get("id").getAsString().equals(id)) return s.getAsJsonObject();
        }
        return null;
    }

    /** Stores the offered subtitle next to the file (once) and returns it. */
    private static JsonObject download(JsonObject file, JsonObject offer) {
        JsonObject subtitle = downloaded(file, offer);
        if (subtitle != null) return subtitle;
        String path = file.get("path").getAsString();
        subtitle = new JsonObject();
        subtitle.addProperty("id", path.substring(0, path.lastIndexOf('/') + 1) + offer.get("filename").getAsString());
        subtitle.addProperty("lang", offer.get("language_id").getAsString());
        subtitle.addProperty("title", "");
        subtitle.addProperty("format", "srt");
        subtitle.add("srt", offer.get("srt"));
        subtitles(file).add(subtitle);
        return subtitle;
    }

    /** The subtitle's SRT text as the reply. */
    private static JsonElement srt(StandInServer.Call call, JsonElement subtitle) {
        call.rawType = "text/plain; charset=utf-8";
        call.rawBody = subtitle.getAsJsonObject().get("srt").getAsString().getBytes(StandardCharsets.UTF_8);
        return null;
    }

    private static String json(String value) throws StandInServer.ApiError {
        try {
            return JsonParser.parseString(value == null ? "\"\"" : value).getAsString();
        } catch (RuntimeException e) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
    }
}
