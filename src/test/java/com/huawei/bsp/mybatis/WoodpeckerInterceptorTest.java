/*
 * Builds a MyBatis configuration over BspDataSource with WoodpeckerInterceptor installed, starts a
 * traced server request, runs a select and an update inside it, and reads the span sent to a local
 * agent over a Unix domain socket. The socket path comes from the woodpeckeragent resource of the
 * application descriptor, so TalcAgentStub listens where the tracker sends. The settings are
 * prepared first, and bsp.app.datasource selects the appdb database.
 */
package com.huawei.bsp.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.datasource.DataSourceTestSettings;
import com.huawei.bsp.deploy.util.AppVersionUtil;
import com.huawei.bsp.mybatis.datasource.BspDataSource;
import com.huawei.talc.TalcTestSettings;
import com.huawei.talc.api.AppPoint;
import com.huawei.talc.api.Tracker;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.api.TrackerFactory;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talcagent.TalcAgentStub;

import java.nio.file.Paths;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.api.Test;

/**
 * The MyBatis plug-in records a db sub-span for a query and an update of a traced request.
 */
class WoodpeckerInterceptorTest {
    public interface Mapper {
        @Select("select current_user")
        String user();

        @Update("create temp table if not exists t001 (v int)")
        int create();
    }

    @Test
    void queryAndUpdateRecordSpans() throws Exception {
        // The tracing settings include db_enable=1, which the two database sub-spans checked below
        // depend on.
        TalcTestSettings.prepare("test-talc-001", "db_enable=1", true);
        DataSourceTestSettings.prepare();
        System.setProperty("bsp.app.datasource", "appdb");
        Configuration cfg = new Configuration(new Environment("test", new JdbcTransactionFactory(),
                new BspDataSource()));
        cfg.addInterceptor(new WoodpeckerInterceptor());
        cfg.addMapper(Mapper.class);

        String socket = AppVersionUtil.getInstance().getResourceMeta("woodpeckeragent").getUds();
        // The agent is started before the session opens; both close at the end of the block in
        // reverse order.
        try (TalcAgentStub agent = new TalcAgentStub(Paths.get(socket)).start();
             SqlSession session = new SqlSessionFactoryBuilder().build(cfg).openSession(true)) {
            TrackerContext context = new TrackerContext();
            context.setTraceID("3001");
            context.setSpanID("3002");
            context.setSampling(true);
            AppPoint ap = new AppPoint();
            ap.setAppName("demo");
            ap.setProcessName("p");
            Context.addSampling("1");
            Tracker server = TrackerFactory.getServerTracker();
            server.begin(context, ap, "http", "/rest/demo/v1/orders", "/rest/demo/v1/orders", "GET");
            Mapper mapper = session.getMapper(Mapper.class);
            // The select returns the connected database user, bsp.
            assertEquals("bsp", mapper.user());
            // The statement runs through @Update, so its sub-span method is update even though it
            // creates a table.
            mapper.create();
            server.end(true, 200);

            // The span arrives after end returns; the loop waits up to 100 times 100 ms for the
            // first one.
            for (int i = 0; i < 100 && agent.spanLogs().isEmpty(); i++) {
                Thread.sleep(100);
            }
            JsonNode subSpans = new ObjectMapper().readTree(agent.spanLogs().get(0)).get("subSpan");
            // Sub-spans follow execution order, query first and update second; the update has
            // objectId bsp and kind db.
            assertEquals(2, subSpans.size(), subSpans.toString());
            assertEquals("query", subSpans.get(0).get("method").asText());
            assertEquals("update", subSpans.get(1).get("method").asText());
            assertEquals("bsp", subSpans.get(1).get("objectId").asText());
            assertEquals("db", subSpans.get(1).get("kind").asText());
        }
    }
}
