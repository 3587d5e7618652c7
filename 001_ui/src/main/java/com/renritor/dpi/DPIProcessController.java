/*
 * Starts one external server process for a data source, gives it a free loopback port as its last
 * argument, and sends its combined output to a temporary log file. The controller is registered in
 * DPIProcessRegistry as soon as the process starts and stays there until close. ping and
 * openSession both reach the server on that port: ping sends one PING line and parses the
 * single-line reply, while openSession retries until the server listens. The port is chosen before
 * the process exists, so the server must bind that exact port itself.
 */
package com.renritor.dpi;

import com.renritor.dpi.client.DPIProcessRegistry;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns the DPI server process of one data source.
 */
public class DPIProcessController implements AutoCloseable {
    private static final int TIMEOUT_MS = 1000;
    private static final int RETRY_MS = 100;

    private final DBPDataSourceContainer dataSource;
    private final Process process;
    private final int port;
    private final Path logFile;

    private DPIProcessController(DBPDataSourceContainer dataSource, Process process, int port, Path logFile) {
        this.dataSource = dataSource;
        this.process = process;
        this.port = port;
        this.logFile = logFile;
    }

    // the command gets a free loopback port as its last argument
    public static DPIProcessController start(DBPDataSourceContainer dataSource, List<String> command) throws IOException {
        int port;
        // Port 0 asks the OS for any free port; the socket closes at the end of the try block so
        // that the child process can bind the port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // The name carries the data source id plus a random part that createTempFile adds, for
        // example dpi-Sales-<random>.log for id Sales.
        Path logFile = Files.createTempFile("dpi-" + dataSource.getId() + "-", ".log");
        // The list is copied because the caller may pass an immutable list such as
        // List.of("sleep", "60").
        List<String> serverCommand = new ArrayList<>(command);
        serverCommand.add(String.valueOf(port));
        // Stderr is merged into stdout, so both end up in the one log file.
        Process process = new ProcessBuilder(serverCommand).redirectErrorStream(true).redirectOutput(logFile.toFile()).start();
        DPIProcessController controller = new DPIProcessController(dataSource, process, port, logFile);
        // Registration happens only after start succeeds; if the process cannot be launched, the
        // IOException leaves the registry unchanged.
        DPIProcessRegistry.getInstance().register(controller);
        return controller;
    }

    public DBPDataSourceContainer getDataSource() {
        return dataSource;
    }

    public Path getLogFile() {
        return logFile;
    }

    public boolean isAlive() {
        return process.isAlive();
    }

    public DPIProcessInfo ping() throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), TIMEOUT_MS);
            // The read timeout also bounds readLine, so a server that accepts but never answers
            // gives a SocketTimeoutException after 1 s.
            socket.setSoTimeout(TIMEOUT_MS);
            socket.getOutputStream().write("PING\n".getBytes(StandardCharsets.US_ASCII));
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            if (answer == null) {
                throw new EOFException("No answer from the DPI server on port " + port);
            }
            // Fields must arrive in DPIProcessInfo order (pid, port, uptime, connections, heap
            // used, heap max, threads); fewer than seven values throw
            // ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException.
            String[] values = answer.split(" ");
            return new DPIProcessInfo(Long.parseLong(values[0]), Integer.parseInt(values[1]), Long.parseLong(values[2]),
                Integer.parseInt(values[3]), Long.parseLong(values[4]), Long.parseLong(values[5]), Integer.parseInt(values[6]));
        }
    }

    // waits for the server to listen; the session lasts until the socket is closed
    public Socket openSession() throws IOException, InterruptedException {
        for (int attempt = 0; ; attempt++) {
            try {
                Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
                socket.getOutputStream().write("SESSION\n".getBytes(StandardCharsets.US_ASCII));
                return socket;
            } catch (ConnectException e) {
                // Only refused connections are retried; with 100 ms steps it gives up at attempt
                // 100 (100 * 100 >= 10 * 1000), about 10 s, or at once if the process has already
                // exited.
                if (attempt * RETRY_MS >= 10 * TIMEOUT_MS || !process.isAlive()) {
                    throw e;
                }
                Thread.sleep(RETRY_MS);
            }
        }
    }

    @Override
    public void close() {
        // destroy only requests termination and does not wait, so isAlive can still be true right
        // after close.
        process.destroy();
        DPIProcessRegistry.getInstance().unregister(this);
    }
}
