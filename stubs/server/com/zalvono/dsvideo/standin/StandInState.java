package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the media server: its in-memory state. Seeded from the data file
 * (standin-data.json): server settings, accounts, libraries, videos, collections, DTV tuners,
 * playback devices and watch records. Sessions, trusted-device tokens and the login key pair live
 * only here and are lost when the server stops.
 */
public class StandInState {

    /** One user account of the data file. */
    public static class Account {
        final String name;
        final String password;
        final String otp;               // null: no second factor
        final boolean videoAccess;      // false: login answers 105
        final boolean manager;
        final boolean dtv;
        final boolean renderer;
        final boolean sharing;
        final boolean offlineConversion;

        Account(JsonObject o) {
            name = o.get("name").getAsString();
            password = o.get("password").getAsString();
            otp = o.has("otp") ? o.get("otp").getAsString() : null;
            videoAccess = flag(o, "video_access", true);
            manager = flag(o, "manager", false);
            dtv = flag(o, "dtv", false);
            renderer = flag(o, "renderer", false);
            sharing = flag(o, "sharing", false);
            offlineConversion = flag(o, "offline_conversion", false);
        }
    }

    /** A library; id 0 is the built-in library of its type. */
    public static class Library {
        final int id;
        final String type;
        String title;
        boolean visible;

        Library(JsonObject o) {
            id = o.get("id").getAsInt();
            type = o.get("type").getAsString();
            title = o.get("title").getAsString();
            visible = flag(o, "visible", true);
        }
    }

    /** A collection of one account's videos; "smart" ones hold a filter instead of videos. */
    public static class Collection {
        final int id;
        final String owner;
        String title;
        final String type;              // "original" or "smart"
        final List<Integer> videoIds = new ArrayList<>();
        JsonObject filter;              // smart: field -> values (library_id, genre, actor, director, writer, year)
        JsonObject sharing;             // public link: enable_sharing, sharing_id, date_available, date_expired; null: never shared

        Collection(JsonObject o) {
            id = o.get("id").getAsInt();
            owner = o.get("owner").getAsString();
            title = o.get("title").getAsString();
            type = o.has("type") ? o.get("type").getAsString() : "original";
            if (o.has("videos")) {
                for (JsonElement v : o.getAsJsonArray("videos")) {
                    videoIds.add(v.getAsInt());
                }
            }
            filter = o.has("filter") ? o.getAsJsonObject("filter") : new JsonObject();
        }

        boolean isSmart() {
            return type.equals("smart");
        }
    }

    /** A DTV tuner; "-1" in a status id means idle. No channels: the tuner was never scanned. */
    public static class Tuner {
        final int id;
        final String title;
        String streamingId;
        String recordingId;
        final List<Channel> channels = new ArrayList<>();

        Tuner(JsonObject o) {
            id = o.get("id").getAsInt();
            title = o.get("title").getAsString();
            streamingId = o.has("streaming_id") ? o.get("streaming_id").getAsString() : "-1";
            recordingId = o.has("recording_id") ? o.get("recording_id").getAsString() : "-1";
            if (o.has("channels")) {
                for (JsonElement e : o.getAsJsonArray("channels")) {
                    channels.add(new Channel(e.getAsJsonObject()));
                }
            }
        }
    }

    /** A channel a tuner found; its guide repeats daily: programs of {time "HH:mm", minutes, title, description}. */
    public static class Channel {
        final String id;
        final String number;
        final String title;
        final List<JsonObject> programs = new ArrayList<>();

        Channel(JsonObject o) {
            id = o.get("id").getAsString();
            number = o.get("channel").getAsString();
            title = o.get("title").getAsString();
            for (JsonElement e : o.getAsJsonArray("programs")) {
                programs.add(e.getAsJsonObject());
            }
        }
    }

    /**
     * A recording schedule of a tuner: one program, or a user-defined time; a repeating one records
     * at its start's time of day on the days of its weekday flags (Sunday first) up to its end date.
     */
    public static class Schedule {
        final int id;
        final int tunerId;
        String channelId;
        String title;
        String description = "";
        long start;                 // epoch seconds of the first (or only) recording: the schedule's key
        int duration;               // seconds
        boolean userDefine;
        boolean repeat;
        boolean weekly = true;      // repeat: on the flagged weekdays, else daily
        String weekdays = "";       // repeat: "1,0,0,0,0,0,1"
        String endDate = "1";       // repeat: last day "yyyy-MM-dd", "1" for none

        Schedule(int id, int tunerId) {
            this.id = id;
            this.tunerId = tunerId;
        }
    }

    /** A live stream opened on a tuner; its format is "hls" or "raw". */
    public static class Stream {
        final String id;
        final int tunerId;
        final String format;

        Stream(String id, int tunerId, String format) {
            this.id = id;
            this.tunerId = tunerId;
            this.format = format;
        }
    }

    /**
     * A playback device the server can play on (a renderer); password null: none. It keeps its own
     * playback: state, the video and file it plays, the position (seconds) that runs on with the
     * server's clock while it plays, volume, repeat mode and the tracks it plays with.
     */
    public static class Device {
        final String id;
        final String title;
        final String type;              // "upnp" or "airplay"
        final String password;
        final boolean volumeAdjustable;
        final boolean seekable;
        String state;                   // "STOPPED", "PLAYING" or "PAUSED"
        JsonObject video;               // what it plays (stopped: null)
        JsonObject file;
        double position;                // seconds, at positionTime
        long positionTime;              // ms
        int volume;
        String repeat;                  // "repeat_none", "repeat_one" or "repeat_all"
        String clientId = "";
        String audioTrack = "";
        String subtitleId = "";

        Device(JsonObject o) {
            id = o.get("id").getAsString();
            title = o.get("title").getAsString();
            type = o.get("type").getAsString();
            password = o.has("password") ? o.get("password").getAsString() : null;
            volumeAdjustable = flag(o, "volume_adjustable", true);
            seekable = flag(o, "seekable", true);
            state = o.has("state") ? o.get("state").getAsString() : "STOPPED";
            position = o.has("position") ? o.get("position").getAsDouble() : 0;
            positionTime = System.currentTimeMillis();
            volume = o.has("volume") ? o.get("volume").getAsInt() : 50;
            repeat = o.has("repeat") ? o.get("repeat").getAsString() : "repeat_none";
        }

        /** Runs the position on to now while playing: at the file's end it starts again when repeating, else it stops. */
        void advance() {
            long now = System.currentTimeMillis();
            if (state.equals("PLAYING")) {
                position += (now - positionTime) / 1000.0;
                double duration = file.get("duration").getAsDouble();
                if (position >= duration && repeat.equals("repeat_none")) {
                    stop();
                } else if (position >= duration) {
                    position %= duration;
                }
            }
            positionTime = now;
        }

        void stop() {
            state = "STOPPED";
            video = file = null;
            position = 0;
        }
    }

    /** How far one account has watched one video; a video without a record is unwatched. */
    public static class Watch {
        int position;                   // seconds
        long lastWatched;               // epoch seconds

        Watch(int position, long lastWatched) {
            this.position = position;
            this.lastWatched = lastWatched;
        }
    }

    /** A logged-in session. */
    public static class Session {
        final String sid;
        final Account account;

        Session(String sid, Account account) {
            this.sid = sid;
            this.account = account;
        }
    }

    final JsonObject server;
    /** How the stand-in is found: its name in the LAN search, and the server ids the relay knows. */
    final JsonObject network;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final List<Library> libraries = new ArrayList<>();
    /** Videos as in the data file (movies, shows, episodes, home videos, recordings), for later calls. */
    final List<JsonObject> videos = new ArrayList<>();
    final List<Collection> collections = new ArrayList<>();
    final List<Tuner> tuners = new ArrayList<>();
    final List<Schedule> schedules = new ArrayList<>();
    final List<Stream> streams = new ArrayList<>();
    int lastScheduleId;
    final List<Device> devices = new ArrayList<>();
    /** Watch records: account name -> video id -> record. */
    final Map<String, Map<Integer, Watch>> watches = new ConcurrentHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Trusted-device token -> account name. */
    final Map<String, String> deviceTokens = new ConcurrentHashMap<>();

    /** Login encryption: the key pair is made at start; the two names are what the client sends back. */
    final KeyPair loginKeys;
    final String cipherKey = "cipher_text";
    final String cipherToken = "cipher_token";

    private final SecureRandom random = new SecureRandom();

    public StandInState(Reader data) throws IOException {
        JsonObject root = JsonParser.parseReader(data).getAsJsonObject();
        server = root.getAsJsonObject("server");
        network = root.has("network") ? root.getAsJsonObject("network") : new JsonObject();
        for (JsonElement e : root.getAsJsonArray("accounts")) {
            Account a = new Account(e.getAsJsonObject());
            accounts.put(a.name, a);
        }
        for (JsonElement e : root.getAsJsonArray("libraries")) {
            libraries.add(new Library(e.getAsJsonObject()));
        }
        JsonArray videoArray = root.getAsJsonArray("videos");
        if (videoArray != null) {
            for (JsonElement e : videoArray) {
                videos.add(e.getAsJsonObject());
            }
        }
        if (root.has("collections")) {
            for (JsonElement e : root.getAsJsonArray("collections")) {
                collections.add(new Collection(e.getAsJsonObject()));
            }
        }
        if (root.has("tuners")) {
            for (JsonElement e : root.getAsJsonArray("tuners")) {
                tuners.add(new Tuner(e.getAsJsonObject()));
            }
        }
        if (root.has("devices")) {
            for (JsonElement e : root.getAsJsonArray("devices")) {
                Device device = new Device(e.getAsJsonObject());
                for (JsonObject v : videos) {
                    JsonObject file = e.getAsJsonObject().has("file") ? VideoJson.file(v, e.getAsJsonObject().get("file").getAsString()) : null;
                    if (file != null) {
                        device.video = v;
                        device.file = file;
                    }
                }
                devices.add(device);
            }
        }
        if (root.has("watches")) {
            for (JsonElement e : root.getAsJsonArray("watches")) {
                JsonObject w = e.getAsJsonObject();
                watchesOf(w.get("account").getAsString()).put(w.get("video").getAsInt(),
                        new Watch(w.get("position").getAsInt(), w.get("last_watched").getAsLong()));
            }
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            loginKeys = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** The server version string the info calls report; a test may lower it (e.g. "150"). */
    public synchronized void setVersion(String version) {
        server.addProperty("version", version);
    }

    synchronized String setting(String key) {
        return server.get(key).getAsString();
    }

    synchronized boolean settingFlag(String key) {
        return flag(server, key, false);
    }

    /** Whether the installed codec pack (the server's "codec_pack": codecs it decodes) has the codec. */
    synchronized boolean hasCodec(String codec) {
        return server.has("codec_pack") && server.getAsJsonArray("codec_pack").contains(new com.google.gson.JsonPrimitive(codec));
    }

    /** The video with this id, or null. */
    synchronized JsonObject video(int id) {
        for (JsonObject v : videos) {
            if (v.get("id").getAsInt() == id) return v;
        }
        return null;
    }

    Map<Integer, Watch> watchesOf(String account) {
        return watches.computeIfAbsent(account, a -> new ConcurrentHashMap<>());
    }

    Session newSession(Account account) {
        Session s = new Session(randomId(), account);
        sessions.put(s.sid, s);
        return s;
    }

    String newDeviceToken(Account account) {
        String token = randomId();
        deviceTokens.put(token, account.name);
        return token;
    }

    /** Letters and digits only, so it is safe in a cookie and a query string. */
    String randomId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    static boolean flag(JsonObject o, String key, boolean fallback) {
        return o.has(key) ? o.get(key).getAsBoolean() : fallback;
    }
}
