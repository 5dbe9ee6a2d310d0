/*
 * Replays audit records stored in one type's local file back through LocalAudit. Each JSON record
 * is unmarshalled to the type's model class and passed to audit.consume. The consumer counts
 * successes from the index the reader supplies, and the first failure is reported with that count.
 */
package com.huawei.bsp.biz.audit.gapi.local;

import com.huawei.bsp.biz.util.JsonUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * 消费本地文件日志.
 */
class AuditConsumer {
    private static final OssLog LOGGER = OssLogFactory.getLogger(AuditConsumer.class);

    private AuditType type;

    private LocalAudit audit;

    private FileObjectReader reader;

    AuditConsumer(LocalAudit audit, AuditType type, String pathCustom) {
        this.audit = audit;
        this.type = type;
        // Resolves to the type's directory followed by pathCustom, the same location AuditRecorder
        // writes to.
        this.reader = new FileObjectReader(FileUtils.getFile(type.getPath(), pathCustom));
    }

    void consume() {
        // The count starts at the batch's starting index and advances per consumed record. For
        // example, with index 10, two successes and a failing third record, ConsumeException
        // carries 12.
        reader.readRecords((logs, index) -> {
            int count = index;
            for (String log : logs) {
                try {
                    if (audit.consume(JsonUtil.unMarshal(log, type.getType()))) {
                        count++;
                    } else {
                        LOGGER.error("reSend log failed");
                        throw new FileObjectReader.ConsumeException("failed", count);
                    }
                } catch (IOException e) {
                    LOGGER.error("parse json failed", e);
                    throw new FileObjectReader.ConsumeException("failed", count);
                }
            }
        });
    }
}
