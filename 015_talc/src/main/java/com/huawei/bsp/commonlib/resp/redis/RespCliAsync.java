/*
 * Sends custom RESP commands to a local agent over a Unix socket. The constructor looks up the
 * agent's socket path from the process's resource metadata and fails early when there is none.
 * Each send serializes the payload and reuses one lazily opened connection. It dispatches the
 * command without waiting, and the reply only matters for logging a failure.
 */
package com.huawei.bsp.commonlib.resp.redis;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.commonlib.resp.exception.RespException;
import com.huawei.bsp.commonlib.resp.util.ResourceType;
import com.huawei.bsp.deploy.model.ResourceMeta;
import com.huawei.bsp.deploy.util.AppVersionUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.codec.StringCodec;
import io.lettuce.core.output.StatusOutput;
import io.lettuce.core.protocol.CommandArgs;

import org.apache.commons.lang3.StringUtils;

/**
 * asynchronous RESP client of a local agent. The agent's unix socket is the resource's "uds" in the app version
 * file of the process.
 */
public class RespCliAsync {
    private static final OssLog LOGGER = OssLogFactory.getLogger(RespCliAsync.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final RedisURI redisUri;

    private RedisClient client;

    private StatefulRedisConnection<String, String> connection;

    /**
     * Throws RespException when the resource is missing or its socket path is blank, so a
     * constructed instance always has a usable URI.
     */
    public RespCliAsync(ResourceType resourceType) throws RespException {
        ResourceMeta meta = AppVersionUtil.getInstance().getResourceMeta(resourceType.getType());
        if (meta == null || StringUtils.isBlank(meta.getUds())) {
            throw new RespException("no " + resourceType.getType() + " resource in the app version file");
        }
        redisUri = RedisURI.Builder.socket(meta.getUds()).build();
    }

    /**
     * Protected so a subclass can supply the RedisClient; it is called at most once per instance,
     * from connect.
     */
    protected RedisClient getClient() {
        return RedisClient.create();
    }

    /**
     * send a command with the payload as JSON; the reply is awaited asynchronously
     *
     * @param command command
     * @param payload payload, a String is sent as it is
     * @param unused unused
     * @return whether the command was handed to the connection
     */
    public boolean send(RuntimeCommandType command, Object payload, Object unused) {
        // A String payload is sent unchanged, so a caller passing already-built JSON avoids double
        // encoding; any other object is serialized by Jackson.
        String json;
        try {
            json = payload instanceof String ? (String) payload : MAPPER.writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            LOGGER.error("{} payload to json failed: {}", command, e.getMessage());
            return false;
        }
        // A null connection means connecting failed and was logged, so the send reports false
        // without throwing.
        StatefulRedisConnection<String, String> conn = connect();
        if (conn == null) {
            return false;
        }
        // The JSON is the command's only argument and the reply is read as a status line. true is
        // returned as soon as the command is queued, before the agent answers, so a failed reply
        // surfaces only in the log.
        conn.async().dispatch(command, new StatusOutput<>(StringCodec.UTF8),
                new CommandArgs<>(StringCodec.UTF8).add(json)).whenComplete((reply, e) -> {
                    if (e != null) {
                        LOGGER.error("{} failed: {}", command, e.getMessage());
                    }
                });
        return true;
    }

    /**
     * Synchronized so concurrent senders share a single connection instead of each opening one. A
     * closed connection is replaced on the next call, and the client is created once and reused.
     */
    private synchronized StatefulRedisConnection<String, String> connect() {
        if (connection != null && connection.isOpen()) {
            return connection;
        }
        try {
            if (client == null) {
                client = getClient();
            }
            connection = client.connect(StringCodec.UTF8, redisUri);
            return connection;
        } catch (RuntimeException e) {
            // A failure returns null rather than throwing, and the next send tries to connect
            // again.
            LOGGER.error("connect to {} failed: {}", redisUri.getSocket(), e.getMessage());
            return null;
        }
    }
}
