package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the media server: the logged-in user's collections (SYNO.VideoStation.Collection
 * list). Sorted by title (sort_by, sort_direction), paged by offset/limit (limit -1: all).
 * Version 1 knows no smart collections; from version 2 the reply carries the asked additional
 * fields (sharing_info, filter_info) and up to preview_video videos of each collection. A smart
 * collection's videos are those its filter matches ({@link VideoQuery}). Also a collection's videos
 * (video_list, a keyword search in them, addvideo, deletevideo; id -1 is the user's favourites,
 * -2 the watch list), one collection with both additional fields
 * (getinfo, version 2), and the changes: create (version 2 also with a public link: enable_sharing,
 * date_available and date_expired as "yyyy-MM-dd" or "0" for no bound), create_smart (filter_info
 * as its filter), edit (title; version 2 an empty title keeps it, and the link settings) and delete.
 * A blank title gets 101, one the user already has 431 (create) or 433 (edit). A public link keeps
 * its sharing_id once made; its url points at this server, and its status is "valid", "invalid"
 * (before date_available), "expired" (after date_expired) or "none" (not shared). An unknown
 * collection gets 101.
 */
class CollectionHandler implements StandInServer.Handler {

    static final int ERR_DUPLICATE_NAME = 431, ERR_DUPLICATE_NAME_EDIT = 433;

    private final StandInState state;

    CollectionHandler(StandInState state) {
        this.state = state;
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        StandInState.Account user = call.requireSession().account;
        takeVideoList(call);
        switch (call.method) {
            case "list":
                break;
            case "video_list":
            case "search":
                return videoList(call, user.name);
            case "addvideo":
                return addVideo(call, user.name);
            case "deletevideo":
                return deleteVideo(call, user.name);
            case "create":
                return create(call, user.name, "original");
            case "create_smart":
                if (call.version >= 2) return create(call, user.name, "smart");
                throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
            case "edit":
                return edit(call, user.name);
            case "delete":
                synchronized (state) {
                    state.collections.remove(collection(call, user.name));
                }
                return null;
            case "getinfo":
                if (call.version >= 2) {
                    synchronized (state) {
                        return toJson(collection(call, user.name), "sharing_info,filter_info", 0, call.origin);
                    }
                }
                // fall through
            default:
                throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
        }
        int offset;
        int limit;
        int previews;
        try {
            offset = Integer.parseInt(call.params.getOrDefault("offset", "0"));
            limit = Integer.parseInt(call.params.getOrDefault("limit", "-1"));
            previews = call.version >= 2 ? Integer.parseInt(call.params.getOrDefault("preview_video", "0")) : 0;
        } catch (NumberFormatException e) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
        String additional = call.version >= 2 ? call.params.getOrDefault("additional", "") : "";

        JsonArray list = new JsonArray();
        int total;
        synchronized (state) {
            List<StandInState.Collection> mine = new ArrayList<>();
            for (StandInState.Collection c : state.collections) {
                if (c.owner.equals(user.name) && (call.version >= 2 || !c.isSmart())) {
                    mine.add(c);
                }
            }
            if ("title".equals(call.param("sort_by"))) {
                Comparator<StandInState.Collection> byTitle = Comparator.comparing(c -> c.title, String.CASE_INSENSITIVE_ORDER);
                mine.sort("desc".equals(call.param("sort_direction")) ? byTitle.reversed() : byTitle);
            }
            total = mine.size();
            for (int i = Math.max(offset, 0); i < mine.size() && (limit < 0 || list.size() < limit); i++) {
                list.add(toJson(mine.get(i), additional, previews, call.origin));
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("offset", offset);
        data.addProperty("total", total);
        data.add("collections", list);
        return data;
    }

    private JsonObject toJson(StandInState.Collection c, String additional, int previews, String origin) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("title", c.title);
        o.addProperty("type", c.type);
        if (previews > 0) {
            JsonArray preview = new JsonArray();
            for (JsonObject video : videos(c)) {
                if (preview.size() == previews) break;
                JsonObject p = new JsonObject();
                p.addProperty("type", video.get("type").getAsString());
                p.addProperty("id", video.get("id").getAsInt());
                preview.add(p);
            }
            o.add("preview_video", preview);
        }
        JsonObject extra = new JsonObject();
        if (additional.contains("sharing_info")) {
            extra.add("sharing_info", sharingInfo(c, origin));
        }
        if (additional.contains("filter_info")) {
            extra.add("filter_info", c.filter.deepCopy());
        }
        if (extra.size() > 0) {
            o.add("additional", extra);
        }
        return o;
    }

    /**
     * The TV app names the video of addvideo and deletevideo in video_collections, a list of
     * {video_id, video_type} that holds the one video: it is the call's video_id.
     */
    private static void takeVideoList(StandInServer.Call call) throws StandInServer.ApiError {
        String list = call.param("video_collections");
        if (list == null) return;
        try {
            call.params.put("video_id", JsonParser.parseString(list).getAsJsonArray().get(0).getAsJsonObject()
                    .get("video_id").getAsString());
        } catch (RuntimeException e) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
    }

    /** The collection's videos: its own list, or for a smart one those its filter matches. */
    private List<JsonObject> videos(StandInState.Collection c) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject video : state.videos) {
            if (c.isSmart() ? VideoQuery.matches(state, c.owner, c.filter, video) : c.videoIds.contains(video.get("id").getAsInt())) {
                result.add(video);
            }
        }
        return result;
    }

    /** The user's collection that the id parameter names (-1, -2: favourites, watch list), else 101. */
    private StandInState.Collection collection(StandInServer.Call call, String account) throws StandInServer.ApiError {
        int id = VideoQuery.intParam(call, "id", 0);
        String builtIn = id == -1 ? "syno_favorite" : id == -2 ? "syno_watchlist" : null;
        for (StandInState.Collection c : state.collections) {
            if ((builtIn == null ? c.id == id : c.title.equals(builtIn)) && c.owner.equals(account)) return c;
        }
        throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
    }

    /** A collection's videos of every type under "videos", sorted and paged; search keeps those with a keyword. */
    private JsonElement videoList(StandInServer.Call call, String account) throws StandInServer.ApiError {
        synchronized (state) {
            List<JsonObject> videos = videos(collection(call, account));
            if (call.method.equals("search")) {
                JsonObject keywords = VideoHandler.keywords(call);
                videos.removeIf(v -> !VideoHandler.anyKeyword(keywords, v));
            }
            JsonObject reply = VideoHandler.reply(state, call, account, videos, "videos", false);
            for (JsonElement item : reply.getAsJsonArray("videos")) {     // mixed types: each item says its own
                JsonObject o = item.getAsJsonObject();
                o.add("type", state.video(o.get("id").getAsInt()).get("type"));
            }
            return reply;
        }
    }

    private JsonElement deleteVideo(StandInServer.Call call, String account) throws StandInServer.ApiError {
        synchronized (state) {
            StandInState.Collection c = collection(call, account);
            if (c.isSmart() || !c.videoIds.remove((Integer) VideoQuery.intParam(call, "video_id", -1))) {
                throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
            }
        }
        return null;
    }

    /** Adds a stored video (video_id) to one of the user's own collections; one it holds stays. */
    private JsonElement addVideo(StandInServer.Call call, String account) throws StandInServer.ApiError {
        synchronized (state) {
            StandInState.Collection c = collection(call, account);
            int videoId = VideoQuery.intParam(call, "video_id", -1);
            if (c.isSmart() || state.video(videoId) == null) throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
            if (!c.videoIds.contains(videoId)) c.videoIds.add(videoId);
        }
        return null;
    }

    /** A new collection of this type ("smart": holding filter_info as its filter), with its link settings: {id}. */
    private JsonElement create(StandInServer.Call call, String account, String type) throws StandInServer.ApiError {
        String title = call.params.getOrDefault("title", "");
        JsonObject collection = new JsonObject();
        try {
            collection.add("filter", JsonParser.parseString(call.params.getOrDefault("filter_info", "{}")).getAsJsonObject());
        } catch (RuntimeException e) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
        if (title.trim().isEmpty()) throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        synchronized (state) {
            int id = 0;
            for (StandInState.Collection c : state.collections) {
                if (c.owner.equals(account) && c.title.equals(title)) throw new StandInServer.ApiError(ERR_DUPLICATE_NAME);
                id = Math.max(id, c.id);
            }
            collection.addProperty("id", id + 1);
            collection.addProperty("owner", account);
            collection.addProperty("title", title);
            collection.addProperty("type", type);
            StandInState.Collection c = new StandInState.Collection(collection);
            if (call.version >= 2) setSharing(c, call);
            state.collections.add(c);
            JsonObject data = new JsonObject();
            data.addProperty("id", String.valueOf(id + 1));
            return data;
        }
    }

    /** A new title (version 2: none or empty keeps it) and, from version 2, the link settings. */
    private JsonElement edit(StandInServer.Call call, String account) throws StandInServer.ApiError {
        String title = call.params.getOrDefault("title", "");
        if (call.version < 2 && title.trim().isEmpty()) throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        synchronized (state) {
            StandInState.Collection edited = collection(call, account);
            if (!title.isEmpty()) {
                if (title.trim().isEmpty()) throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
                for (StandInState.Collection c : state.collections) {
                    if (c != edited && c.owner.equals(account) && c.title.equals(title)) {
                        throw new StandInServer.ApiError(ERR_DUPLICATE_NAME_EDIT);
                    }
                }
            }
            if (call.version >= 2) setSharing(edited, call);
            if (!title.isEmpty()) edited.title = title;
        }
        return null;
    }

    /** Takes enable_sharing and, with it on, the dates ("yyyy-MM-dd" or "0"); the first link gets its id. */
    private void setSharing(StandInState.Collection c, StandInServer.Call call) throws StandInServer.ApiError {
        boolean enable = Boolean.parseBoolean(call.params.getOrDefault("enable_sharing", "false"));
        JsonObject sharing = c.sharing == null ? new JsonObject() : c.sharing.deepCopy();
        sharing.addProperty("enable_sharing", enable);
        if (enable) {
            for (String key : new String[]{"date_available", "date_expired"}) {
                String date = call.params.getOrDefault(key, "0");
                if (!date.equals("0")) {
                    try {
                        LocalDate.parse(date);
                    } catch (DateTimeParseException e) {
                        throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
                    }
                }
                sharing.addProperty(key, date);
            }
            if (!sharing.has("sharing_id")) sharing.addProperty("sharing_id", state.randomId());
        }
        if (enable || c.sharing != null) c.sharing = sharing;
    }

    /** The collection's public link: its settings, its address on this server and its status today. */
    private static JsonObject sharingInfo(StandInState.Collection c, String origin) {
        JsonObject info = c.sharing == null ? new JsonObject() : c.sharing.deepCopy();
        boolean enabled = info.has("enable_sharing") && info.get("enable_sharing").getAsBoolean();
        info.addProperty("enable_sharing", enabled);
        String status = "none";
        if (enabled) {
            String today = LocalDate.now().toString();
            String from = info.get("date_available").getAsString();
            String to = info.get("date_expired").getAsString();
            status = !to.equals("0") && today.compareTo(to) > 0 ? "expired"
                    : !from.equals("0") && today.compareTo(from) < 0 ? "invalid" : "valid";
            info.addProperty("url", origin + "/sharing/" + info.get("sharing_id").getAsString());
        }
        info.addProperty("status", status);
        return info;
    }
}
