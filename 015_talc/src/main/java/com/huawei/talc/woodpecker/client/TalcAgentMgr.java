/*
 * Sends a span log through the shared resp client under the command "spanlog.put". It logs instead
 * of throwing when the send reports failure or any exception occurs.
 */
package com.huawei.talc.woodpecker.client;

import com.huawei.bsp.commonlib.resp.redis.RuntimeCommandType;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

/**
 * talc agent management.
 *
 */
public class TalcAgentMgr {

    private static final OssLog LOGGER = OssLogFactory.getLogger(TalcAgentMgr.class);

    private static final RuntimeCommandType SPAN_LOG_PUT = new RuntimeCommandType("spanlog.put");

    public static void sendSpanlog(Object spanLog) {
        try {
            TalcAgentRespClient talcAgentRespClient = TalcAgentRespClient.instance();
            boolean isSuc = talcAgentRespClient.send(SPAN_LOG_PUT, spanLog, null);
            if (!isSuc) {
                LOGGER.error("send spanLog failed:{} ");
            }
        } catch (Exception e) {
            LOGGER.error("get TalcAgentRespClient instance failed:{} ", e.getMessage());
        }

    }
}
