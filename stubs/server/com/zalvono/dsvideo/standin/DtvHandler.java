/*
 * Answers the live-TV API calls from in-memory tuners, channels, schedules and streams, under a
 * lock on the shared state. Each request rebuilds the guide from each channel's daily program
 * templates in the server's timezone setting. Before a schedule is saved, its repeat starts and
 * those of the tuner's other schedules are expanded over a window around now, and any overlap is
 * refused. Opening a stream only adds a record to the state, and no tuner hardware is involved.
 */
package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the media server: live TV (SYNO.DTV.Tuner, Channel, Controller, Program, Schedule,
 * Streaming) on a server with DTV on (else 105). Any user may list the tuners and watch a tuner that
 * already streams; choosing channels, the guide and recording schedules need a manager or the DTV
 * right (else 105). With additional=channel_status each tuner tells what it streams and records
 * ("-1": nothing). Times are the server's (its timezone setting); a program or schedule is known
 * by its start in epoch seconds ("start_time"). The guide covers today and the next days, built
 * from each channel's daily programs; schedules may not overlap on a tuner (405). The tuner itself
 * is a device: a stream's playlist names no segments.
 */
class DtvHandler implements StandInServer.Handler {

    /** DTV error codes of the web API. */
    static final int ERR_NOTHING = 400, ERR_PROGRAM_NOT_FOUND = 404, ERR_COLLISION = 405, ERR_DEVICE_NOT_FOUND = 407;
    /** A schedule's status in the list. */
    private static final int TASK_WAITING = 1, RECORDING = 3, TASK_FINISHED = 6, WEEKLY = 12, DAILY = 13;
    /** A program's status in the guide. */
    private static final int NORMAL = 0, PASS = 1, STREAMING = 2, RECORD = 3, SCHEDULE = 4, REPEAT = 22;
    private static final int GUIDE_DAYS = 7;
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter LIST_START = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

    private final StandInState state;

    DtvHandler(StandInState state) {
        this.state = state;
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        StandInState.Account user = call.requireSession().account;
        if (!state.settingFlag("dtv_enabled")) {
            throw new StandInServer.ApiError(StandInServer.ERR_NO_PERMISSION);
        }
        String what = call.api.substring("SYNO.DTV.".length()) + " " + call.method;
        synchronized (state) {
            switch (what) {
                case "Tuner list": return tunerList(call);
                case "Streaming open": return open(call);
                case "Streaming stream": return stream(call);
                default: break;
            }
            if (!user.manager && !user.dtv) {
                throw new StandInServer.ApiError(StandInServer.ERR_NO_PERMISSION);
            }
            switch (what) {
                case "Channel list": return channelList(call);
                case "Controller getchannel": return channelStatus(tuner(call));
                case "Controller setchannel": {
                    StandInState.Tuner tuner = tuner(call);
                    tuner.streamingId = channel(tuner, call.param("id")).id;
                    return null;
                }
                case "Program list": return programList(call);
                case "Schedule list": return scheduleList(call);
                case "Schedule create": return create(call, false);
                case "Schedule create_repeat": return create(call, true);
                case "Schedule getinfo_repeat": return repeatInfo(call);
                case "Schedule edit_repeat": return editRepeat(call);
                case "Schedule delete": return delete(call, false, false);
                case "Schedule delete_repeat": return delete(call, false, true);
                case "Schedule delete_userdefine": return delete(call, true, Boolean.parseBoolean(call.param("is_repeat")));
                case "Schedule create_userdefine": return saveUserDefine(call, false);
                case "Schedule edit_userdefine": return saveUserDefine(call, true);
                case "Schedule getinfo_userdefine": return userDefineInfo(call);
                default: throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
            }
        }
    }

    // ------------------------------------------------------------------ tuners and channels

    private JsonElement tunerList(StandInServer.Call call) throws StandInServer.ApiError {
        int offset = number(call.params.getOrDefault("offset", "0"));
        int limit = number(call.params.getOrDefault("limit", "-1"));
        boolean status = call.params.getOrDefault("additional", "").contains("channel_status");
        JsonArray list = new JsonArray();
        for (int i = Math.max(offset, 0); i < state.tuners.size() && (limit < 0 || list.size() < limit); i++) {
            StandInState.Tuner tuner = state.tuners.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(tuner.id));
            o.addProperty("title", tuner.title);
            if (status) {
                JsonObject additional = new JsonObject();
                additional.add("channel_status", channelStatus(tuner));
                o.add("additional", additional);
            }
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("offset", offset);
        data.addProperty("total", state.tuners.size());
        data.add("tuners", list);
        return data;
    }

    private JsonObject channelStatus(StandInState.Tuner tuner) {
        JsonObject o = new JsonObject();
        o.addProperty("streaming_id", tuner.streamingId);
        o.addProperty("recording_id", recordingId(tuner));
        return o;
    }

    /** The channel a schedule records now, else the tuner's own status. */
    private String recordingId(StandInState.Tuner tuner) {
        long now = now();
        for (StandInState.Schedule s : state.schedules) {
            if (s.tunerId == tuner.id && !starts(s, now, now + 1).isEmpty()) {
                return s.channelId;
            }
        }
        return tuner.recordingId;
    }

    /** Channels with the program on air now; none (total 0) when the tuner was never scanned. */
    private JsonElement channelList(StandInServer.Call call) throws StandInServer.ApiError {
        StandInState.Tuner tuner = tuner(call);
        int offset = number(call.params.getOrDefault("offset", "0"));
        int limit = number(call.params.getOrDefault("limit", "-1"));
        long now = now();
        JsonArray list = new JsonArray();
        for (int i = Math.max(offset, 0); i < tuner.channels.size() && (limit < 0 || list.size() < limit); i++) {
            StandInState.Channel channel = tuner.channels.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", channel.id);
            o.addProperty("channel", channel.number);
            o.addProperty("title", channel.title);
            for (JsonObject program : guide(tuner, channel, LocalDate.now(zone()))) {
                long start = program.get("start_time").getAsLong();
                if (start <= now && now < start + program.get("duration").getAsInt()) {
                    o.add("program", program);
                }
            }
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("offset", offset);
        data.addProperty("total", tuner.channels.size());
        data.addProperty("dongle_ready", true);
        data.add("channels", list);
        return data;
    }

    // ------------------------------------------------------------------ the guide

    /** One channel's programs of a day (null: today), which must lie within the guide (else 404). */
    private JsonElement programList(StandInServer.Call call) throws StandInServer.ApiError {
        StandInState.Tuner tuner = tuner(call);
        StandInState.Channel channel = channel(tuner, call.param("id"));
        LocalDate today = LocalDate.now(zone());
        LocalDate day = call.param("day") == null ? today : parse(call.param("day"), DAY, LocalDate::from);
        if (day.isBefore(today) || !day.isBefore(today.plusDays(GUIDE_DAYS))) {
            throw new StandInServer.ApiError(ERR_PROGRAM_NOT_FOUND);
        }
        JsonArray programs = new JsonArray();
        guide(tuner, channel, day).forEach(programs::add);
        JsonObject data = new JsonObject();
        data.addProperty("start", 0);
        data.addProperty("total", programs.size());
        data.addProperty("weekday", day.getDayOfWeek().getValue() % 7);
        data.addProperty("id", channel.id);
        data.addProperty("day", day.format(DAY));
        data.addProperty("timezone", zone().getId());
        data.add("programs", programs);
        data.addProperty("remain_days", GUIDE_DAYS - (int) (day.toEpochDay() - today.toEpochDay()));
        return data;
    }

    /** The channel's programs of a day, each with its status: passed, streaming, scheduled or free. */
    private List<JsonObject> guide(StandInState.Tuner tuner, StandInState.Channel channel, LocalDate day) {
        List<JsonObject> list = new ArrayList<>();
        long now = now();
        for (JsonObject template : channel.programs) {
            LocalTime time = LocalTime.parse(template.get("time").getAsString());
            long start = epoch(day, time);
            int duration = template.get("minutes").getAsInt() * 60;
            int status = start + duration <= now ? PASS
                    : start <= now && channel.id.equals(tuner.streamingId) ? STREAMING : NORMAL;
            for (StandInState.Schedule s : state.schedules) {
                if (status != PASS && s.tunerId == tuner.id && s.channelId.equals(channel.id)
                        && starts(s, start, start + 1).contains(start)) {
                    status = s.repeat ? REPEAT : start <= now ? RECORD : SCHEDULE;
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("title", template.get("title").getAsString());
            o.addProperty("description", template.get("description").getAsString());
            o.addProperty("schedule", time.format(CLOCK) + " ~ " + time.plusSeconds(duration).format(CLOCK));
            o.addProperty("duration", duration);
            o.addProperty("start_time", String.valueOf(start));
            o.addProperty("status", status);
            list.add(o);
        }
        return list;
    }

    // ------------------------------------------------------------------ schedules

    private JsonElement scheduleList(StandInServer.Call call) throws StandInServer.ApiError {
        StandInState.Tuner tuner = tuner(call);
        long now = now();
        List<StandInState.Schedule> mine = new ArrayList<>();
        for (StandInState.Schedule s : state.schedules) {
            if (s.tunerId == tuner.id) {
                mine.add(s);
            }
        }
        mine.sort(Comparator.comparingLong(s -> next(s, now)));
        JsonArray list = new JsonArray();
        for (StandInState.Schedule s : mine) {
            long next = next(s, now);
            JsonObject o = new JsonObject();
            o.addProperty("title", s.title);
            o.addProperty("channel_name", channel(tuner, s.channelId).title);
            o.addProperty("duration", s.duration);
            o.addProperty("is_userdefine", s.userDefine);
            o.addProperty("id", s.channelId);
            o.addProperty("start", Instant.ofEpochSecond(next).atZone(zone()).format(LIST_START));
            o.addProperty("status", s.repeat ? (s.weekly ? WEEKLY : DAILY)
                    : now < s.start ? TASK_WAITING : now < s.start + s.duration ? RECORDING : TASK_FINISHED);
            o.addProperty("description", s.description);
            o.addProperty("weekday", Instant.ofEpochSecond(next).atZone(zone()).getDayOfWeek().getValue() % 7);
            o.addProperty("primeid", String.valueOf(s.id));
            o.addProperty("start_time", String.valueOf(s.start));
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", list.size());
        data.addProperty("start", 0);
        data.add("schedules", list);
        return data;
    }

    /** Records a program of the guide that hasn't ended, once or (repeat) on the given weekdays. */
    private JsonElement create(StandInServer.Call call, boolean repeat) throws StandInServer.ApiError {
        StandInState.Tuner tuner = tuner(call);
        StandInState.Channel channel = channel(tuner, call.param("id"));
        long start = start(call.param("start_time"));
        JsonObject program = null;
        for (JsonObject p : guide(tuner, channel, Instant.ofEpochSecond(start).atZone(zone()).toLocalDate())) {
            if (p.get("start_time").getAsLong() == start && p.get("status").getAsInt() != PASS) {
                program = p;
            }
        }
        if (program == null) {
            throw new StandInServer.ApiError(ERR_PROGRAM_NOT_FOUND);
        }
        StandInState.Schedule s = new StandInState.Schedule(++state.lastScheduleId, tuner.id);
        s.channelId = channel.id;
        s.title = program.get("title").getAsString();
        s.description = program.get("description").getAsString();
        s.start = start;
        s.duration = program.get("duration").getAsInt();
        if (repeat) {
            setRepeat(s, call);
        }
        save(s, null);
        return null;
    }

    private JsonElement editRepeat(StandInServer.Call call) throws StandInServer.ApiError {
        StandInState.Schedule old = find(call, call.param("id"), start(call.param("start_time")), false, true);
        StandInState.Schedule s = new StandInState.Schedule(old.id, old.tunerId);
        s.channelId = old.channelId;
        s.title = old.title;
        s.description = old.description;
        s.start = old.start;
        s.duration = old.duration;
        setRepeat(s, call);
        save(s, old);
        return null;
    }

    private JsonElement repeatInfo(StandInServer.Call call) throws StandInServer.ApiError {
        StandInState.Schedule s = find(call, call.param("id"), start(call.param("start_time")), false, true);
        JsonObject o = new JsonObject();
        o.addProperty("channel_name", channel(tuner(call), s.channelId).title);
        o.addProperty("description", s.description);
        o.addProperty("duration", s.duration);
        o.addProperty("end_date", s.endDate);
        o.addProperty("id", s.channelId);
        o.addProperty("isweekly", s.weekly);
        o.addProperty("start_date", Instant.ofEpochSecond(s.start).atZone(zone()).toLocalDate().toString());
        o.addProperty("start_time", String.valueOf(s.start));
        o.addProperty("title", s.title);
        o.addProperty("weekdaystatus", s.weekdays);
        return o;
    }

    /** A new or changed user-defined schedule: a title, a channel, a start date and time and a duration. */
    private JsonElement saveUserDefine(StandInServer.Call call, boolean edit) throws StandInServer.ApiError {
        StandInState.Tuner tuner = tuner(call);
        StandInState.Schedule old = !edit ? null : find(call, null,
                epoch(date(call.param("orig_start_date")), clock(call.param("orig_start_time"))), true, null);
        StandInState.Schedule s = new StandInState.Schedule(old == null ? ++state.lastScheduleId : old.id, tuner.id);
        s.channelId = channel(tuner, call.param("id")).id;
        s.title = call.params.getOrDefault("title", "").trim();
        s.description = call.params.getOrDefault("description", "");
        s.start = epoch(date(call.param("start_date")), clock(call.param("start_time")));
        s.duration = clock(call.param("duration")).toSecondOfDay();
        s.userDefine = true;
        if (s.title.isEmpty() || s.duration == 0) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
        if (Boolean.parseBoolean(call.param("is_repeat"))) {
            setRepeat(s, call);
        }
        save(s, old);
        return null;
    }

    private JsonElement userDefineInfo(StandInServer.Call call) throws StandInServer.ApiError {
        StandInState.Schedule s = find(call, null, start(call.param("start_time")), true, null);
        ZonedDateTime start = Instant.ofEpochSecond(s.start).atZone(zone());
        JsonObject o = new JsonObject();
        o.addProperty("title", s.title);
        o.addProperty("description", s.description);
        o.addProperty("start_date", start.toLocalDate().toString());
        o.addProperty("start_time", start.format(CLOCK));
        o.addProperty("duration", LocalTime.ofSecondOfDay(s.duration).format(CLOCK));
        o.addProperty("is_repeat", s.repeat);
        o.addProperty("weekdaystatus", s.weekdays);
        o.addProperty("end_date", s.endDate);
        return o;
    }

    /** Deletes the schedule of this kind that the call names by its channel ("channel_id") and start ("id"). */
    private JsonElement delete(StandInServer.Call call, boolean userDefine, boolean repeat)
            throws StandInServer.ApiError {
        state.schedules.remove(find(call, call.param("channel_id"), start(call.param("id")), userDefine, repeat));
        return null;
    }

    /** Repeat settings: weekdays (seven flags, Sunday first), weekly or daily, an end date not before the start. */
    private void setRepeat(StandInState.Schedule s, StandInServer.Call call) throws StandInServer.ApiError {
        s.repeat = true;
        s.weekly = Boolean.parseBoolean(call.param("isweekly"));
        s.weekdays = call.params.getOrDefault("weekdaystatus", "").replace(" ", "");
        s.endDate = call.params.getOrDefault("end_date", "1");
        if (s.weekdays.split(",").length != 7
                || !s.endDate.equals("1")
                && date(s.endDate).isBefore(Instant.ofEpochSecond(s.start).atZone(zone()).toLocalDate())) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
    }

    /** Adds the schedule, or puts it in the old one's place, unless it overlaps another on its tuner (405). */
    private void save(StandInState.Schedule s, StandInState.Schedule old) throws StandInServer.ApiError {
        long from = now() - 86400;
        long to = Math.max(now(), s.start) + GUIDE_DAYS * 86400L;
        for (StandInState.Schedule other : state.schedules) {
            if (other != old && other.tunerId == s.tunerId) {
                for (long a : starts(s, from, to)) {
                    for (long b : starts(other, from, to)) {
                        if (a < b + other.duration && b < a + s.duration) {
                            throw new StandInServer.ApiError(ERR_COLLISION);
                        }
                    }
                }
            }
        }
        if (old == null) {
            state.schedules.add(s);
        } else {
            state.schedules.set(state.schedules.indexOf(old), s);
        }
    }

    /**
     * The schedule of the call's tuner with this start, of this kind (null: either), on this
     * channel (null: any); else 101.
     */
    private StandInState.Schedule find(StandInServer.Call call, String channelId, long start, boolean userDefine,
                                       Boolean repeat) throws StandInServer.ApiError {
        StandInState.Tuner tuner = tuner(call);
        for (StandInState.Schedule s : state.schedules) {
            if (s.tunerId == tuner.id && s.start == start && s.userDefine == userDefine
                    && (channelId == null || s.channelId.equals(channelId)) && (repeat == null || s.repeat == repeat)) {
                return s;
            }
        }
        throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
    }

    /** Starts (epoch seconds) of the schedule's recordings that end after from and start before to. */
    private List<Long> starts(StandInState.Schedule s, long from, long to) {
        List<Long> list = new ArrayList<>();
        if (!s.repeat) {
            if (s.start + s.duration > from && s.start < to) {
                list.add(s.start);
            }
            return list;
        }
        String[] flags = s.weekdays.split(",");
        LocalDate last = s.endDate.equals("1") ? LocalDate.MAX : LocalDate.parse(s.endDate);
        for (ZonedDateTime t = Instant.ofEpochSecond(s.start).atZone(zone());
                t.toEpochSecond() < to && !t.toLocalDate().isAfter(last); t = t.plusDays(1)) {
            int weekday = t.getDayOfWeek().getValue() % 7;   // Sunday first
            if (t.toEpochSecond() + s.duration > from && (!s.weekly || flags[weekday].equals("1"))) {
                list.add(t.toEpochSecond());
            }
        }
        return list;
    }

    /** The schedule's next recording that hasn't ended, else its first. */
    private long next(StandInState.Schedule s, long now) {
        List<Long> coming = starts(s, now, Math.max(now, s.start) + GUIDE_DAYS * 86400L);
        return coming.isEmpty() ? s.start : coming.get(0);
    }

    // ------------------------------------------------------------------ live streams

    /** Opens a stream of what the tuner streams (400 when it streams nothing); HLS needs transcoding. */
    private JsonElement open(StandInServer.Call call) throws StandInServer.ApiError {
        StandInState.Tuner tuner = tuner(call);
        String format = call.params.getOrDefault("accept_format", "raw");
        if (tuner.streamingId.equals("-1")) {
            throw new StandInServer.ApiError(ERR_NOTHING);
        }
        if (!format.equals("raw") && !(format.equals("hls") && state.settingFlag("transcode"))) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
        StandInState.Stream stream = new StandInState.Stream(state.randomId(), tuner.id, format);
        state.streams.add(stream);
        JsonObject data = new JsonObject();
        data.addProperty("format", format);
        data.addProperty("stream_id", stream.id);
        return data;
    }

    /** An open stream's content: an HLS playlist, or the raw transport stream (empty: no picture here). */
    private JsonElement stream(StandInServer.Call call) throws StandInServer.ApiError {
        StandInState.Tuner tuner = tuner(call);
        for (StandInState.Stream stream : state.streams) {
            if (stream.tunerId == tuner.id && stream.id.equals(call.param("stream_id"))
                    && stream.format.equals(call.param("format"))) {
                boolean hls = stream.format.equals("hls");
                call.rawType = hls ? "application/vnd.apple.mpegurl" : "video/mp2t";
                call.rawBody = (hls ? "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n" : "")
                        .getBytes(StandardCharsets.UTF_8);
                return null;
            }
        }
        throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
    }

    // ------------------------------------------------------------------ parameters

    private StandInState.Tuner tuner(StandInServer.Call call) throws StandInServer.ApiError {
        for (StandInState.Tuner tuner : state.tuners) {
            if (String.valueOf(tuner.id).equals(call.param("tuner"))) {
                return tuner;
            }
        }
        throw new StandInServer.ApiError(ERR_DEVICE_NOT_FOUND);
    }

    private static StandInState.Channel channel(StandInState.Tuner tuner, String id) throws StandInServer.ApiError {
        for (StandInState.Channel channel : tuner.channels) {
            if (channel.id.equals(id)) {
                return channel;
            }
        }
        throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
    }

    private ZoneId zone() {
        return ZoneId.of(state.setting("timezone"));
    }

    private long epoch(LocalDate day, LocalTime time) {
        return day.atTime(time).atZone(zone()).toEpochSecond();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static int number(String s) throws StandInServer.ApiError {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
    }

    private static long start(String s) throws StandInServer.ApiError {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
    }

    private static LocalDate date(String s) throws StandInServer.ApiError {
        return parse(s, DateTimeFormatter.ISO_LOCAL_DATE, LocalDate::from);
    }

    private static LocalTime clock(String s) throws StandInServer.ApiError {
        return parse(s, CLOCK, LocalTime::from);
    }

    private static <T> T parse(String s, DateTimeFormatter format, java.time.temporal.TemporalQuery<T> query)
            throws StandInServer.ApiError {
        try {
            return format.parse(s, query);
        } catch (DateTimeParseException | NullPointerException e) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
    }
}
