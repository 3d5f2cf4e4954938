/*
 * Pings one service through its relay tunnel and returns a new RelayResult holding the URL and
 * connectivity of that ping, or null when it fails. call first checks its inputs, then builds a
 * pinger from the given builder and runs its callable on a one-thread pool through a completion
 * service, blocking until it finishes. Interruption, task failure, a null future or a null result
 * each end in a logged IOException and a null return, and the pool is shut down in finally.
 */
package com.zalvono.sylib.syhttp.relay.apis;

import android.text.TextUtils;
import android.util.Log;

import com.zalvono.sylib.syhttp.relay.RelayResult;
import com.zalvono.sylib.syhttp.relay.ServiceId;
import com.zalvono.sylib.syhttp.relay.models.ServerInfo;
import com.zalvono.sylib.syhttp.relay.models.ServiceInfo;
import com.zalvono.sylib.syhttp.relay.ping.ServicePing;
import com.zalvono.sylib.syhttp.relay.ping.ServicePingBuilder;
import com.zalvono.sylib.syhttp.relay.utils.RelayExecutors;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * ping tunnel
 * WARNING: this class only works in background thread.
 */
public class ApiPingTunnel {
    private static final String TAG = ApiPingTunnel.class.getSimpleName();

    private final ServerInfo mServerInfo;
    private final ServiceInfo mServiceInfo;
    private final String mServiceId;
    private final String mPingPongPath;

    public ApiPingTunnel(ServerInfo serverInfo, ServiceInfo serviceInfo,
                         String serviceId, String pingPongPath) {
        mServerInfo = serverInfo;
        mServiceInfo = serviceInfo;
        mServiceId = serviceId;
        mPingPongPath = pingPongPath;
    }

    /**
     * call ping tunnel
     * Runs in background thread.
     *
     * @param servicePingBuilder ServicePingBuilder
     * @return RelayResult
     */
    public RelayResult call(ServicePingBuilder servicePingBuilder) {
        // These checks throw IllegalArgumentException before any pool exists, so nothing is left
        // to shut down.
        if (mServiceInfo == null) {
            throw new IllegalArgumentException("serviceInfo == null");
        }

        if (TextUtils.isEmpty(mServiceId)) {
            throw new IllegalArgumentException("serviceId is empty");
        }

        if (TextUtils.isEmpty(mPingPongPath)) {
            throw new IllegalArgumentException("pingPongPath is empty");
        }
        String serherId = mServerInfo.getServerId2();

        ServicePing servicePing = servicePingBuilder.generateServicePinger(mServiceId, serherId,
                mPingPongPath);
        // A single worker is enough because exactly one callable is submitted below.
        ExecutorService executorService = RelayExecutors.newFixedThreadPool(TAG, 1);

        try {
            CompletionService<RelayResult> completionService = new ExecutorCompletionService<>(executorService);

            String protocol = ServiceId.getProtocol(mServiceId);
            String relayAddr = mServiceInfo.getRelayAddress();
            int relayPort = mServiceInfo.getRelayPort();
            Callable<RelayResult> tunnelCallable = servicePing.ping(protocol, relayAddr, relayPort, 7);
            completionService.submit(tunnelCallable);
            try {
                // take has no timeout, so the caller waits as long as the ping callable runs.
                Future<RelayResult> resultFuture = completionService.take();
                if (resultFuture != null) {
                    RelayResult result = resultFuture.get();  // could return null
                    if (result != null) {
                        URL url = result.getURL();
                        int connectivity = result.getConnectivity();
                        // Only the URL and connectivity are copied into the returned result.
                        return new RelayResult(url, connectivity);
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for callers; control then falls through to the
                // IOException below.
                Thread.currentThread().interrupt();
                Log.e(TAG, "InterruptedException: " + (e.getMessage() == null ? "" : e.getMessage()));
            } catch (ExecutionException e) {
                Log.e(TAG, "ExecutionException: " + (e.getMessage() == null ? "" : e.getMessage()));
            }

            // Thrown only to be caught just below, so each failure path logs and returns null.
            throw new IOException("no successful tunnel ping");
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + (e.getMessage() == null ? "" : e.getMessage()));
        } finally {
            // shutdownNow interrupts the worker if it is still running, for example after the
            // waiting thread was interrupted.
            executorService.shutdownNow();
        }
        return null;
    }
}
