package com.zalvono.dsvideo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the vendor's relay service, which can't be had: answers {@code get_server_info} for
 * a server id (POST, JSON {@code serverID} and service {@code id}) from the data file's
 * {@code network.server_ids}, with the server's interface and external addresses and the relay's
 * tunnel address, each on the stand-in's own port, and the id its pings answer with; an unknown
 * id gets errno 4 (not found).
 */
class RelayHandler implements HttpHandler {
    static final String PATH = "/relay";
    private static final int ERRNO_NOT_FOUND = 4;

    private final StandInState state;
    private final StandInServer server;

    RelayHandler(StandInState state, StandInServer server) {
        this.state = state;
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject query = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        String serverId = query.get("serverID").getAsString();
        JsonObject reply = new JsonObject();
        reply.addProperty("version", 1);
        reply.add("command", query.get("command"));
        JsonObject entry = null;
        synchronized (state) {
            for (JsonElement e : state.network.getAsJsonArray("server_ids")) {
                if (e.getAsJsonObject().get("id").getAsString().equalsIgnoreCase(serverId)) {
                    entry = e.getAsJsonObject().deepCopy();
                }
            }
        }
        if (entry == null) {
            reply.addProperty("errno", ERRNO_NOT_FOUND);
            reply.addProperty("errinfo", "server id not found");
        } else {
            reply.addProperty("errno", 0);
            JsonObject serverVo = new JsonObject();
            serverVo.addProperty("serverID", state.setting("ezid"));
            JsonObject external = new JsonObject();
            external.add("ip", entry.get("external"));
            serverVo.add("external", external);
            JsonArray interfaces = new JsonArray();
            for (JsonElement ip : entry.getAsJsonArray("interfaces")) {
                JsonObject lan = new JsonObject();
                lan.add("ip", ip);
                interfaces.add(lan);
            }
            serverVo.add("interfaces", interfaces);
            reply.add("server", serverVo);
            JsonObject service = new JsonObject();
            service.add("id", query.get("id"));
            service.addProperty("port", server.port());
            service.addProperty("ext_port", server.port());
            service.addProperty("pingpong", "/webman/pingpong.cgi");
            if (entry.has("relay")) {
                service.add("relay_ip", entry.get("relay"));
                service.addProperty("relay_port", server.port());
            }
            reply.add("service", service);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
