package com.zalvono.dsvideo.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the media server: playing a video's file on a device (SYNO.VideoStation.Streaming
 * open, stream, close; SYNO.VideoStation2.Streaming open; SYNO.VideoStation.WatchStatus getinfo, and
 * setinfo: the account's position in seconds in the file's video).
 * Opening checks the video's parental control (no pin: 1400, a wrong one: 1401, against the data
 * file's server "parental_pin") and, to transcode ("hls"), that the installed codec pack has the
 * file's AAC or HEVC codec (else 1215 naming the codec); then it keeps the stream until it is
 * closed. The server has no real copies of its files: every stream serves the one small real
 * media file of the data folder (sample.ts, MPEG-TS), raw as it is, "hls" and "hls_remux" as a
 * one-segment playlist.
 */
class StreamingHandler implements StandInServer.Handler {

    static final int ERR_NEED_CODEC = 1215, ERR_PIN_REQUIRED = 1400, ERR_PIN_INCORRECT = 1401;
    /** The codecs that only a codec pack decodes. */
    private static final Set<String> PACK_CODECS = Set.of("aac", "hevc");

    private final StandInState state;
    /** The server's one real media file, which every stream, download and conversion serves. */
    final byte[] media;
    /** The ids of the open streams. */
    private final Set<String> streams = ConcurrentHashMap.newKeySet();

    StreamingHandler(StandInState state) throws IOException {
        this.state = state;
        media = Files.readAllBytes(new File(StandInServer.dir(), "sample.ts").toPath());
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        String account = call.requireSession().account.name;
        boolean vs2 = call.api.startsWith("SYNO.VideoStation2.");
        synchronized (state) {
            return handle(call, account, vs2);
        }
    }

    private JsonElement handle(StandInServer.Call call, String account, boolean vs2) throws StandInServer.ApiError {
        switch ((call.api.endsWith("WatchStatus") ? "watch " : "") + call.method) {
            case "open":
                return vs2 ? open(parse(call.param("file")).getAsJsonObject().get("id").getAsString(), formatOf(call), pinOf(call))
                        : open(call.param("id"), call.params.getOrDefault("accept_format", "raw"), null);
            case "stream":
                if (!vs2) return stream(call);
                break;
            case "close":
                streams.remove(call.params.getOrDefault("id", ""));
                return null;
            case "watch getinfo":
                return watchStatus(account, fileVideo(call.param("id")));
            case "watch setinfo":
                state.watchesOf(account).put(fileVideo(call.param("id")).get("id").getAsInt(),
                        new StandInState.Watch(VideoQuery.intParam(call, "position", 0), System.currentTimeMillis() / 1000));
                return null;
            default:
        }
        throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
    }

    /** VideoStation2 names the format by the parameter that holds its settings. */
    private static String formatOf(StandInServer.Call call) {
        return call.param("hls") != null ? "hls" : call.param("hls_remux") != null ? "hls_remux" : "raw";
    }

    /** The pin, sent as a JSON string; null without one. */
    private static String pinOf(StandInServer.Call call) throws StandInServer.ApiError {
        return call.param("pin") == null ? null : parse(call.param("pin")).getAsString();
    }

    private static JsonElement parse(String json) throws StandInServer.ApiError {
        try {
            return JsonParser.parseString(json);
        } catch (RuntimeException e) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
    }

    /** {stream_id, format} of a new stream of the file. */
    private JsonObject open(String fileId, String format, String pin) throws StandInServer.ApiError {
        JsonObject video = fileVideo(fileId);
        JsonObject file = VideoJson.file(video, fileId);
        if (StandInState.flag(video, "parental_control", false)) {
            if (pin == null || pin.isEmpty()) throw new StandInServer.ApiError(ERR_PIN_REQUIRED);
            if (!pin.equals(state.setting("parental_pin"))) throw new StandInServer.ApiError(ERR_PIN_INCORRECT);
        }
        String codec = format.equals("hls") ? missingCodec(state, file) : null;
        if (codec != null) {
            StandInServer.ApiError error = new StandInServer.ApiError(ERR_NEED_CODEC);
            error.errors = new JsonObject();
            error.errors.add("need_codecs", parse("[\"" + codec + "\"]"));
            throw error;
        }
        String id = state.randomId();
        streams.add(id);
        JsonObject data = new JsonObject();
        data.addProperty("stream_id", id);
        data.addProperty("format", format);
        return data;
    }

    /** The media of an open stream: raw, or for "hls" a playlist whose one segment is the media. */
    private JsonElement stream(StandInServer.Call call) throws StandInServer.ApiError {
        String id = call.params.getOrDefault("id", "");
        if (!streams.contains(id)) throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        if (call.params.getOrDefault("format", "").startsWith("hls") && call.param("segment") == null) {
            String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\n"
                    + "entry.cgi?api=SYNO.VideoStation.Streaming&version=1&method=stream&format=hls&segment=0&id=" + id
                    + "&_sid=" + call.session.sid + "\n#EXT-X-ENDLIST\n";
            call.rawType = "application/vnd.apple.mpegurl";
            call.rawBody = playlist.getBytes(StandardCharsets.UTF_8);
        } else {
            call.rawType = "video/mp2t";
            call.rawBody = media;
        }
        return null;
    }

    /** The file's codec that only a codec pack decodes and the installed one lacks (transcoding it fails), or null. */
    static String missingCodec(StandInState state, JsonObject file) {
        for (String codec : new String[] {file.get("video_codec").getAsString(), file.get("audio_codec").getAsString()}) {
            if (PACK_CODECS.contains(codec) && !state.hasCodec(codec)) return codec;
        }
        return null;
    }

    /** {watch_status: {position, last_update}} of the account, none for an unwatched video. */
    private JsonObject watchStatus(String account, JsonObject video) {
        StandInState.Watch watch = state.watchesOf(account).get(video.get("id").getAsInt());
        JsonObject status = new JsonObject();
        status.addProperty("position", String.valueOf(watch == null ? 0 : watch.position));
        status.addProperty("last_update", watch == null ? 0 : watch.lastWatched);
        JsonObject data = new JsonObject();
        data.add("watch_status", status);
        return data;
    }

    /** The video holding the file with this id, else 101. */
    private JsonObject fileVideo(String fileId) throws StandInServer.ApiError {
        for (JsonObject video : state.videos) {
            if (VideoJson.file(video, fileId) != null) return video;
        }
        throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
    }
}
