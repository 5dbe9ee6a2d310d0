/*
 * Writes an application descriptor JSON to the path in APP_CONF_FILE and checks that the
 * AppVersionUtil singleton reads process ports, IR and MQ addresses, database types and UDS
 * resources from it. writeAppVersion is public and static because ServerConfReaderTest calls it to
 * set up the same descriptor. After a rewrite with another local port, the same singleton must
 * report the new port, so the reader has to see file changes and not keep its first read.
 */
package com.huawei.bsp.deploy.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.deploy.model.IpPortPair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class AppVersionUtilTest {
    /**
     * Only the local port of process svc-1-0 differs between calls; every other descriptor value
     * stays the same.
     */
    public static void writeAppVersion(String localPort) throws Exception {
        Path file = Paths.get(System.getenv("APP_CONF_FILE"));
        Files.createDirectories(file.getParent());
        String json = "{\"databases\":{\"appdb\":[{\"dbName\":\"appdb\",\"type\":\"postgresql\","
            + "\"serverName\":\"127.0.0.1\",\"port\":5432,\"user\":\"app\",\"passwd\":\"00\"}],"
            + "\"cache\":[{\"dbName\":\"cache\",\"type\":\"redis\",\"serverName\":\"127.0.0.1\",\"port\":6379,"
            + "\"user\":\"\",\"passwd\":\"\"}]},"
            + "\"processes\":{\"svc-1-0\":{\"local\":{\"ip\":\"127.0.0.1\",\"port\":\"" + localPort + "\"},"
            + "\"IR\":{\"ip\":\"127.0.0.1\",\"port\":\"32018\"},"
            + "\"MQ\":[{\"ip\":\"127.0.0.1\",\"port\":\"5671\"},{\"ip\":\"127.0.0.2\",\"port\":\"5672\"}],"
            + "\"loci\":[\"x\"],\"uds\":[{\"name\":\"IR\",\"path\":\"ir.sock\"}]}}}";
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        // Sets the modification time to one minute ago plus the port in milliseconds, so writes
        // with different ports get different timestamps even within one clock tick: 8443 gives now
        // minus 51557 ms, 9443 gives now minus 50557 ms, so the second write is newer.
        file.toFile().setLastModified(System.currentTimeMillis() - 60000 + Integer.parseInt(localPort));
    }

    @Test
    void readsDescriptorAndReloadsWhenTheFileChanges() throws Exception {
        writeAppVersion("8443");
        AppVersionUtil avu = AppVersionUtil.getInstance();
        assertEquals("8443", avu.getProcessLocalPort("svc-1-0"));
        IpPortPair ir = avu.getProcessIRAddress("svc-1-0");
        assertEquals("127.0.0.1:32018", ir.getIp() + ":" + ir.getPort());
        List<IpPortPair> mq = avu.getProcessMQAddress("svc-1-0");
        assertEquals("[127.0.0.1:5671, 127.0.0.2:5672]", mq.toString());
        // Either configured type is accepted, since the test does not fix which of the two
        // databases getDbType reports.
        assertTrue(Arrays.asList("postgresql", "redis").contains(avu.getDbType()));
        assertEquals(2, avu.getDbTypes().size());
        // The descriptor's uds path is relative, so the expected value is that path resolved
        // against UDS_ROOT_OSSUSER and canonicalized; the lookup by lower-case ir finds the entry
        // named IR.
        String uds = new File(System.getenv("UDS_ROOT_OSSUSER"), "ir.sock").getCanonicalPath();
        assertEquals(uds, avu.getResourceMeta("ir").getUds());
        assertTrue(avu.isTransferUds("IR"));
        assertFalse(avu.isTransferUds("other"));
        // An unknown process name yields an empty string rather than null.
        assertEquals("", avu.getProcessLocalPort("unknown"));
        assertSame(avu, AppVersionUtil.getInstance());

        // getInstance is called again after the rewrite, and the new port must show without
        // building another instance.
        writeAppVersion("9443");
        assertEquals("9443", AppVersionUtil.getInstance().getProcessLocalPort("svc-1-0"));
    }
}
