/*
 * Prints the expiry dates of the CA certificate and the server certificate to the console and the
 * log on demand. The two queries are independent: each builds its own checker, calls doQuery, and
 * reports either the formatted date or an error line. A failed CA query therefore does not stop
 * the server query, and the instance holds no state between calls.
 */
package com.huawei.aamonitor.cert.executor;

import com.huawei.aamonitor.cert.check.impl.CADeadlineChecker;
import com.huawei.aamonitor.cert.check.impl.SSLDeadlineChecker;
import com.huawei.aamonitor.util.SystemToolUtil;
import com.huawei.aamonitor.util.log.LogbackUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Optional;

import org.apache.logging.log4j.Logger;

public class CertDeadlineQueryExecutor {
    private static final Logger LOGGER = LogbackUtil.getInstance();
    private static final CertDeadlineQueryExecutor INSTANCE = new CertDeadlineQueryExecutor();

    private CertDeadlineQueryExecutor() {

    }

    /**
     * 功能描述: 获取单例
     *
     * @return com.huawei.aamonitor.cert.executor.CertDeadlineQueryExecutor
     */
    public static CertDeadlineQueryExecutor getInstance() {
        return INSTANCE;
    }

    public void run() {
        // The pattern gives day-first output, e.g. 05/03/2030 14:00:00. format receives a Long,
        // which SimpleDateFormat treats as milliseconds since the epoch; the formatter is created
        // per call and never shared.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT);

        // 证书有效期查询
        LOGGER.info("Start to query ca deadline.");
        Optional<Long> caDeadLine = (new CADeadlineChecker()).doQuery();
        if (caDeadLine.isPresent()) {
            SystemToolUtil.println("CA certificate deadLine is: " + sdf.format(caDeadLine.get()));
            LOGGER.info("Finish to query ca deadline.");
        } else {
            SystemToolUtil.println("ERROR: query CA certificate deadLine failed.");
            LOGGER.error("Query CA certificate deadLine failed.");
        }

        LOGGER.info("Start to query server cert deadline.");
        Optional<Long> serverCertDeadLine = (new SSLDeadlineChecker()).doQuery();
        if (serverCertDeadLine.isPresent()) {
            SystemToolUtil.println("Server certificate deadLine is: " + sdf.format(serverCertDeadLine.get()));
            LOGGER.info("Finish to query server cert deadline.");
        } else {
            SystemToolUtil.println("ERROR: query server certificate deadLine failed.");
            LOGGER.error("Query Server certificate deadLine failed.");
        }
    }
}
