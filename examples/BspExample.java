/*
 * Sets up logging into a work directory and prints the process environment. It then writes an
 * appversion.json descriptor for the current process name and points APP_CONF_FILE at it unless
 * the environment already sets it. Next it queries that descriptor through AppVersionUtil and
 * reads the default web-server connector. Last, it checks a local time close to a daylight-saving
 * change.
 */
package examples;

import com.huawei.bsp.as.time.DaylightTimeUtil;
import com.huawei.bsp.deploy.model.IpPortPair;
import com.huawei.bsp.deploy.util.AppVersionUtil;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.serverconf.ConnectorConf;
import com.huawei.bsp.deploy.util.serverconf.ServerConfReader;
import com.huawei.bsp.log.Config4Log4j;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

/**
 * Example of 008_bsp: log4j2 set-up and the OssLog facade, the deployment environment, the appversion descriptor,
 * the web-server connectors and the daylight-saving helper. Writes under target/bsp-example.
 * Run with OSS_LANG=en_US PROCESS_NAME=svc NODE_ID=1 PROCESS_SLOT=0 (see the README).
 */
public final class BspExample {
    private BspExample() {
    }

    public static void main(String[] args) throws Exception {
        // The canonical form makes the printed log and descriptor paths absolute.
        File work = new File("target/bsp-example").getCanonicalFile();
        Config4Log4j.getInstance().conf4Log4j(new File(work, "log"));
        OssLog log = OssLogFactory.getLogger(BspExample.class);
        log.info("bsp example starts, process {}", DefaultEnvUtil.getProcessName());
        log.debug("not written: the default com.huawei level is info");
        System.out.println("log file: " + new File(work, "log/app.log") + " exists="
            + new File(work, "log/app.log").exists());
        System.out.println("process name: " + DefaultEnvUtil.getProcessName() + ", locale: "
            + DefaultEnvUtil.getOssLocale());

        File appVersion = new File(work, "appversion.json");
        // The descriptor is keyed by DefaultEnvUtil's process name. The lookups below use
        // AppVersionUtil.getProcessName, so they find this entry only when both name the same
        // process.
        String json = "{\"processes\":{\"" + DefaultEnvUtil.getProcessName() + "\":{"
            + "\"local\":{\"ip\":\"127.0.0.1\",\"port\":\"18443\"},\"IR\":{\"ip\":\"127.0.0.1\",\"port\":\"32018\"}}},"
            + "\"databases\":{\"appdb\":[{\"dbName\":\"appdb\",\"type\":\"postgresql\",\"serverName\":\"127.0.0.1\","
            + "\"port\":5432,\"user\":\"app\",\"passwd\":\"\"}]}}";
        Files.write(appVersion.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // The system property is set to the written file only when the environment does not define
        // APP_CONF_FILE. Otherwise the property is left untouched.
        if (System.getenv("APP_CONF_FILE") == null) {
            System.setProperty("APP_CONF_FILE", appVersion.getPath());
        }
        // AppVersionUtil is obtained only after the descriptor file and the property are in place.
        AppVersionUtil avu = AppVersionUtil.getInstance();
        IpPortPair ir = avu.getProcessIRAddress(AppVersionUtil.getProcessName());
        // getProcessIRAddress may return null, and the print then shows null instead of failing.
        System.out.println("local port: " + avu.getProcessLocalPort(AppVersionUtil.getProcessName())
            + ", IR: " + (ir == null ? null : ir.getIp() + ":" + ir.getPort()) + ", db type: " + avu.getDbType());

        // ServerConfReader is built with null and reads the httpsport connector of the server conf
        // named default.
        ConnectorConf https = new ServerConfReader(null).getServerConfs().get("default").getConnectors()
            .get("httpsport");
        System.out.println("default web connector: " + https.getType() + "://" + https.getProperty("ip") + ":"
            + https.getProperty("port"));

        TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
        // The string names a local time in the hour that occurs twice in Berlin when daylight
        // saving ends. judgeDaylightTime reports its kind, and getTime reports the instants it can
        // denote.
        System.out.println("2023-10-29 02:30:00 in Berlin: kind " + DaylightTimeUtil.judgeDaylightTime(
            "2023-10-29 02:30:00", berlin) + ", instants " + DaylightTimeUtil.getTime("2023-10-29 02:30:00", berlin));
    }
}
