/*
 * Checks that the routing data source picks the database named in the thread's context holder
 * before the system property, and that asking for an unknown name by hand gives no connection. The
 * context and the property are both reset after each test, so no test starts with another's
 * routing.
 */
package com.huawei.bsp.mybatis.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.huawei.bsp.datasource.DataSourceTestSettings;

import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The routing DataSource takes the name from DbContextHolder, else from bsp.app.datasource.
 */
class BspDataSourceTest {
    @BeforeAll
    static void settings() throws Exception {
        DataSourceTestSettings.prepare();
    }

    @AfterEach
    void clear() {
        DbContextHolder.clear();
        // Cleared after every test so a leftover property cannot steer the routing of a later
        // test.
        System.clearProperty("bsp.app.datasource");
    }

    @Test
    void contextNameThenPropertyFallback() throws Exception {
        // The property names a database that must not be used here, so the first assert shows the
        // context name wins while it is set.
        System.setProperty("bsp.app.datasource", "nosuchdb");
        DbContextHolder.setDBName("appdb");
        assertEquals("appdb", catalog(new BspDataSource().getConnection()));

        DbContextHolder.clear();
        System.setProperty("bsp.app.datasource", "appdb");
        assertEquals("appdb", catalog(new BspDataSource().getConnection()));
        // An unknown database name yields null rather than an exception.
        assertNull(new BspDataSource().getDBConnection("nosuchdb"));
    }

    private static String catalog(Connection conn) throws Exception {
        // try-with-resources closes the connection once its catalog has been read.
        try (Connection c = conn) {
            return c.getCatalog();
        }
    }
}
