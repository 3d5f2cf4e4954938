package com.zalvono.dsvideo.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the media server's answer to the LAN search: on UDP 127.0.0.1 at the stand-in's own
 * port, a {@code FIND_HOST} query gets one "key=value" a line: the data file's
 * {@code network.name} and the stand-in's port as {@code admin_port} (the address is the sender's).
 */
class LanSearchHandler implements Runnable {
    private final StandInState state;
    private final int port;
    private final DatagramSocket socket;

    LanSearchHandler(StandInState state, int port) throws IOException {
        this.state = state;
        this.port = port;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1500];
        while (!socket.isClosed()) {
            DatagramPacket query = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(query);
                if (!"FIND_HOST".equals(new String(query.getData(), 0, query.getLength(), StandardCharsets.UTF_8))) {
                    continue;
                }
                String name;
                synchronized (state) {
                    name = state.network.has("name") ? state.network.get("name").getAsString() : "";
                }
                byte[] answer = ("name=" + name + "\nadmin_port=" + port + "\n").getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop(), or one answer lost: the search asks again
            }
        }
    }

    void close() {
        socket.close();
    }
}
