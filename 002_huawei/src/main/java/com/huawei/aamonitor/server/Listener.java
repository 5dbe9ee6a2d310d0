/*
 * Accepts connections on a server socket built by SocketUtil.createSSLServerSocket for the locally
 * configured address and port, and answers one JSON command per connection. init creates the
 * server socket and then runs the accept loop on the cached pool, so it returns without blocking.
 * Each accepted socket is handled in another pool task that reads the request, writes a JSON reply
 * and closes the socket. The reply for "info" includes AAMonitorService's current status, while
 * ping, reload and stop all just answer "pong". init must create the serverSocket field before
 * startThreads runs, because the loop uses it.
 */
package com.huawei.aamonitor.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.aamonitor.server.config.LocalConfigs;
import com.huawei.aamonitor.util.StringUtils;
import com.huawei.aamonitor.util.consts.AAMConst;
import com.huawei.aamonitor.util.file.AAMFileUtil;
import com.huawei.aamonitor.util.log.LogbackUtil;
import com.huawei.aamonitor.util.socket.SocketUtil;
import com.huawei.aamonitor.util.stream.AAMStreamHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.Logger;

/**
 * Listen to socket connections from the client.
 *
 * <p>
 * Client can send below commands:
 *   ping, reload, stop, info
 * </p>
 */
public enum Listener {
    INSTANCE;

    private static final Logger LOG = LogbackUtil.getInstance();

    private static final int IPV4_NUMBER = 4;

    private static final int HEX_FF = 0xff;

    private static final String COMMAND_STRING = "command";

    /**
     * Cached pool: one thread holds the accept loop, and each connection gets its own task.
     */
    private final ExecutorService socketExecutor = Executors.newCachedThreadPool();

    private ServerSocket serverSocket;

    /**
     * Initial configuration.
     *
     * @return boolean result of whether init is success.
     */
    public boolean init() {
        if (!initServerSocket()) {
            return false;
        }

        // The accept loop does not return until an exception ends it, so it runs on the pool
        // rather than on the caller's thread.
        socketExecutor.execute(this::startThreads);
        LOG.info("init Listener OK.");

        return true;
    }

    /**
     * Accept client connections and handle each one on the socket executor.
     */
    private void startThreads() {
        try {
            // Loops until accept or task submission throws; that exception ends listening, and the
            // finally block closes the server socket.
            while (true) {
                Socket socket = serverSocket.accept();
                socketExecutor.execute(() -> {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                            "UTF-8"));
                         PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(),
                                 "UTF-8"), true)) {
                        String line = AAMStreamHandler.processInputStream(in, AAMConst.DEFAULT_CHARSET.toString());

                        LOG.info("Server received: {}", line);

                        out.println(handleCommandAndMakeResponse(line));
                    } catch (IOException e) {
                        LOG.warn("Server socket failed, continue.");
                    } finally {
                        // The socket is closed even when reading or replying fails, so each
                        // connection carries one request.
                        AAMFileUtil.close(socket);
                    }
                });
            }
        } catch (UnknownHostException e) {
            LOG.warn("failed to transfer ipv6 address, continue with error {}", e.toString());
        } catch (IOException e) {
            LOG.warn("Socket IO exception, continue with error IOException.");
        } finally {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                    LOG.error("Server Socket close.");
                }
            } catch (IOException e) {
                LOG.error("Socket close failed, continue.");
            }
        }
    }

    /**
     * Returns false when the port is 0, the IP is empty, socket creation returns null or an
     * IOException occurs. An address containing ':' is taken as bracketed IPv6, and anything else
     * as dotted IPv4.
     */
    private boolean initServerSocket() {
        int port = LocalConfigs.getPort();
        if (port == 0) {
            return false;
        }

        try {
            if (StringUtils.isEmpty(LocalConfigs.getIp())) {
                return false;
            }

            if (!LocalConfigs.getIp()
                    .contains(":")) {
                String[] ipStr = LocalConfigs.getIp()
                        .split("\\.");
                byte[] ipBuf = new byte[IPV4_NUMBER];
                for (int i = 0; i < IPV4_NUMBER; i++) {
                    ipBuf[i] = (byte) (Integer.parseInt(ipStr[i]) & HEX_FF);
                }

                InetAddress addr = InetAddress.getByAddress(ipBuf);
                serverSocket = SocketUtil.createSSLServerSocket(addr, port);
            } else {
                // strip the surrounding brackets of an IPv6 address
                String ipv6Ip = LocalConfigs.getIp();
                // Example: "[::1]" loses its first and last characters and becomes "::1", so the
                // value must carry both brackets.
                ipv6Ip = ipv6Ip.substring(1);
                ipv6Ip = ipv6Ip.substring(0, ipv6Ip.length() - 1);

                InetAddress v6Addr = InetAddress.getByName(ipv6Ip);
                serverSocket = SocketUtil.createSSLServerSocket(v6Addr, port);
            }

            return serverSocket != null;
        } catch (IOException e) {
            LOG.error("failed to init serverSocket.");
            return false;
        }
    }

    /**
     * Expects a JSON object with a "command" field. The reply is a JSON map, for example
     * {"command":"unknow"} for an unrecognised command.
     */
    private String handleCommandAndMakeResponse(String line) {
        JSONObject message = JSON.parseObject(line);
        Map<String, String> responseMap = new HashMap<>();
        String tmpCommand = message.get(COMMAND_STRING)
                .toString();

        switch (tmpCommand) {
            case "ping":
            case "reload":
            case "stop":
                responseMap.put(COMMAND_STRING, "pong");
                break;
            case "info":
                responseMap.putAll(handleInfo());
                break;
            default:
                responseMap.put(COMMAND_STRING, "unknow");
                break;
        }

        return JSON.toJSONString(responseMap);
    }

    /**
     * Example reply: {"command":"pong","status":"ready"}.
     */
    private Map<String, String> handleInfo() {
        Map<String, String> responseMap = new HashMap<>();
        responseMap.put(COMMAND_STRING, "pong");
        responseMap.put("status", AAMonitorService.getStatus());
        return responseMap;
    }
}
