/*
 * Fakes the unit's side of the connection on a real loopback socket. An accept thread adds each
 * connection to clients and starts one reader thread for it; each reader appends every complete
 * bracketed command to received; send writes one reply string to every connection open at that
 * moment. Both lists are locked on themselves because the socket threads and the test thread share
 * them.
 */
package com.dordanix.www.sf_16m_control;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: listens on 127.0.0.1 port 23 like the unit, records every bracketed command the
 * app sends and writes whatever reply text a test gives to every open connection.
 */
class FakeUnit implements AutoCloseable {
    /**
     * Commands in arrival order with their brackets, such as "[U1APPQ0]"; tests read it directly.
     */
    final List<String> received = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();
    private final ServerSocket server;

    FakeUnit() throws IOException {
        server = new ServerSocket();
        // Lets the next test bind port 23 again right after this socket is closed.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 23));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    synchronized (clients) { clients.add(client); }
                    new Thread(() -> read(client)).start();
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        // Daemon, so an accept that is still blocked cannot keep the JVM alive.
        accept.setDaemon(true);
        accept.start();
    }

    private void read(Socket client) {
        StringBuilder command = new StringBuilder();
        try (InputStream in = client.getInputStream()) {
            int c;
            while ((c = in.read()) != -1) {
                // A '[' restarts the buffer and a ']' records it. Example: "xx[U1A]yy[U1B]"
                // records "[U1A]" and "[U1B]"; the stray "yy" is dropped at the next '['.
                if (c == '[') command.setLength(0);
                command.append((char) c);
                if (c == ']') synchronized (received) { received.add(command.toString()); }
            }
        } catch (IOException closed) {
            // the app closed its connection
        }
        // Runs once the stream ends, so clientCount drops after the app closes its side.
        synchronized (clients) { clients.remove(client); }
    }

    int clientCount() { synchronized (clients) { return clients.size(); } }

    boolean hasReceived(String command) { synchronized (received) { return received.contains(command); } }

    void send(String reply) throws IOException {
        // Holding the lock keeps readers from removing a socket mid-loop. An IOException on one
        // socket stops the loop and reaches the caller.
        synchronized (clients) {
            for (Socket client : clients) {
                OutputStream out = client.getOutputStream();
                out.write(reply.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the server makes accept throw, which ends the accept thread; closing each client
        // ends its reader.
        server.close();
        synchronized (clients) {
            for (Socket client : clients) client.close();
        }
    }
}
