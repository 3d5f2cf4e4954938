package com.zalvono.dsvideo.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the media server: downloading a video's file (SYNO.VideoStation2.File download
 * with its id). The server has no real copies of its files: every file is the one small real
 * media file that the streams serve (sample.ts), and the data file gives each file that size.
 * A Range request ("bytes=N-" or "bytes=N-M", a download resumed) gets those bytes (206), one past
 * the end 416. The bytes come at {@link #RATE}, so a download takes a few seconds. A video under
 * parental control needs the server's PIN ({@code pin}, JSON-quoted): without it, or with a wrong
 * one, the download is refused with HTTP 401.
 */
class FileHandler implements StandInServer.Handler {

    /** Bytes a second a download is served at, as over a home network's slow link: a few seconds a file. */
    static final int RATE = 4096;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final StandInState state;
    private final StreamingHandler streaming;

    FileHandler(StandInState state, StreamingHandler streaming) {
        this.state = state;
        this.streaming = streaming;
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        if (!call.method.equals("download")) throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
        call.requireSession();
        JsonObject video;
        synchronized (state) {
            video = state.videos.stream().filter(v -> VideoJson.file(v, call.params.getOrDefault("id", "")) != null)
                    .findFirst().orElseThrow(() -> new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM));
        }
        byte[] media = streaming.media;
        call.rawType = "application/octet-stream";
        call.rawRate = RATE;
        call.replyHeaders.put("Accept-Ranges", "bytes");
        if (StandInState.flag(video, "parental_control", false) && !state.setting("parental_pin").equals(pin(call))) {
            call.rawStatus = 401;
            call.rawBody = new byte[0];
            return null;
        }
        Matcher range = RANGE.matcher(call.range == null ? "" : call.range);
        if (!range.matches()) {
            call.rawBody = media;
            return null;
        }
        int from = Integer.parseInt(range.group(1));
        int to = range.group(2).isEmpty() ? media.length - 1 : Math.min(Integer.parseInt(range.group(2)), media.length - 1);
        if (from >= media.length || from > to) {
            call.rawStatus = 416;
            call.replyHeaders.put("Content-Range", "bytes */" + media.length);
            call.rawBody = new byte[0];
            return null;
        }
        call.rawStatus = 206;
        call.replyHeaders.put("Content-Range", "bytes " + from + "-" + to + "/" + media.length);
        call.rawBody = Arrays.copyOfRange(media, from, to + 1);
        return null;
    }

    /** The PIN sent (a JSON string), "" without one. */
    private static String pin(StandInServer.Call call) {
        try {
            return call.param("pin") == null ? "" : JsonParser.parseString(call.param("pin")).getAsString();
        } catch (RuntimeException e) {
            return "";
        }
    }
}
