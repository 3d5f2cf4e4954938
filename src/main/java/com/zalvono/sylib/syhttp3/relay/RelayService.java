/*
 * Handles intents on the IntentService worker thread: a connectivity change or an update request
 * rechecks every stored relay record in parallel, and a punch idle timeout passes its extras to a
 * hook. onHandleIntent builds the HTTP client, the RelayManager instance and a Gson before it
 * dispatches, and the tasks on the executor threads then share those fields. checkQuickConnect
 * submits one task per usable record, waits for as many results as it submitted, then shuts the
 * executor down. Each task may first ping the current address; if that is skipped or fails, it
 * asks the manager for a fresh address, stores it and reports the change through the subclass
 * hooks.
 */
package com.zalvono.sylib.syhttp3.relay;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.zalvono.sylib.syhttp.relay.vos.PingPongVo;
import com.zalvono.sylib.syhttp3.SyHttpClient;
import com.zalvono.sylib.syhttp3.relay.utils.RelayExecutors;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Subclasses must supply onConnectivityChanged and may override onConnectFail and onPunchTimeout;
 * none of these hooks runs on the main thread.
 */
public abstract class RelayService extends IntentService {
    private static final String TAG = RelayService.class.getSimpleName();
    private RelayManager mRelayManager;
    private SyHttpClient mHttpClient;
    private Gson mGson;

    public RelayService(String name) {
        super(name);
    }

    public RelayService() {
        this(RelayService.class.getSimpleName());
    }

    /**
     * Hands {@code work} to the service {@code cls}; jobs are handled one at a time, in order.
     */
    protected static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        // The copy keeps the action and extras of work, and setClass sends it to cls.
        context.startService(new Intent(work).setClass(context, cls));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        // A broadcast that reports no connectivity ends the job early, because every branch below
        // needs the network.
        boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
        if (noConnectivity) {
            return;
        }
        // These fields are read by the callables in checkQuickConnect, so they must be assigned
        // before any task is submitted.
        mHttpClient = new SyHttpClient();
        mRelayManager = RelayManager.getInstance();
        mGson = new Gson();

        // An action that matches no case falls through the switch and does nothing.
        switch (action) {
            case "android.net.conn.CONNECTIVITY_CHANGE":
                Log.d(TAG, "resolve quick connect");
                // With false, every relay is resolved again without a ping first.
                checkQuickConnect(false);
                break;
            case "com.zalvono.sylib.syhttp.UPDATE_RELAY":
                Log.d(TAG, "resolve quick connect with check connection");
                checkQuickConnect(true);
                break;
            case "com.zalvono.sylib.PUNCH_IDLE_TIMEOUT":
                Log.d(TAG, "punch daemon idle timeout occurs");
                String serverId = intent.getStringExtra("serverID");
                String serviceId = intent.getStringExtra("serviceID");
                // If the extra is absent, -1 is passed on to the hook.
                int port = intent.getIntExtra("port", -1);
                onPunchTimeout(serverId, serviceId, port);
                break;
        }
    }

    private void checkQuickConnect(final boolean testConnection) {
        // The finally block below shuts this down, even when reading the records throws.
        ExecutorService asyncTaskExecutor = RelayExecutors.newAsyncTaskExecutor(TAG);
        try {
            CompletionService<RelayRecord> completionService = new ExecutorCompletionService<>(asyncTaskExecutor);
            Map<RelayRecordKey, RelayRecord> relayInfoAll = RelayUtil.getAllRelayRecords();
            // Holds the number of submitted tasks; the second loop takes exactly this many
            // results, so it never blocks waiting for a task that was never submitted.
            int count = 0;
            for (Map.Entry<RelayRecordKey, RelayRecord> entry : relayInfoAll.entrySet()) {
                final RelayRecordKey serverId = entry.getKey();
                final RelayRecord record = entry.getValue();
                // Records whose key has an empty server id are skipped, and so are records without
                // service ids or ping-pong paths.
                if (!TextUtils.isEmpty(serverId.getServerId())) {
                    if (record == null) {
                        return;
                    }
                    String[] serviceIds = record.getServiceIds();
                    if (serviceIds == null) {
                        continue;
                    }
                    String[] pingPongPaths = record.getPingPongPaths();
                    if (pingPongPaths == null) {
                        continue;
                    }
                    completionService.submit(newCallable(serverId, record, testConnection));
                    count++;
                }
            }
            for (int i = 0; i < count; i++) {
                try {
                    // take blocks until the next task finishes, so results are logged in the order
                    // they complete, not in map order.
                    Future<RelayRecord> future = completionService.take();
                    RelayRecord record = future.get();
                    // A null result means quickConnect failed and onConnectFail has already run.
                    if (record != null) {
                        String serverId = record.getServerId();
                        URL realURL = record.getRealURL();
                        Log.d(TAG, "resolved serviceId: " + serverId + ", realURL: " + realURL);
                    }
                } catch (InterruptedException ie) {
                    String message = ie.getMessage();
                    Log.e(TAG, "InterruptedException: " + (message != null ? message : ""));
                } catch (ExecutionException ee) {
                    Log.e(TAG, "ExecutionException: ", ee);
                }
            }
        } finally {
            // shutdownNow interrupts any task that is still running, for example after an
            // interrupted take.
            asyncTaskExecutor.shutdownNow();
        }
    }

    private Callable<RelayRecord> newCallable(final RelayRecordKey serverId, final RelayRecord record, final boolean testConnection) {
        return new Callable<RelayRecord>() {
            @Override
            public RelayRecord call() throws Exception {
                // keep the current relay address if the ping succeeded
                if (testConnection) {
                    // When the ping succeeds, the stored record is returned unchanged and no hook
                    // is called.
                    boolean connected = pingConnection(serverId, record);
                    if (connected) {
                        Log.d(TAG, "connection(" + record.getRealURL() + ") is still available, skip quick connection.");
                        return record;
                    }
                }
                // Reached when testConnection is false or when the ping failed.
                return quickConnect(serverId, record);
            }
        };
    }

    private boolean pingConnection(RelayRecordKey serverId, RelayRecord record) {
        URL url = record.getRealURL();
        if (url == null) {
            return false;
        }
        boolean connected = false;
        String pingPongPath = record.getRealPingPongPath();
        if (TextUtils.isEmpty(pingPongPath)) {
            return false;
        }
        // The 5 second connect and read timeouts make a dead address fail fast, before the task
        // falls back to quickConnect.
        mHttpClient.setConnectTimeout(5, TimeUnit.SECONDS);
        mHttpClient.setReadTimeout(5, TimeUnit.SECONDS);
        String[] serviceIds = record.getServiceIds();
        // Makes one request per service id and stops at the first one that shows the address is
        // live; every request goes to the same URL, and only the check on the response differs.
        for (String serviceId : serviceIds) {
            try {
                url = new URL(url.getProtocol(), url.getHost(), url.getPort(), pingPongPath);
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                Response response = mHttpClient.newCall(request).execute();
                InputStream is = response.body().byteStream();
                JsonReader reader = null;
                try {
                    // For the two webdav ids, any HTTP response counts as success, whatever its
                    // status, and the body is not parsed.
                    if (serviceId.equals("webdav_http") || serviceId.equals("webdav_https")) {
                        connected = true;
                        break;
                    }
                    reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                    PingPongVo pingPongVo = mGson.fromJson(reader, PingPongVo.class);
                    // For every other id, the body must parse as a PingPongVo that RelayUtil
                    // accepts for the record's second server id.
                    if (RelayUtil.isValidPingPong(record.getServerId2(), pingPongVo)) {
                        connected = true;
                        break;
                    }
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                    response.close();
                }
            } catch (MalformedURLException murle) {
                String message = murle.getMessage();
                Log.e(TAG, "MalformedURLException: " + (message != null ? message : ""));
            } catch (IOException ioe) {
                String message = ioe.getMessage();
                Log.e(TAG, "pingConnection failed: " + (message != null ? message : ""));
            } catch (JsonParseException jpe) {
                String message = jpe.getMessage();
                Log.e(TAG, "pingConnection failed: " + (message != null ? message : ""));
            }
        }
        return connected;
    }

    private RelayRecord quickConnect(RelayRecordKey serverId, RelayRecord record) {
        RelayRecord newRecord = null;
        try {
            // The copy is taken before fetchRealURL runs, so onConnectivityChanged receives the
            // address as it was before the fetch.
            RelayRecord oldRecord = RelayRecord.clone(record);
            newRecord = mRelayManager.fetchRealURL(serverId);
            Log.i(TAG, "old address: " + oldRecord.getRealURL());
            Log.i(TAG, "new address: " + newRecord.getRealURL());

            // The new record is saved through RelayUtil before the hook runs.
            RelayUtil.setRelayRecord(newRecord);
            onConnectivityChanged(serverId, oldRecord, newRecord);
        } catch (IOException ioe) {
            String message = ioe.getMessage();
            Log.e(TAG, "quickConnect failed: " + (message != null ? message : ""));
            // On failure the hook gets the unchanged input record, and the task yields null.
            onConnectFail(ioe, serverId, record);
            newRecord = null;
        }
        return newRecord;
    }

    /**
     * Runs on an executor thread, possibly in several tasks at once, after each successful address
     * fetch.
     */
    public abstract void onConnectivityChanged(RelayRecordKey key, RelayRecord oldRecord, RelayRecord newRecord);

    /**
     * Does nothing by default; it is called on the executor thread when fetching a new address
     * throws an IOException.
     */
    public void onConnectFail(IOException ioe, RelayRecordKey key, RelayRecord record) {}

    /**
     * Does nothing by default; it receives the server id, service id and port from the
     * idle-timeout intent.
     */
    public void onPunchTimeout(String serverId, String serviceId, int port) {}
}
