package com.renritor.dpi.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the DPI server, the process that runs a data source's JDBC driver; this one runs no driver.
 * It listens on 127.0.0.1 at the port given as its last argument. A client whose first line is PING gets
 * "pid port uptimeMillis sessions heapUsed heapMax threads" of this JVM; any other client is a session while it stays connected.
 */
public final class DPIServer {
    private static final AtomicInteger sessions = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[args.length - 1]);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("DPI server listening on " + server.getLocalSocketAddress());
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client, port)).start();
            }
        }
    }

    private static void serve(Socket client, int port) {
        try (client; BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII))) {
            if ("PING".equals(in.readLine())) {
                MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
                new PrintWriter(client.getOutputStream(), true, StandardCharsets.US_ASCII).println(ProcessHandle.current().pid() + " " + port
                    + " " + ManagementFactory.getRuntimeMXBean().getUptime() + " " + sessions.get() + " " + heap.getUsed()
                    + " " + heap.getMax() + " " + ManagementFactory.getThreadMXBean().getThreadCount());
                return;
            }
            sessions.incrementAndGet();
            try {
                in.skip(Long.MAX_VALUE); // until the client closes the session
            } finally {
                sessions.decrementAndGet();
            }
        } catch (IOException e) {
            System.out.println(e);
        }
    }
}
