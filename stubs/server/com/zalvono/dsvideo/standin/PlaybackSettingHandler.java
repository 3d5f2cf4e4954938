package com.zalvono.dsvideo.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the media server: a file's playback settings and tracks (SYNO.VideoStation2.File
 * get_playback_setting and set_playback_setting, id: the file's id; the account's audio track id
 * and subtitle id, "" for subtitles off, none until first set), and get_track_info (the video
 * track's profile: the file's "video_profile", else "Main").
 */
class PlaybackSettingHandler implements StandInServer.Handler {

    private final StandInState state;
    /** account + " " + file id -> {audio_track, subtitle_id} */
    private final Map<String, JsonObject> settings = new ConcurrentHashMap<>();

    PlaybackSettingHandler(StandInState state) {
        this.state = state;
    }

    /** The account's setting of the file (audio_track, subtitle_id), empty until set. */
    JsonObject setting(String account, String fileId) {
        return settings.getOrDefault(account + " " + fileId, new JsonObject());
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        String account = call.requireSession().account.name;
        JsonObject file;
        synchronized (state) {
            file = SubtitleHandler.file(state, call.param("id"));
        }
        String key = account + " " + file.get("id").getAsString();
        switch (call.method) {
            case "get_playback_setting":
                return settings.getOrDefault(key, new JsonObject());
            case "set_playback_setting":
                JsonObject setting = settings.getOrDefault(key, new JsonObject()).deepCopy();
                if (call.param("audio_track") != null) setting.addProperty("audio_track", call.param("audio_track"));
                if (call.param("subtitle_id") != null) {
                    try {
                        setting.addProperty("subtitle_id", JsonParser.parseString(call.param("subtitle_id")).getAsString());
                    } catch (RuntimeException e) {
                        throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
                    }
                }
                settings.put(key, setting);
                return null;
            case "get_track_info":
                JsonObject video = new JsonObject();
                video.addProperty("profile", file.has("video_profile") ? file.get("video_profile").getAsString() : "Main");
                JsonObject audio = new JsonObject();
                audio.addProperty("codec", file.get("audio_codec").getAsString());
                JsonObject data = new JsonObject();
                data.add("video", array(video));
                data.add("audio", array(audio));
                return data;
            default:
                throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
        }
    }

    private static com.google.gson.JsonArray array(JsonObject o) {
        com.google.gson.JsonArray a = new com.google.gson.JsonArray();
        a.add(o);
        return a;
    }
}
