package com.zalvono.dsvideo.standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the home media server: a small working replacement of its web API, run in-process
 * on 127.0.0.1 (HTTP, or HTTPS with the self-signed certificate in stubs/server/standin.p12).
 * Requests are {@code /webapi/<path>} with {@code api}, {@code method}, {@code version} and the call's
 * parameters (POST form or query string); the session comes from {@code _sid} or the cookie
 * {@code id}. Replies are {@code {"success":true,"data":...}} or {@code {"success":false,"error":{"code":N}}}.
 * State is kept in memory ({@link StandInState}), seeded from stubs/server/standin-data.json (the
 * folder can be moved with the system property {@code standin.dir}).
 */
public class StandInServer {

    /**
     * Error codes of the web API envelope. A call without a live session (none, or logged out) gets
     * 105, the code the phone app takes for an ended session (session-timeout message, then login).
     */
    static final int ERR_UNKNOWN = 100, ERR_BAD_PARAM = 101, ERR_NO_API = 102, ERR_NO_METHOD = 103,
            ERR_VERSION = 104, ERR_NO_PERMISSION = 105, ERR_NO_SESSION = 105;

    /** Every API the app asks for: name, path under /webapi/, newest version (oldest is always 1). */
    private static final String[] API_TABLE = {
            "SYNO.API.Info query.cgi 1", "SYNO.API.Auth auth.cgi 6", "SYNO.API.Encryption encryption.cgi 1",
            "SYNO.Core.Desktop.Timeout entry.cgi 1", "SYNO.Entry.Request entry.cgi 1",
            "SYNO.VideoStation.Info entry.cgi 1", "SYNO.VideoStation.Library entry.cgi 2",
            "SYNO.VideoStation.Movie entry.cgi 3", "SYNO.VideoStation.TVShow entry.cgi 2",
            "SYNO.VideoStation.TVShowEpisode entry.cgi 2", "SYNO.VideoStation.HomeVideo entry.cgi 2",
            "SYNO.VideoStation.TVRecording entry.cgi 2", "SYNO.VideoStation.Video entry.cgi 2",
            "SYNO.VideoStation.Folder entry.cgi 2", "SYNO.VideoStation.Collection entry.cgi 3",
            "SYNO.VideoStation.Metadata entry.cgi 3", "SYNO.VideoStation.Poster entry.cgi 2",
            "SYNO.VideoStation.Backdrop entry.cgi 1", "SYNO.VideoStation.Streaming entry.cgi 3",
            "SYNO.VideoStation.Subtitle entry.cgi 4", "SYNO.VideoStation.AudioTrack entry.cgi 1",
            "SYNO.VideoStation.WatchStatus entry.cgi 1", "SYNO.VideoStation.Rating entry.cgi 1",
            "SYNO.VideoStation.Sharing entry.cgi 1", "SYNO.VideoStation.OfflineConversion entry.cgi 1",
            "SYNO.VideoStation.AcrossLibrary entry.cgi 1",
            "SYNO.VideoController.Playback entry.cgi 2", "SYNO.VideoController.Volume entry.cgi 1",
            "SYNO.VideoController.Device entry.cgi 1", "SYNO.VideoController.Password entry.cgi 1",
            "SYNO.DTV.Channel entry.cgi 1", "SYNO.DTV.ChannelScan entry.cgi 1", "SYNO.DTV.Controller entry.cgi 1",
            "SYNO.DTV.Program entry.cgi 1", "SYNO.DTV.Schedule entry.cgi 1", "SYNO.DTV.Streaming entry.cgi 1",
            "SYNO.DTV.Tuner entry.cgi 1",
            "SYNO.VideoStation2.Info entry.cgi 4", "SYNO.VideoStation2.File entry.cgi 2",
            "SYNO.VideoStation2.Movie entry.cgi 1", "SYNO.VideoStation2.TVShow entry.cgi 1",
            "SYNO.VideoStation2.TVShowEpisode entry.cgi 1", "SYNO.VideoStation2.HomeVideo entry.cgi 2",
            "SYNO.VideoStation2.TVRecording entry.cgi 1", "SYNO.VideoStation2.Collection entry.cgi 1",
            "SYNO.VideoStation2.Streaming entry.cgi 1", "SYNO.VideoStation2.Subtitle entry.cgi 2",
            "SYNO.VideoStation2.ParentalControl entry.cgi 1", "SYNO.VideoStation2.Controller.Playback entry.cgi 2",
    };

    /** A failed call: the code goes into the error envelope. */
    static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        /** The error's details, when it has any (the codecs a stream needs). */
        JsonObject errors;

        ApiError(int code) {
            super("error " + code);
            this.code = code;
        }
    }

    /** One request as the handlers see it. */
    static class Call {
        final String api;
        final String method;
        final int version;
        final Map<String, String> params;
        final StandInState.Session session;
        final Map<String, String> replyHeaders = new LinkedHashMap<>();
        /** Scheme, host and port as the client called them ("http://127.0.0.1:5000"), for links to this server. */
        String origin;
        /** A reply that is not JSON (a live stream's playlist), sent as it is: its type, bytes and HTTP status. */
        String rawType;
        byte[] rawBody;
        int rawStatus = 200;
        /** Bytes a second the raw reply is sent at (a file over the home network), 0: at once. */
        int rawRate;
        /** The request's Range header (a download resumed), or null. */
        String range;

        Call(String api, String method, int version, Map<String, String> params, StandInState.Session session) {
            this.api = api;
            this.method = method;
            this.version = version;
            this.params = params;
            this.session = session;
        }

        String param(String key) {
            return params.get(key);
        }

        StandInState.Session requireSession() throws ApiError {
            if (session == null) throw new ApiError(ERR_NO_SESSION);
            return session;
        }
    }

    /** One API family; returns the reply's data, or null for a reply without data. */
    interface Handler {
        JsonElement handle(Call call) throws ApiError;
    }

    private final StandInState state;
    private final Map<String, String[]> apis = new LinkedHashMap<>();    // name -> {path, maxVersion}
    private final Map<String, Handler> handlers = new HashMap<>();
    private final HttpServer http;
    private final LanSearchHandler lanSearch;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Gson gson = new Gson();

    /** Starts a server on 127.0.0.1; port 0 takes any free port (see {@link #port()}). */
    public static StandInServer start(int port, boolean https) throws IOException {
        File dir = dir();
        try (Reader data = new InputStreamReader(new FileInputStream(new File(dir, "standin-data.json")), StandardCharsets.UTF_8)) {
            return new StandInServer(new StandInState(data), port, https ? new File(dir, "standin.p12") : null);
        }
    }

    /** The folder of the data file, the certificate and the served media. */
    static File dir() {
        return new File(System.getProperty("standin.dir", "stubs/server"));
    }

    private StandInServer(StandInState state, int port, File keystore) throws IOException {
        this.state = state;
        for (String row : API_TABLE) {
            String[] f = row.split(" ");
            apis.put(f[0], new String[]{f[1], f[2]});
        }
        AuthHandler auth = new AuthHandler(state, apis);
        for (String api : new String[]{"SYNO.API.Info", "SYNO.API.Auth", "SYNO.API.Encryption", "SYNO.Core.Desktop.Timeout"}) {
            handlers.put(api, auth);
        }
        InfoHandler info = new InfoHandler(state);
        handlers.put("SYNO.VideoStation.Info", info);
        handlers.put("SYNO.VideoStation2.Info", info);
        handlers.put("SYNO.VideoStation.Library", new LibraryHandler(state));
        handlers.put("SYNO.VideoStation.Collection", new CollectionHandler(state));
        DtvHandler dtv = new DtvHandler(state);
        for (String api : new String[]{"SYNO.DTV.Tuner", "SYNO.DTV.Channel", "SYNO.DTV.Controller", "SYNO.DTV.Program",
                "SYNO.DTV.Schedule", "SYNO.DTV.Streaming"}) {
            handlers.put(api, dtv);
        }
        VideoHandler videos = new VideoHandler(state);
        for (String type : VideoHandler.TYPES.keySet()) {
            handlers.put("SYNO.VideoStation." + type, videos);
            handlers.put("SYNO.VideoStation2." + type, videos);
        }
        handlers.put("SYNO.VideoStation.Rating", videos);
        handlers.put("SYNO.VideoStation.Video", videos);
        handlers.put("SYNO.VideoStation.Folder", new FolderHandler(state));
        handlers.put("SYNO.VideoStation.Metadata", new MetadataHandler(state));
        PosterHandler posters = new PosterHandler(state);
        handlers.put("SYNO.VideoStation.Poster", posters);
        handlers.put("SYNO.VideoStation.Backdrop", posters);
        StreamingHandler streaming = new StreamingHandler(state);
        for (String api : new String[]{"SYNO.VideoStation.Streaming", "SYNO.VideoStation2.Streaming", "SYNO.VideoStation.WatchStatus"}) {
            handlers.put(api, streaming);
        }
        handlers.put("SYNO.VideoStation.Sharing", new SharingHandler(state, this));
        handlers.put("SYNO.VideoStation.AcrossLibrary", new AcrossLibraryHandler(state));
        SubtitleHandler subtitles = new SubtitleHandler(state);
        handlers.put("SYNO.VideoStation.Subtitle", subtitles);
        handlers.put("SYNO.VideoStation2.Subtitle", subtitles);
        handlers.put("SYNO.VideoStation.AudioTrack", new AudioTrackHandler(state));
        FileHandler files = new FileHandler(state, streaming);
        PlaybackSettingHandler playbackSettings = new PlaybackSettingHandler(state);
        handlers.put("SYNO.VideoStation2.File", call -> (call.method.equals("download") ? files : playbackSettings).handle(call));
        DeviceHandler devices = new DeviceHandler(state, playbackSettings);
        for (String api : new String[]{"SYNO.VideoController.Device", "SYNO.VideoController.Password", "SYNO.VideoController.Volume",
                "SYNO.VideoController.Playback", "SYNO.VideoStation2.Controller.Playback"}) {
            handlers.put(api, devices);
        }
        handlers.put("SYNO.VideoStation.OfflineConversion", new OfflineConversionHandler(state));

        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        if (keystore == null) {
            http = HttpServer.create(address, 0);
        } else {
            HttpsServer server = HttpsServer.create(address, 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
            http = server;
        }
        http.createContext("/webapi/", this::serveApi);
        http.createContext("/webman/pingpong.cgi", this::servePing);
        http.createContext(RelayHandler.PATH, new RelayHandler(state, this));
        http.setExecutor(executor);
        http.start();
        lanSearch = new LanSearchHandler(state, port());
        executor.execute(lanSearch);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** This server's address, e.g. http://127.0.0.1:5000. */
    String baseUrl() {
        return (http instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + port();
    }

    public StandInState state() {
        return state;
    }

    /** Lets a test make the info calls report an older server, e.g. "150". */
    public void setVersion(String version) {
        state.setVersion(version);
    }

    /** Lets a test make the server offer an API only up to an older version (e.g. SYNO.VideoStation.Movie 1). */
    public void setMaxVersion(String api, int version) {
        apis.get(api)[1] = String.valueOf(version);
    }

    public void stop() {
        http.stop(0);
        lanSearch.close();
        executor.shutdownNow();
    }

    private static SSLContext sslContext(File keystore) throws IOException {
        char[] password = "standin".toCharArray();
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            // the first provider's TLS: in Robolectric that is Conscrypt, and the JDK's own TLS cannot
            // start there (its EC groups ask the first provider for curves Conscrypt does not have)
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void serveApi(HttpExchange exchange) throws IOException {
        JsonObject reply;
        Map<String, String> headers = new LinkedHashMap<>();
        try {
            Call call = readCall(exchange);
            JsonElement data = handlers.get(call.api).handle(call);
            if (call.rawBody != null) {
                call.replyHeaders.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
                exchange.getResponseHeaders().set("Content-Type", call.rawType);
                exchange.sendResponseHeaders(call.rawStatus, call.rawBody.length == 0 ? -1 : call.rawBody.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    int step = call.rawRate > 0 ? 1024 : Math.max(1, call.rawBody.length);
                    for (int at = 0; at < call.rawBody.length; at += step) {
                        out.write(call.rawBody, at, Math.min(step, call.rawBody.length - at));
                        out.flush();
                        if (call.rawRate > 0) Thread.sleep(step * 1000L / call.rawRate);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return;
            }
            headers.putAll(call.replyHeaders);
            reply = new JsonObject();
            reply.addProperty("success", true);
            if (data != null) reply.add("data", data);
        } catch (ApiError e) {
            reply = errorReply(e.code);
            if (e.errors != null) reply.getAsJsonObject("error").add("errors", e.errors);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = errorReply(ERR_UNKNOWN);
        }
        headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        send(exchange, 200, reply);
    }

    /** Relay reachability test: tells the client this is the server it knows by its ezid. */
    private void servePing(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("boot_done", true);
        reply.addProperty("ezid", state.setting("ezid"));
        send(exchange, 200, reply);
    }

    /** Checks api, path, method and version, and finds the session. */
    private Call readCall(HttpExchange exchange) throws IOException, ApiError {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(exchange.getRequestMethod()) && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
            parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        }
        String api = params.get("api");
        String method = params.get("method");
        String version = params.get("version");
        if (api == null || method == null || version == null) throw new ApiError(ERR_BAD_PARAM);
        String[] entry = apis.get(api);
        String path = exchange.getRequestURI().getPath().substring("/webapi/".length());
        if (entry == null || !entry[0].equals(path)) throw new ApiError(ERR_NO_API);
        int v;
        try {
            v = Integer.parseInt(version);
        } catch (NumberFormatException e) {
            throw new ApiError(ERR_BAD_PARAM);
        }
        if (v < 1 || v > Integer.parseInt(entry[1])) throw new ApiError(ERR_VERSION);
        if (!handlers.containsKey(api)) throw new ApiError(ERR_NO_METHOD);
        Call call = new Call(api, method, v, params, state.sessions.get(sessionId(exchange, params)));
        call.origin = (http instanceof HttpsServer ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host");
        call.range = exchange.getRequestHeaders().getFirst("Range");
        return call;
    }

    /** {@code _sid} (some calls send it JSON-quoted) or else the cookie {@code id}. */
    private static String sessionId(HttpExchange exchange, Map<String, String> params) {
        String sid = params.get("_sid");
        if (sid != null && !sid.isEmpty()) {
            return sid.length() >= 2 && sid.startsWith("\"") && sid.endsWith("\"") ? sid.substring(1, sid.length() - 1) : sid;
        }
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("id")) return kv[1];
            }
        }
        return "";
    }

    /** Adds a form-encoded string's pairs; the first of repeated keys wins. */
    static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            into.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static JsonObject errorReply(int code) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.add("error", error);
        return reply;
    }

    private void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server alone: {@code StandInServer [port] [https]}; port 0 or none takes a free one. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        boolean https = args.length > 1 && args[1].equalsIgnoreCase("https");
        StandInServer server = start(port, https);
        System.out.println("stand-in server on " + (https ? "https" : "http") + "://127.0.0.1:" + server.port());
    }
}
