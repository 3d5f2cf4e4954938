package com.zalvono.sylib.syhttp3.relay;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalvono.sylib.syhttp.relay.vos.DSMInfoVo;
import com.zalvono.sylib.syhttp.relay.vos.Errno;
import com.zalvono.sylib.syhttp.relay.vos.ExternalVo;
import com.zalvono.sylib.syhttp.relay.vos.PingPongVo;
import com.zalvono.sylib.syhttp.relay.vos.ServerVo;
import com.zalvono.sylib.syhttp.relay.vos.ServiceVo;
import com.zalvono.sylib.syhttp3.SyHttpClient;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Resolves a server id into the address the server can be reached at now. For each service that
 * the app registered for the protocol ({@link RelayUtil#addRelayInfo}) the relay service is asked
 * for the server's info; the addresses it reports are tried in order, the server's own interfaces
 * (the client is on its network), its external address, last the relay's tunnel, and the first one
 * whose ping path answers as that server makes the record. The relay service's URL is the setting
 * {@link #RELAY_SERVER_PROPERTY}. Plain addresses never get here (see
 * {@link RelayUtil#isQuickConnectId(String)}).
 */
public class RelayManager {
    private static final String TAG = RelayManager.class.getSimpleName();
    /** System property with the URL of the relay service; without it no id is resolved. */
    public static final String RELAY_SERVER_PROPERTY = "sylib.relay.server";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final RelayManager sInstance = new RelayManager();

    private final Gson mGson = new Gson();

    public static RelayManager getInstance() {
        return sInstance;
    }

    private RelayManager() {
    }

    /**
     * @throws RelayException with {@link Errno#RELAY_ERR_NO_SERVER_INFO} when no app registered
     *         relay services for the protocol or no relay service is set, with the relay service's
     *         errno (e.g. {@link Errno#RELAY_ERR_NOT_FOUND}) when it has no such server, and with
     *         {@link Errno#RELAY_ERR_TL_FAIL} when none of the server's addresses answers
     */
    public RelayRecord fetchRealURL(RelayRecordKey key) throws IOException {
        RelayUtil.RelayInfo info = RelayUtil.getRelayInfo(key.isHttps());
        if (info == null) {
            throw new RelayException(Errno.RELAY_ERR_NO_SERVER_INFO,
                    "no relay services registered for " + (key.isHttps() ? "https" : "http"));
        }
        String relayServer = System.getProperty(RELAY_SERVER_PROPERTY);
        if (TextUtils.isEmpty(relayServer)) {
            throw new RelayException(Errno.RELAY_ERR_NO_SERVER_INFO, "no relay service set");
        }
        SyHttpClient client = new SyHttpClient();
        client.setConnectTimeout(5, TimeUnit.SECONDS);
        client.setReadTimeout(5, TimeUnit.SECONDS);
        IOException failure = null;
        for (int i = 0; i < info.getServiceIds().length; i++) {
            try {
                return resolve(client, relayServer, key, info, i);
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    private RelayRecord resolve(SyHttpClient client, String relayServer, RelayRecordKey key,
                                RelayUtil.RelayInfo info, int service) throws IOException {
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("version", 1);
        query.put("command", "get_server_info");
        query.put("serverID", key.getServerId());
        query.put("id", info.getServiceIds()[service]);
        Request request = new Request.Builder().url(relayServer)
                .post(RequestBody.create(JSON, mGson.toJson(query))).build();
        DSMInfoVo dsmInfo;
        try (Response response = client.newCall(request).execute()) {
            dsmInfo = mGson.fromJson(response.body().charStream(), DSMInfoVo.class);
        } catch (JsonParseException e) {
            throw new RelayException(Errno.RELAY_ERR_UNKNOWN, "unreadable relay answer: " + e.getMessage());
        }
        if (dsmInfo.getErrno() != Errno.RELAY_SUCCESS) {
            throw new RelayException(dsmInfo.getErrno(), key.getServerId() + ": " + dsmInfo.getErrinfo());
        }
        ServerVo server = dsmInfo.getServer();
        ServiceVo serviceVo = dsmInfo.getService();
        RelayRecord record = null;
        if (server.getInterfaces() != null) {
            for (ServerVo.InterfaceVo lan : server.getInterfaces()) {
                record = ping(client, key, info, service, server.getServerID(), lan.getIP(),
                        serviceVo.getPort(), RelayRecord.CONNECTIVITY_LAN);
                if (record != null) {
                    return record;
                }
            }
        }
        ExternalVo external = server.getExternal();
        if (external != null) {
            int port = serviceVo.getExtPort() != 0 ? serviceVo.getExtPort() : serviceVo.getPort();
            record = ping(client, key, info, service, server.getServerID(), external.getIP(), port,
                    RelayRecord.CONNECTIVITY_WAN);
        }
        if (record == null) {
            record = ping(client, key, info, service, server.getServerID(), serviceVo.getRelayIP(),
                    serviceVo.getRelayPort(), RelayRecord.CONNECTIVITY_TUNNEL);
        }
        if (record == null) {
            throw new RelayException(Errno.RELAY_ERR_TL_FAIL, "no address of " + key.getServerId() + " answers");
        }
        return record;
    }

    /** The record for host:port when its ping path answers as the server serverId2, else null. */
    private RelayRecord ping(SyHttpClient client, RelayRecordKey key, RelayUtil.RelayInfo info, int service,
                             String serverId2, String host, int port, int connectivity) {
        if (TextUtils.isEmpty(host) || port <= 0) {
            return null;
        }
        String pingPongPath = info.getPingPongPaths()[service];
        try {
            URL url = new URL(key.isHttps() ? "https" : "http", host, port, "");
            Request request = new Request.Builder().url(new URL(url, pingPongPath)).build();
            try (Response response = client.newCall(request).execute()) {
                PingPongVo pingPongVo = mGson.fromJson(response.body().charStream(), PingPongVo.class);
                if (RelayUtil.isValidPingPong(serverId2, pingPongVo)) {
                    return new RelayRecord(key.getServerId(), serverId2, key.isHttps(), info.getServiceIds(),
                            info.getPingPongPaths(), url, pingPongPath, connectivity);
                }
            }
        } catch (IOException | JsonParseException e) {
            Log.d(TAG, "no answer from " + host + ":" + port + ": " + e.getMessage());
        }
        return null;
    }
}
