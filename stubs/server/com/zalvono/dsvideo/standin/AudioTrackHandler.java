package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the media server: the audio tracks of a file (SYNO.VideoStation.AudioTrack list,
 * id: the file's id), as the data file lists them under the file's "audio_tracks"; a file without
 * that list has one track of its audio codec.
 */
class AudioTrackHandler implements StandInServer.Handler {

    private final StandInState state;

    AudioTrackHandler(StandInState state) {
        this.state = state;
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        call.requireSession();
        if (!call.method.equals("list")) throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
        synchronized (state) {
            JsonObject file = SubtitleHandler.file(state, call.param("id"));
            JsonArray tracks = new JsonArray();
            if (file.has("audio_tracks")) {
                for (JsonElement t : file.getAsJsonArray("audio_tracks")) {
                    tracks.add(track(t.getAsJsonObject().get("id").getAsString(), t.getAsJsonObject().get("language").getAsString(),
                            t.getAsJsonObject().get("codec").getAsString(), tracks.size() + 1));
                }
            } else {
                tracks.add(track("1", "und", file.get("audio_codec").getAsString(), 1));
            }
            JsonObject data = new JsonObject();
            data.add("trackinfo", tracks);
            return data;
        }
    }

    private static JsonObject track(String id, String language, String codec, int number) {
        JsonObject track = new JsonObject();
        track.addProperty("id", id);
        track.addProperty("language", language);
        track.addProperty("track", String.valueOf(number));
        track.addProperty("codec", codec);
        return track;
    }
}
