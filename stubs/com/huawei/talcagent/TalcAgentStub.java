/*
 * Stand-in for the talc (woodpecker) agent, a separate product that receives span logs from the processes of a
 * node over RESP on a unix socket. It accepts the custom command "spanlog.put <json>" and keeps what it receives;
 * PING is answered, every other command gets an error, as a RESP server does for commands it does not know.
 */
package com.huawei.talcagent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TalcAgentStub implements AutoCloseable {
    private final Path socket;

    private final List<String> spanLogs = new CopyOnWriteArrayList<>();

    private ServerSocketChannel server;

    public TalcAgentStub(Path socket) {
        this.socket = socket;
    }

    /**
     * bind the unix socket (replacing a stale one) and serve clients in daemon threads
     *
     * @return this
     * @throws IOException bind failed
     */
    public TalcAgentStub start() throws IOException {
        Files.createDirectories(socket.getParent());
        Files.deleteIfExists(socket);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        daemon(this::acceptLoop, "talc-agent-stub");
        return this;
    }

    /**
     * @return the JSON payloads of the spanlog.put commands received so far
     */
    public List<String> spanLogs() {
        return spanLogs;
    }

    @Override
    public void close() throws IOException {
        server.close();
        Files.deleteIfExists(socket);
    }

    private void acceptLoop() {
        while (server.isOpen()) {
            try {
                SocketChannel client = server.accept();
                daemon(() -> serve(client), "talc-agent-stub-client");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(SocketChannel client) {
        try (client; InputStream in = new BufferedInputStream(Channels.newInputStream(client));
             OutputStream out = Channels.newOutputStream(client)) {
            List<String> command;
            while ((command = readCommand(in)) != null) {
                out.write(reply(command).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // client gone
        }
    }

    private String reply(List<String> command) {
        String name = command.isEmpty() ? "" : command.get(0).toLowerCase();
        if ("spanlog.put".equals(name) && command.size() == 2) {
            spanLogs.add(command.get(1));
            return "+OK\r\n";
        }
        if ("ping".equals(name)) {
            return "+PONG\r\n";
        }
        return "-ERR unknown command '" + name + "'\r\n";
    }

    // a RESP array of bulk strings: *<n>\r\n then n times $<len>\r\n<bytes>\r\n
    private static List<String> readCommand(InputStream in) throws IOException {
        String header = readLine(in);
        if (header == null) {
            return null;
        }
        if (!header.startsWith("*")) {
            throw new IOException("not a RESP array: " + header);
        }
        int count = Integer.parseInt(header.substring(1));
        List<String> args = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String len = readLine(in);
            if (len == null || !len.startsWith("$")) {
                throw new IOException("not a bulk string: " + len);
            }
            byte[] data = in.readNBytes(Integer.parseInt(len.substring(1)) + 2);
            args.add(new String(data, 0, data.length - 2, StandardCharsets.UTF_8));
        }
        return args;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                byte[] bytes = line.toByteArray();
                return new String(bytes, 0, Math.max(bytes.length - 1, 0), StandardCharsets.US_ASCII);
            }
            line.write(b);
        }
        return null;
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
