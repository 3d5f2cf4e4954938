package com.zalvono.lib.task;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks for servers on the local network: {@link #startWork()} broadcasts the query
 * {@link #QUERY} to UDP port {@link #PORT} (or sends it to the host:port that the setting
 * {@link #ADDRESS_PROPERTY} gives) and collects the answers (see {@link NASInfo}) for
 * {@link #SEARCH_MS}, then calls {@link #onComplete()} on the main thread, also when nothing
 * answered or the network refused the broadcast. {@link #endThread()} stops the search; a stopped
 * search does not call {@link #onComplete()}.
 */
public abstract class FindHost {
    public static final int PORT = 9997;
    public static final String QUERY = "FIND_HOST";
    /** System property with the host:port that the query goes to instead of the broadcast. */
    public static final String ADDRESS_PROPERTY = "lib.findhost.address";
    private static final int SEARCH_MS = 3000;

    private final Map<String, NASInfo> mDSInfoList = new HashMap<>();
    private volatile boolean mEnded = false;
    private DatagramSocket mSocket;

    /** Called on the main thread when the search time is over. */
    public abstract void onComplete();

    /** The servers that answered, by address. */
    public Map<String, NASInfo> getDSInfoList() {
        synchronized (mDSInfoList) {
            return new HashMap<>(mDSInfoList);
        }
    }

    public void startWork() {
        new Thread(this::search, "FindHost").start();
    }

    public synchronized void endThread() {
        mEnded = true;
        if (mSocket != null) {
            mSocket.close();
        }
    }

    private void search() {
        try (DatagramSocket socket = new DatagramSocket()) {
            synchronized (this) {
                if (mEnded) {
                    return;
                }
                mSocket = socket;
            }
            socket.setBroadcast(true);
            byte[] query = QUERY.getBytes(StandardCharsets.UTF_8);
            String target = System.getProperty(ADDRESS_PROPERTY, "255.255.255.255:" + PORT);
            int colon = target.lastIndexOf(':');
            socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(target.substring(0, colon)),
                    Integer.parseInt(target.substring(colon + 1))));
            long end = System.currentTimeMillis() + SEARCH_MS;
            byte[] buffer = new byte[1500];
            for (long left = SEARCH_MS; left > 0 && !mEnded; left = end - System.currentTimeMillis()) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout((int) left);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String sender = answer.getAddress().getHostAddress();
                NASInfo info = new NASInfo(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8), sender);
                synchronized (mDSInfoList) {
                    mDSInfoList.put(sender, info);
                }
            }
        } catch (IOException e) {
            // no network to broadcast on, or closed by endThread(): what was found stands
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mEnded) {
                onComplete();
            }
        });
    }
}
