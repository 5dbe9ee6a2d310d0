/*
 * Writes tracing data as JSON through log4j loggers. saveTalcMessage turns each SpanData of a Set
 * into TalcData and logs it on "com.huawei.talc", and saveTraceMessage serializes any object onto
 * "com.huawei.sla". Failures go to "com.huawei.cbblog" as the exception message, and both methods
 * return 0.
 */
package com.huawei.talc.save;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.talc.bean.TalcData;
import com.huawei.talc.impl.SpanData;
import com.huawei.talc.save.filesave.TalcLoggerFactory;

import java.util.Set;

import org.apache.logging.log4j.Logger;

public class FileSave extends Save {
    private  ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public int saveTalcMessage(final Object message) {
        // Any argument that is not a Set returns 0 with nothing written. Inside a Set, a failing
        // span is logged and the loop moves on.
        if (! (message instanceof Set)) {
            return 0;
        }

        Set<SpanData> set = (Set<SpanData>) message;
        for (SpanData spanData : set) {
            try {
                TalcData tdata = spanData.toTalcData();
                TalcSaveLogger.LOGGER.error(objectMapper.writeValueAsString(tdata));
            }catch (Exception e) {
                CbbSaveLogger.LOGGER.error(e.getMessage());
            }
        }
        return 0;
    }

    @Override
    public int saveTraceMessage(final Object message) {
        try {
            TraceSaveLogger.LOGGER.error(objectMapper.writeValueAsString(message));
        }catch (Exception e) {
            CbbSaveLogger.LOGGER.error(e.getMessage());
        }
        return 0;
    }

    /**
     * Each logger sits in its own nested class, so it is created only when that class is first
     * used.
     */
    static class TalcSaveLogger {
        private static final Logger LOGGER = TalcLoggerFactory.getLogger("com.huawei.talc");
    }

    static class TraceSaveLogger {
        private static final Logger LOGGER = TalcLoggerFactory.getLogger("com.huawei.sla");
    }

    public static class CbbSaveLogger {
        public static final Logger LOGGER = TalcLoggerFactory.getLogger("com.huawei.cbblog");

        public static Logger logger() {
            return LOGGER;
        }
    }

}
