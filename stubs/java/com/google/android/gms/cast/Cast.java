// Stand-in for Google Play services' com.google.android.gms.cast.Cast (not served here): the Cast
// API of a connected GoogleApiClient. Its calls go to the device named in the client's
// CastOptions, the simulated device of SimulatedCastDevice; on a client that is not connected
// they fail as the real ones do, with an IllegalStateException.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {

    public static final Api<CastOptions> API = new Api<>("Cast.API");

    public static final CastApi CastApi = new CastApi() {

        @Override
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                String applicationId, boolean relaunchIfRunning) {
            // relaunchIfRunning is ignored. Launching an application id that is already running
            // keeps its media and callbacks here. Play services relaunches a running receiver
            // application when the flag is true.
            return SimulatedCastDevice.of(client).launch(applicationId);
        }

        @Override
        public PendingResult<Status> stopApplication(GoogleApiClient client) {
            return SimulatedCastDevice.of(client).stopApplication();
        }

        @Override
        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace,
                String message) {
            // Play services delivers the message on the given namespace. Here the device's receive
            // ignores the namespace and reads every message as a command of the app's custom
            // channel.
            return SimulatedCastDevice.of(client).receive(namespace, message);
        }

        @Override
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException {
            SimulatedCastDevice.of(client).setCallbacks(namespace, callbacks);
        }

        @Override
        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace)
                throws IOException {
            SimulatedCastDevice.of(client).setCallbacks(namespace, null);
        }

        @Override
        public double getVolume(GoogleApiClient client) {
            return SimulatedCastDevice.of(client).getVolume();
        }

        @Override
        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            SimulatedCastDevice.of(client).setVolume(volume);
        }
    };

    private Cast() {
    }

    public interface CastApi {
        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                String applicationId, boolean relaunchIfRunning);

        PendingResult<Status> stopApplication(GoogleApiClient client);

        PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message);

        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException;

        void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace)
                throws IOException;

        double getVolume(GoogleApiClient client);

        void setVolume(GoogleApiClient client, double volume) throws IOException;
    }

    /** Result of launchApplication. */
    public interface ApplicationConnectionResult extends Result {
    }

    /** Receives the messages of one namespace sent by the receiver application. */
    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    /** Events of a Cast connection. */
    public static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }

        public void onVolumeChanged() {
        }
    }

    /** Options of Cast.API: the device to connect to and the listener of its events. */
    public static final class CastOptions {
        final CastDevice mCastDevice;
        final Listener mListener;

        private CastOptions(Builder builder) {
            mCastDevice = builder.mCastDevice;
            mListener = builder.mListener;
        }

        public static Builder builder(CastDevice castDevice, Listener listener) {
            return new Builder(castDevice, listener);
        }

        public static final class Builder {
            private final CastDevice mCastDevice;
            private final Listener mListener;

            private Builder(CastDevice castDevice, Listener listener) {
                mCastDevice = castDevice;
                mListener = listener;
            }

            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }
}
