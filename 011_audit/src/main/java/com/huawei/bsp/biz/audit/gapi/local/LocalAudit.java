/*
 * Keeps one recorder and one consumer object per audit type, all built on the same custom path,
 * and sends each recorded item to the recorder for its log's type as a JSON string. The consumer
 * objects and a write-back task each receive this instance. The package-private methods expose the
 * consumer map, whether any recorder is running, and a pass-through to the externally registered
 * Consumer. Instances come from create, and registerConsumer supplies the target that consume
 * forwards to.
 */
package com.huawei.bsp.biz.audit.gapi.local;

import com.huawei.bsp.biz.audit.model.AuditLogBase;
import com.huawei.bsp.biz.util.JsonUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

public class LocalAudit {
    private static final OssLog LOGGER = OssLogFactory.getLogger(LocalAudit.class);
    /**
     * EnumMap keyed by AuditType; the constructor fills both maps for the six types listed there,
     * so lookups for those types always find an entry.
     */
    private final Map<AuditType, AuditRecorder> recorderMap = new EnumMap<>(AuditType.class);
    private final Map<AuditType, AuditConsumer> consumerMap = new EnumMap<>(AuditType.class);
    private Consumer consumer;

    /**
     * 本地审计
     */
    private LocalAudit(String pathCustom) {
        recorderMap.put(AuditType.OPERATION, new AuditRecorder(AuditType.OPERATION, pathCustom));
        recorderMap.put(AuditType.SYSTEM, new AuditRecorder(AuditType.SYSTEM, pathCustom));
        recorderMap.put(AuditType.SECURITY, new AuditRecorder(AuditType.SECURITY, pathCustom));
        recorderMap.put(AuditType.ENTERPRISE_OPERATION, new AuditRecorder(AuditType.ENTERPRISE_OPERATION, pathCustom));
        recorderMap.put(AuditType.ENTERPRISE_SYSTEM, new AuditRecorder(AuditType.ENTERPRISE_SYSTEM, pathCustom));
        recorderMap.put(AuditType.ENTERPRISE_SECURITY, new AuditRecorder(AuditType.ENTERPRISE_SECURITY, pathCustom));

        consumerMap.put(AuditType.OPERATION, new AuditConsumer(this, AuditType.OPERATION, pathCustom));
        consumerMap.put(AuditType.SYSTEM, new AuditConsumer(this, AuditType.SYSTEM, pathCustom));
        consumerMap.put(AuditType.SECURITY, new AuditConsumer(this, AuditType.SECURITY, pathCustom));
        consumerMap.put(AuditType.ENTERPRISE_OPERATION, new AuditConsumer(this, AuditType.ENTERPRISE_OPERATION, pathCustom));
        consumerMap.put(AuditType.ENTERPRISE_SYSTEM, new AuditConsumer(this, AuditType.ENTERPRISE_SYSTEM, pathCustom));
        consumerMap.put(AuditType.ENTERPRISE_SECURITY, new AuditConsumer(this, AuditType.ENTERPRISE_SECURITY, pathCustom));

        // Created after both maps are filled, so the task receives an instance whose maps are
        // already complete.
        new AuditWriteBackTask(this);
    }

    public static LocalAudit create(String pathCustom) {
        return new LocalAudit(pathCustom);
    }

    /**
     * Replaces any earlier consumer; only the last one registered receives logs through consume.
     */
    public void registerConsumer(Consumer cusConsumer) {
        this.consumer = cusConsumer;
    }

    public void record(Item item) {
        // Items whose log maps to no type (null) are dropped without any log message.
        AuditType auditType = AuditType.getAuditType(item.log);
        if (null != auditType) {
            recorderMap.get(auditType).logger(item.getContent());
        }
    }

    boolean isRecording() {
        // True as soon as one per-type recorder reports running; false only when none do.
        return recorderMap.values().stream().anyMatch(AuditRecorder::isRunning);
    }

    Map<AuditType, AuditConsumer> getConsumerMap() {
        return consumerMap;
    }

    boolean consume(AuditLogBase log) {
        return consumer.consume(log);
    }

    public interface Consumer {
        boolean consume(AuditLogBase log);
    }

    public static class Item {
        AuditLogBase log;

        public Item(AuditLogBase log) {
            this.log = log;
        }

        public String getContent() {
            try {
                // If marshalling fails, the error is logged and an empty string is returned, which
                // record still passes on to the recorder.
                return JsonUtil.marshal(log);
            } catch (IOException e) {
                LOGGER.error("getJonStr failed.");
                return "";
            }
        }
    }
}
