package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the media server: offline conversion of a video's file to a quality profile
 * (SYNO.VideoStation.OfflineConversion create, list, stop, restart, delete; ids as a JSON array).
 * An account with the conversion right creates a task; the server's one converter then works its
 * tasks in turn by its own clock: a task waits ({@link #PICKUP_MS} at least, and while another
 * converts), converts for {@link #CONVERT_MS} with its progress and time left, and is done, or fails
 * at its start with 113 and the codec it needs when the installed codec pack lacks one of the file's
 * codecs (as a stream's transcoding does). A done task has produced a new file of the video, marked
 * as produced by a conversion, which is downloaded like any other file and stays when the task is
 * deleted. Stop halts a waiting or converting task, restart queues a stopped or failed one anew.
 * A manager lists and changes every account's tasks, another account its own; an id it can't change
 * is reported in the reply's errors (101).
 */
class OfflineConversionHandler implements StandInServer.Handler {

    static final long PICKUP_MS = 1000, CONVERT_MS = 4000;
    static final int ERR_NEED_CODEC = 113;
    private static final Set<String> PROFILES = Set.of("high", "medium", "low");

    /** One conversion task. */
    private static class Task {
        final int id;
        final String owner;
        final String fileId;
        final String profile;
        final String audioId;
        String state = "wait";      // wait, process, stop, done, error
        long queuedAt;
        long startedAt;
        double progress;            // 0 to 1, kept when stopped
        int error;
        String needCodec;
        String producedId;

        Task(int id, String owner, String fileId, String profile, String audioId) {
            this.id = id;
            this.owner = owner;
            this.fileId = fileId;
            this.profile = profile;
            this.audioId = audioId;
        }
    }

    private final StandInState state;
    private final List<Task> tasks = new ArrayList<>();
    private int lastId;
    /** When the converter finished its last task (it then picks the next waiting one). */
    private long converterFreeAt;

    OfflineConversionHandler(StandInState state) {
        this.state = state;
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        StandInState.Account user = call.requireSession().account;
        synchronized (state) {
            long now = System.currentTimeMillis();
            advance(now);
            switch (call.method) {
                case "create":
                    return create(call, user, now);
                case "list":
                    return list(call, user, now);
                case "stop":
                case "restart":
                case "delete":
                    return change(call, user, now);
                default:
                    throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
            }
        }
    }

    private JsonObject create(StandInServer.Call call, StandInState.Account user, long now) throws StandInServer.ApiError {
        if (!user.offlineConversion) throw new StandInServer.ApiError(StandInServer.ERR_NO_PERMISSION);
        String fileId = call.params.getOrDefault("file_id", "");
        if (video(fileId) == null || !PROFILES.contains(call.params.getOrDefault("video_profile", ""))) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
        Task task = new Task(++lastId, user.name, fileId, call.param("video_profile"), call.param("audio_id"));
        task.queuedAt = now;
        tasks.add(task);
        JsonObject data = new JsonObject();
        data.addProperty("id", String.valueOf(task.id));
        return data;
    }

    /** Runs the converter up to now: finishes the converting task and starts the next waiting ones. */
    private void advance(long now) {
        while (true) {
            Task current = tasks.stream().filter(t -> t.state.equals("process")).findFirst().orElse(null);
            if (current != null) {
                if (now < current.startedAt + CONVERT_MS) return;
                converterFreeAt = current.startedAt + CONVERT_MS;
                produce(current);
                continue;
            }
            Task next = tasks.stream().filter(t -> t.state.equals("wait")).findFirst().orElse(null);
            if (next == null) return;
            long start = Math.max(next.queuedAt + PICKUP_MS, converterFreeAt);
            if (now < start) return;
            JsonObject video = video(next.fileId);
            next.needCodec = video == null ? null : StreamingHandler.missingCodec(state, VideoJson.file(video, next.fileId));
            if (video == null || next.needCodec != null) {
                next.state = "error";
                next.error = video == null ? StandInServer.ERR_UNKNOWN : ERR_NEED_CODEC;
                converterFreeAt = start;
            } else {
                next.state = "process";
                next.startedAt = start;
            }
        }
    }

    /** The task is done: the video gains the converted file. */
    private void produce(Task task) {
        task.state = "done";
        task.progress = 1;
        JsonObject video = video(task.fileId);
        if (video == null) return;
        JsonObject file = VideoJson.file(video, task.fileId).deepCopy();
        int id = 0;
        for (JsonObject v : state.videos) {
            for (JsonElement f : v.has("file") ? v.getAsJsonArray("file") : new JsonArray()) {
                id = Math.max(id, f.getAsJsonObject().get("id").getAsInt());
            }
        }
        String path = file.get("path").getAsString();
        String base = path.contains(".") ? path.substring(0, path.lastIndexOf('.')) : path;
        file.addProperty("id", id + 1);
        file.addProperty("path", base + " (" + task.profile + ").mp4");
        file.addProperty("container_type", "mp4");
        file.addProperty("video_codec", "h264");
        file.addProperty("audio_codec", "aac");
        file.addProperty("conversion_produced", true);
        video.getAsJsonArray("file").add(file);
        task.producedId = String.valueOf(id + 1);
    }

    private JsonObject list(StandInServer.Call call, StandInState.Account user, long now) throws StandInServer.ApiError {
        Set<String> additional;
        try {
            additional = VideoJson.additional(call.param("additional"));
        } catch (RuntimeException e) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
        JsonArray list = new JsonArray();
        for (Task task : tasks) {
            if (!user.manager && !task.owner.equals(user.name)) continue;
            JsonObject video = video(task.fileId);
            JsonObject extra = new JsonObject();
            if (video != null && additional.contains("video")) {
                extra.add("video", VideoJson.v2(state, user.name, video, Set.of()));
            }
            if (video != null && additional.contains("file")) {
                extra.add("file", VideoJson.apiFile(VideoJson.file(video, task.fileId)));
            }
            JsonObject produced = video == null || task.producedId == null ? null : VideoJson.file(video, task.producedId);
            if (produced != null && additional.contains("produced_file")) {
                extra.add("produced_file", VideoJson.apiFile(produced));
            }
            JsonObject setting = new JsonObject();
            setting.addProperty("file_id", task.fileId);
            setting.addProperty("video_profile", task.profile);
            setting.addProperty("audio_id", task.audioId);
            setting.add("additional", extra);
            boolean converting = task.state.equals("process");
            JsonObject status = new JsonObject();
            status.addProperty("id", String.valueOf(task.id));
            status.addProperty("state", task.state);
            status.addProperty("owner", task.owner);
            status.addProperty("owner_name", task.owner);
            status.addProperty("progress", converting ? (now - task.startedAt) / (double) CONVERT_MS : task.progress);
            status.addProperty("time_left", converting ? (int) ((task.startedAt + CONVERT_MS - now + 999) / 1000) : 0);
            status.addProperty("error", task.error);
            JsonArray codecs = new JsonArray();
            if (task.needCodec != null) codecs.add(task.needCodec);
            status.add("need_codecs", codecs);
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(task.id));
            o.add("setting", setting);
            o.add("status", status);
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("task", list);
        return data;
    }

    /** Stops, restarts or deletes the tasks of the id list; {errors: [{id, error}]} names those it couldn't. */
    private JsonObject change(StandInServer.Call call, StandInState.Account user, long now) throws StandInServer.ApiError {
        JsonArray ids;
        try {
            ids = JsonParser.parseString(call.params.getOrDefault("id", "")).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
        JsonArray errors = new JsonArray();
        for (JsonElement id : ids) {
            Task task = tasks.stream().filter(t -> String.valueOf(t.id).equals(id.getAsString())).findFirst().orElse(null);
            boolean allowed = task != null && (user.manager || task.owner.equals(user.name));
            if (allowed && task.state.equals("process") && !call.method.equals("restart")) { // the converter is free from now
                task.progress = (now - task.startedAt) / (double) CONVERT_MS;
                converterFreeAt = now;
            }
            if (allowed && call.method.equals("delete")) {
                tasks.remove(task);
            } else if (allowed && call.method.equals("stop") && (task.state.equals("wait") || task.state.equals("process"))) {
                task.state = "stop";
            } else if (allowed && call.method.equals("restart") && (task.state.equals("stop") || task.state.equals("error"))) {
                task.state = "wait";
                task.queuedAt = now;
                task.progress = 0;
                task.error = 0;
                task.needCodec = null;
            } else {
                JsonObject error = new JsonObject();
                error.add("id", id);
                error.addProperty("error", StandInServer.ERR_BAD_PARAM);
                errors.add(error);
            }
        }
        JsonObject data = new JsonObject();
        data.add("errors", errors);
        return data;
    }

    /** The video holding the file with this id, or null (the file was deleted). */
    private JsonObject video(String fileId) {
        for (JsonObject video : state.videos) {
            if (VideoJson.file(video, fileId) != null) return video;
        }
        return null;
    }
}
