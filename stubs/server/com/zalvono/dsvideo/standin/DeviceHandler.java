/*
 * Answers the media server's device-control API calls from shared in-memory state, under a lock on
 * that state. A device is found by its id, and the call then reads or changes the device's
 * password, volume or playback fields. Nothing here reaches a real playback device: play, pause,
 * seek and stop only change the device record, which list and status read back.
 */
package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the media server: the devices it can play on and their playback, for a user with
 * the renderer right (else 105). SYNO.VideoController.Device list; SYNO.VideoController.Password
 * testpassword (id, password; without one: the password the account set) and setpassword (kept
 * for the account); SYNO.VideoController.Volume getvolume and setvolume (a device without volume
 * control: 105); SYNO.VideoController.Playback play (version 1: uri "videostation://FILE",
 * version 2: file_id), pause (pauses or resumes), seek (a device that can't: 403), stop,
 * set_repeat and status, and SYNO.VideoStation2.Controller.Playback play and status (values as
 * JSON strings; the video's parental control asks for the server's PIN: 1400, 1401). A play
 * without a subtitle or audio track plays with the account's saved playback setting of the file.
 */
class DeviceHandler implements StandInServer.Handler {

    private static final int ERR_CANNOT_SEEK = 403;

    private final StandInState state;
    private final PlaybackSettingHandler playbackSettings;
    /** account + " " + device id -> the password the account set */
    private final Map<String, String> passwords = new ConcurrentHashMap<>();

    DeviceHandler(StandInState state, PlaybackSettingHandler playbackSettings) {
        this.state = state;
        this.playbackSettings = playbackSettings;
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        StandInState.Account account = call.requireSession().account;
        if (!account.renderer) throw new StandInServer.ApiError(StandInServer.ERR_NO_PERMISSION);
        synchronized (state) {
            if (call.api.equals("SYNO.VideoController.Device")) {
                if (!call.method.equals("list")) throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
                return list();
            }
            StandInState.Device device = device(call);
            device.advance();
            JsonObject data = new JsonObject();
            switch (call.api.substring(call.api.lastIndexOf('.') + 1) + " " + call.method) {
                case "Password testpassword":
                    String password = call.param("password") != null ? call.param("password")
                            : passwords.get(account.name + " " + device.id);
                    data.addProperty("correct", device.password == null || device.password.equals(password));
                    return data;
                case "Password setpassword":
                    passwords.put(account.name + " " + device.id, call.params.getOrDefault("password", ""));
                    return null;
                case "Volume getvolume":
                    data.addProperty("volume", device.volume);
                    return data;
                case "Volume setvolume":
                    if (!device.volumeAdjustable) throw new StandInServer.ApiError(StandInServer.ERR_NO_PERMISSION);
                    device.volume = Math.max(0, Math.min(100, VideoQuery.intParam(call, "volume", device.volume)));
                    return null;
                case "Playback play":
                    play(call, account, device);
                    return null;
                case "Playback pause":
                    if (!device.state.equals("STOPPED")) device.state = device.state.equals("PLAYING") ? "PAUSED" : "PLAYING";
                    return null;
                case "Playback seek":
                    if (!device.seekable) throw new StandInServer.ApiError(ERR_CANNOT_SEEK);
                    if (!device.state.equals("STOPPED")) device.position = VideoQuery.intParam(call, "position", 0);
                    return null;
                case "Playback stop":
                    device.stop();
                    return null;
                case "Playback set_repeat":
                    device.repeat = call.params.getOrDefault("repeat_mode", "repeat_none");
                    return null;
                case "Playback status":
                    return status(device);
                default:
                    throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
            }
        }
    }

    private JsonObject list() {
        JsonArray list = new JsonArray();
        for (StandInState.Device device : state.devices) {
            device.advance();
            JsonObject o = new JsonObject();
            o.addProperty("id", device.id);
            o.addProperty("title", device.title);
            o.addProperty("type", device.type);
            o.addProperty("password_protected", device.password != null);
            o.addProperty("volume_adjustable", device.volumeAdjustable);
            o.addProperty("seekable", device.seekable);
            o.addProperty("now_playing", device.video == null ? "" : device.video.get("title").getAsString());
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("devices", list);
        return data;
    }

    /** The device the call names: "id", or VideoStation2's "device_id" (a JSON string in play). */
    private StandInState.Device device(StandInServer.Call call) throws StandInServer.ApiError {
        String id = string(call.params.getOrDefault("id", call.param("device_id")));
        for (StandInState.Device device : state.devices) {
            if (device.id.equals(id)) return device;
        }
        throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
    }

    private void play(StandInServer.Call call, StandInState.Account account, StandInState.Device device)
            throws StandInServer.ApiError {
        boolean vs2 = call.api.startsWith("SYNO.VideoStation2.");
        String fileId = call.param("file_id") != null ? call.param("file_id")
                : call.params.getOrDefault("uri", "").replace("videostation://", "");
        JsonObject file = SubtitleHandler.file(state, fileId);
        JsonObject video = null;
        for (JsonObject v : state.videos) {
            if (VideoJson.file(v, fileId) != null) video = v;
        }
        if (vs2 && StandInState.flag(video, "parental_control", false)) {
            String pin = call.param("pin") == null ? null : string(call.param("pin"));
            if (!state.setting("parental_pin").equals(pin)) {
                StandInServer.ApiError error = new StandInServer.ApiError(pin == null
                        ? StreamingHandler.ERR_PIN_REQUIRED : StreamingHandler.ERR_PIN_INCORRECT);
                error.errors = new JsonObject();
                error.errors.addProperty("total", 1);
                error.errors.addProperty("available", 0);
                throw error;
            }
        }
        JsonObject saved = playbackSettings.setting(account.name, file.get("id").getAsString());
        String subtitle = vs2 ? (call.param("subtitle") == null ? null
                : JsonParser.parseString(call.param("subtitle")).getAsJsonObject().get("id").getAsString())
                : call.param("subtitle_id");
        String audio = call.params.getOrDefault(vs2 ? "audio_track" : "audio_id", null);
        device.subtitleId = subtitle != null ? subtitle : saved.has("subtitle_id") ? saved.get("subtitle_id").getAsString() : "";
        device.audioTrack = audio != null ? audio : saved.has("audio_track") ? saved.get("audio_track").getAsString() : "";
        device.video = video;
        device.file = file;
        device.clientId = string(call.params.getOrDefault("client_id", ""));
        device.position = VideoQuery.intParam(call, "position", 0);
        device.state = "PLAYING";
    }

    private static JsonObject status(StandInState.Device device) {
        JsonObject data = new JsonObject();
        data.addProperty("state", device.state);
        data.addProperty("position", device.position);
        data.addProperty("repeat_mode", device.repeat);
        data.addProperty("client_id", device.clientId);
        if (device.video == null) return data;
        data.addProperty("duration", device.file.get("duration").getAsDouble());
        data.addProperty("title", device.video.get("title").getAsString());
        data.addProperty("tagline", VideoJson.string(device.video, "tagline"));
        data.addProperty("type", device.video.get("type").getAsString());
        data.addProperty("video_id", device.video.get("id").getAsString());
        data.addProperty("file_id", device.file.get("id").getAsString());
        data.addProperty("uri", "videostation://" + device.file.get("id").getAsString());
        data.addProperty("audio_track", device.audioTrack);
        data.addProperty("subtitle_id", device.subtitleId);
        JsonObject subtitle = new JsonObject();
        subtitle.addProperty("id", device.subtitleId);
        subtitle.addProperty("codepage", "auto");
        data.add("subtitle", subtitle);
        if (device.video.has("tvshow_id")) {
            JsonObject show = new JsonObject();
            show.addProperty("id", device.video.get("tvshow_id").getAsInt());
            show.addProperty("season", device.video.get("season").getAsInt());
            show.addProperty("episode", device.video.get("episode").getAsInt());
            data.add("tvshow_info", show);
        }
        return data;
    }

    /** A value sent as a JSON string ("\"x\""), or as it is. */
    private static String string(String value) throws StandInServer.ApiError {
        if (value == null || !value.startsWith("\"")) return value;
        try {
            return JsonParser.parseString(value).getAsString();
        } catch (RuntimeException e) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
    }
}
