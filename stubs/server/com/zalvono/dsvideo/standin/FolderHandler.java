package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the media server: a library's folders (SYNO.VideoStation.Folder list). Folders are
 * the directories of the library's file paths; a folder's id is its path, "" the top. An entry is
 * a sub-folder ({type:"folder", file_count, preview_video}) or a file ({type:"file", id: file id,
 * additional.metadata: its video}); folders come first, each group by title (sort_direction),
 * paged by offset/limit. Version 1 leaves out previews and the video's extra fields. A folder
 * without files is unknown (101).
 */
class FolderHandler implements StandInServer.Handler {

    private final StandInState state;

    FolderHandler(StandInState state) {
        this.state = state;
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        if (!call.method.equals("list")) throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
        String account = call.requireSession().account.name;
        String folder = call.params.getOrDefault("id", "");
        String libraryType = call.params.getOrDefault("type", "");
        // a TV show library's files are its episodes'
        String type = libraryType.equals("tvshow") ? "tvshow_episode" : libraryType;
        String library = call.param("library_id");
        int previews = call.version >= 2 ? VideoQuery.intParam(call, "preview_video", 0) : 0;
        Set<String> additional = call.version >= 2 ? VideoJson.additional(call.param("additional")) : Set.of();

        TreeMap<String, JsonObject> folders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        List<JsonObject> files = new ArrayList<>();
        synchronized (state) {
            for (JsonObject video : state.videos) {
                if (!video.get("type").getAsString().equals(type) || !video.has("file")
                        || (library != null && !library.equals(video.get("library_id").getAsString()))) {
                    continue;
                }
                for (JsonElement f : video.getAsJsonArray("file")) {
                    JsonObject file = f.getAsJsonObject();
                    String path = file.get("path").getAsString();
                    if (!path.startsWith(folder + "/")) continue;
                    String rest = path.substring(folder.length() + 1);
                    if (rest.contains("/")) {
                        String name = rest.substring(0, rest.indexOf('/'));
                        JsonObject entry = folders.computeIfAbsent(name, n -> newFolder(folder + "/" + n, n));
                        entry.addProperty("file_count", entry.get("file_count").getAsInt() + 1);
                        JsonArray preview = entry.getAsJsonArray("preview_video");
                        if (preview.size() < previews) {
                            JsonObject p = new JsonObject();
                            p.add("type", video.get("type"));
                            p.add("id", video.get("id"));
                            preview.add(p);
                        }
                    } else {
                        JsonObject entry = new JsonObject();
                        entry.add("id", file.get("id"));
                        entry.addProperty("type", "file");
                        entry.addProperty("title", rest);
                        JsonObject extra = new JsonObject();
                        extra.add("metadata", VideoJson.v2(state, account, video, additional));
                        entry.add("additional", extra);
                        files.add(entry);
                    }
                }
            }
        }
        if (!folder.isEmpty() && folders.isEmpty() && files.isEmpty()) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
        List<JsonObject> entries = new ArrayList<>(folders.values());
        Comparator<JsonObject> byTitle = Comparator.comparing(e -> e.get("title").getAsString(), String.CASE_INSENSITIVE_ORDER);
        files.sort(byTitle);
        if ("desc".equals(call.param("sort_direction"))) {
            java.util.Collections.reverse(entries);
            files.sort(byTitle.reversed());
        }
        entries.addAll(files);
        return VideoQuery.page(entries, "objects", VideoQuery.intParam(call, "offset", 0),
                VideoQuery.intParam(call, "limit", -1), e -> e);
    }

    private static JsonObject newFolder(String path, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", path);
        o.addProperty("type", "folder");
        o.addProperty("title", name);
        o.addProperty("file_count", 0);
        o.add("preview_video", new JsonArray());
        return o;
    }
}
