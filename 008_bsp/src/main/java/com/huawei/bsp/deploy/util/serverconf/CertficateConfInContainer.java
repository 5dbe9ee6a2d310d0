/*
 * Answers certificate-store property lookups from a built-in JSON manifest template instead of a
 * manifest file. Every key and store password slot in the template is filled with the text of a
 * cert_pwd file under the SSL root directory for the configured type. Each getProperty call
 * rereads that file, escapes it, formats the template and parses it again, so nothing is cached
 * between calls.
 */
package com.huawei.bsp.deploy.util.serverconf;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.as.util.IOUtil;
import com.huawei.bsp.deploy.util.SystemEnvVariablesImpl;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class CertficateConfInContainer implements ICertificateConf {
    private static OssLog logger = OssLogFactory.getLog(CertficateConfInContainer.class);
    private String type = TYPE_INTERNAL;
    SystemEnvVariablesImpl systemEnvVariablesImpl = new SystemEnvVariablesImpl();

    /**
     * The template has four %s slots, for the trust.jks store pass, the server_key.pem key pass,
     * and the server.p12 key and store pass. The two .cer entries carry no password fields.
     */
    String manifest = "{\"filelist\": { \"trust.jks\": { \"storeType\": \"JKS\", \"storePass\": \"%s\"}, " +
        "\"server_key.pem\": {\"keyPass\": \"%s\", \"storeType\": \"PKCS1\", \"format\": \"PEM\"}, " +
        "\"server.p12\": { \"keyPass\": \"%s\", \"storeType\": \"PKCS12\", \"storePass\": \"%s\"}," +
        " \"trust.cer\": { \"storeType\": \"X509\", \"format\": \"PEM\"}, \"server.cer\": { \"storeType\": \"X509\", " +
        "\"format\": \"PEM\"}}}";

    public CertficateConfInContainer(String type) {
        this.type = type;
    }

    public String getProperty(String certType, String property) {
        String pass = getPass();
        if (pass != null) {
            // Trailing CR and LF characters are stripped, so a file saved with a final newline
            // still gives the bare password. JSON escaping then turns characters such as a quote
            // or backslash into escape sequences, so they cannot break the template's syntax.
            pass = new String(JsonStringEncoder.getInstance().quoteAsString(StringUtils.stripEnd(pass, "\r\n")));
        }
        // The same password text goes into all four slots, in template order.
        String content = String.format(Locale.ENGLISH, manifest, pass, pass, pass, pass);
        ObjectMapper mapper = new ObjectMapper();

        JsonNode node;
        try {
            node = mapper.readTree(content);
            JsonNode certTypeNode = node.get("filelist").get(certType);
            // An unknown file name such as "other.jks" is logged and returns null.
            if (certTypeNode == null) {
                logger.error("not cert type found" + certType);
                return null;
            }

            return certTypeNode.get(property).asText();
        } catch (IOException e) {
            logger.error("Read tree fail");
            return null;
        }
    }

    private String getPass() {
        // The path is the SSL root, then the type given to the constructor, then cert_pwd, joined
        // with the platform separator.
        String path = systemEnvVariablesImpl.getSslRoot() + File.separator + type + File.separator + "cert_pwd";
        return IOUtil.readFileContent(path);
    }
}
