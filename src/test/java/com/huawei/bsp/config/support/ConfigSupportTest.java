/*
 * Unmarshals the config.xml resource into ConfigSupport with JAXB and reads nested configs and
 * typed parameters from the result.
 */
package com.huawei.bsp.config.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.huawei.bsp.config.Config;
import com.huawei.bsp.util.JaxbUtils;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class ConfigSupportTest {
    @Test
    void readsNestedConfigsAndTypedParams() throws Exception {
        Config cfg = JaxbUtils.unmarshal(ConfigSupportTest.class.getResource("/008_bsp/config.xml"),
            ConfigSupport.class);
        assertEquals("root", cfg.getName());
        Config db = cfg.getConfig("DB");
        assertEquals(5432, db.getInt("port"));
        // A key missing from the config returns the given default, 7.
        assertEquals(7, db.getInt("absent", 7));
        assertEquals(2.5, db.getDouble("ratio"));
        assertEquals(true, db.getBoolean("ssl"));
        assertEquals("127.0.0.1", db.getString("HOST"));
        assertEquals(Locale.US, cfg.getLocale("lang"));
        // An unknown child name yields null rather than an exception.
        assertNull(cfg.getConfig("none"));
    }
}
