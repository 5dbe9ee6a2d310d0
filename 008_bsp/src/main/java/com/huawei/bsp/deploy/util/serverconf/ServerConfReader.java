/*
 * Builds a map from web server name to ServerConf, filled lazily on the first getServerConfs call.
 * When no config file was given or the file does not exist, entries come from the environment
 * builder's WebServerConf list. Each of those is translated into fixed property keys, an
 * X-Frame-Options header and one ConnectorConf per connector. Otherwise the XML file is parsed and
 * each named webserver element is walked for property, responseHeaders and connectors children.
 * readServer, parseResponseHeaders, readHeader and readConnector turn those children into
 * ServerConf, HeaderConf and ConnectorConf objects, and getNodeValue yields null for any missing
 * attribute.
 */
package com.huawei.bsp.deploy.util.serverconf;

import com.huawei.bsp.deploy.def.ServerConnector;
import com.huawei.bsp.deploy.def.WebServerConf;
import com.huawei.bsp.deploy.util.AppVersionUtil;
import com.huawei.bsp.deploy.util.EnvConfBuilderFactory;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.XXEUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ServerConfReader {
    private static final OssLog LOGGER = OssLogFactory.getLogger(ServerConfReader.class);

    private File confPath;

    /**
     * Stays null until the first getServerConfs call. After that it is never rebuilt, even when
     * reading found nothing, so later calls return the same possibly empty map.
     */
    private Map<String, ServerConf> serverMap = null;

    public ServerConfReader() {
    }

    public ServerConfReader(File file) {
        this.confPath = file;
    }

    public Map<String, ServerConf> getServerConfs() {
        if (serverMap == null) {
            // The map must exist before readConfig runs, because readConfig and its helpers put
            // entries straight into this field. The caller receives this same field object.
            this.serverMap = new HashMap<String, ServerConf>();
            readConfig();
        }

        return this.serverMap;
    }

    private void readConfig() {
        // Both a null path and a path that does not exist use the builder. A null or empty list
        // from it leaves the map empty.
        if ((this.confPath == null) || (!confPath.exists())) {
            List<WebServerConf> serverConfs = EnvConfBuilderFactory.getBuilderInstance().buildWebServersConf();
            if ((serverConfs == null) || (serverConfs.isEmpty())) {
                return;
            }
            LOGGER.error("use class extend serverconfs.");
            initExtendServerConf(serverConfs);
            return;
        }
        try {
            LOGGER.error("use config file serverconfs.");
            DocumentBuilderFactory factory = XXEUtil.createDocumentBuilderFactory();
            DocumentBuilder db = factory.newDocumentBuilder();
            Document doc = db.parse(this.confPath);

            NodeList nodeList = doc.getElementsByTagName("webserver");
            // Every webserver element in the document is read. One without a name attribute is
            // skipped, and a later element with the same name replaces an earlier one.
            for (int index = 0; index < nodeList.getLength(); index++) {
                String svrName = getNodeValue(nodeList.item(index), "name");
                if (svrName == null) {
                    continue;
                }
                ServerConf svrConf = readServer(nodeList.item(index));
                svrConf.setName(svrName);
                this.serverMap.put(svrName, svrConf);
            }
        } catch (ParserConfigurationException e) {
            // These failures arise while creating the builder or parsing, before any entry is
            // added. The map therefore stays empty and no exception reaches the caller.
            LOGGER.error("loadArtifacts error: {}", e);
        } catch (SAXException e) {
            LOGGER.error("loadArtifacts error: {}", e);
        } catch (IOException e) {
            LOGGER.error("loadArtifacts error: {}", e);
        }
    }

    private void initExtendServerConf(List<WebServerConf> serverConfs) {
        for (WebServerConf conf : serverConfs) {
            if (conf == null) {
                continue;
            }

            ServerConf serverConf = new ServerConf();
            serverConf.setName(conf.getName());
            // Numeric and boolean settings are stored as their String.valueOf text; for example, a
            // max thread count of 200 becomes "200".
            serverConf.getProperties().put("threadpool.thread.max", String.valueOf(conf.getMaxThread()));
            serverConf.getProperties().put("threadpool.queue.max", String.valueOf(conf.getMaxQueue()));
            serverConf.getProperties().put("roa.server.ip.white.list.enable", String.valueOf(conf.enableIpWhite()));
            serverConf.getProperties().put("roa.server.ip.white.list", conf.getIpWhiteListString());
            serverConf.getProperties().put("oss.roa.useWebPool", String.valueOf(conf.isUseWebPool()));
            serverConf.getProperties().put("oss.roa.useWebPool.size", String.valueOf(conf.getUseWebPoolNum()));

            // Every server built from the builder gets X-Frame-Options set to SAMEORIGIN.
            // File-based servers get only the headers listed in the file.
            HeaderConf xFrameOptions = new HeaderConf();
            xFrameOptions.setName("X-Frame-Options");
            xFrameOptions.setValue("SAMEORIGIN");
            serverConf.addResponseHeader("X-Frame-Options", xFrameOptions);

            List<ServerConnector> conns = conf.getConnectors();
            // Connectors are keyed by name, so two with the same name leave only the last one.
            // Unlike the file path, no allowedModel filter applies here.
            for (ServerConnector connector : conns) {
                ConnectorConf httpConnectorConf = new ConnectorConf();
                String name = connector.getConnectorName();
                String type = connector.getProtocolType();
                String allowedModel = connector.getAllowedModel();
                httpConnectorConf.setName(name);
                httpConnectorConf.setType(type);
                httpConnectorConf.setAllowedModel(allowedModel);

                String ip = connector.getIP();
                httpConnectorConf.getProperties().put("ip", ip);
                String port = connector.getPort();
                httpConnectorConf.getProperties().put("port", port);
                httpConnectorConf.getProperties().put("needregister",
                    Boolean.toString(connector.isNeedRegister()));
                httpConnectorConf.getProperties().put("maxAcceptor",
                    String.valueOf(connector.getMaxAcceptor()));

                serverConf.getConnectors().put(name, httpConnectorConf);
                LOGGER.warn("server conf ip {}, port {}.", ip, port);
            }

            // Null entries were skipped above. Servers sharing a name overwrite each other, the
            // last one in list order winning.
            serverMap.put(conf.getName(), serverConf);
        }
    }

    private ServerConf readServer(Node node) {
        ServerConf svrConf = new ServerConf();
        NodeList propertyNodes = node.getChildNodes();
        for (int propertyIndex = 0; propertyIndex < propertyNodes.getLength(); propertyIndex++) {
            Node propertyNode = propertyNodes.item(propertyIndex);
            // Children are matched by exact node name, so text and comment nodes between elements
            // match none of the three checks and are ignored.
            if (propertyNode.getNodeName().compareTo("property") == 0) {
                Element childElement = (Element) propertyNodes.item(propertyIndex);
                Map<String, String> properties = svrConf.getProperties();
                properties.put(childElement.getAttribute("name"), childElement.getAttribute("value"));
            }

            if (propertyNode.getNodeName().compareTo("responseHeaders") == 0) {
                parseResponseHeaders(propertyNode, svrConf);
            }

            if (propertyNode.getNodeName().compareTo("connectors") == 0) {
                NodeList connectorNode = propertyNode.getChildNodes();
                for (int connectorIndex = 0; connectorIndex < connectorNode.getLength(); connectorIndex++) {
                    if (connectorNode.item(connectorIndex).getNodeName().compareTo("connector") != 0) {
                        continue;
                    }
                    // A connector element without a name attribute is skipped before it is read.
                    String connectorName = getNodeValue(connectorNode.item(connectorIndex), "name");
                    if (connectorName == null) {
                        continue;
                    }
                    ConnectorConf connectorConf = readConnector(connectorNode.item(connectorIndex));

                    String allowedModel = connectorConf.getAllowedModel();
                    // A connector is kept when its allowedModel is absent, empty or blank, or when
                    // it equals what getProperty returns for ipModel. For example, allowedModel
                    // "ipv6" with ipModel "ipv4" drops the connector.
                    if ((allowedModel == null) || (allowedModel.trim().isEmpty())
                            || (allowedModel.equals(connectorConf.getProperty("ipModel")))) {
                        svrConf.getConnectors().put(connectorName, connectorConf);
                    }
                }
            }
        }
        return svrConf;
    }

    private void parseResponseHeaders(Node node, ServerConf svrConf) {
        NodeList headerNode = node.getChildNodes();
        for (int headerIndex = 0; headerIndex < headerNode.getLength(); headerIndex++) {
            if (headerNode.item(headerIndex).getNodeName().compareTo("header") != 0) {
                continue;
            }
            // Headers lacking a name attribute are skipped. The rest are added in document order
            // through addResponseHeader.
            String headerName = getNodeValue(headerNode.item(headerIndex), "name");
            if (headerName == null) {
                continue;
            }
            HeaderConf headerConf = readHeader(headerNode.item(headerIndex));
            svrConf.addResponseHeader(headerName, headerConf);
        }
    }

    private HeaderConf readHeader(Node node) {
        HeaderConf headerConf = new HeaderConf();
        // Name and value come from attributes and are null when absent. Nested property elements
        // become header properties, and a repeated property name keeps the last value.
        String name = getNodeValue(node, "name");
        String value = getNodeValue(node, "value");
        headerConf.setName(name);
        headerConf.setValue(value);

        NodeList propertyNodes = node.getChildNodes();
        for (int propertyIndex = 0; propertyIndex < propertyNodes.getLength(); propertyIndex++) {
            Node propertyNode = propertyNodes.item(propertyIndex);
            if (propertyNode.getNodeName().compareTo("property") == 0) {
                Element childElement = (Element) propertyNodes.item(propertyIndex);
                headerConf.addProperty(childElement.getAttribute("name"), childElement.getAttribute("value"));
            }
        }
        return headerConf;
    }

    private ConnectorConf readConnector(Node node) {
        ConnectorConf connectorConf = new ConnectorConf();
        String name = getNodeValue(node, "name");
        String type = getNodeValue(node, "type");
        // allowedModel stays null when the attribute is absent, which readServer treats as
        // permitting the connector.
        String allowedModel = getNodeValue(node, "allowedModel");
        connectorConf.setName(name);
        connectorConf.setType(type);
        connectorConf.setAllowedModel(allowedModel);

        NodeList propertyNodes = node.getChildNodes();
        for (int propertyIndex = 0; propertyIndex < propertyNodes.getLength(); propertyIndex++) {
            Node propertyNode = propertyNodes.item(propertyIndex);
            if (propertyNode.getNodeName().compareTo("property") == 0) {
                Element childElement = (Element) propertyNodes.item(propertyIndex);
                String nameValue = childElement.getAttribute("name");
                String value = childElement.getAttribute("value");

                // A port prefixed with "c" is used as written; otherwise the process's local port wins if set.
                if ("port".equals(nameValue)) {
                    // getAttribute returns an empty string for a missing value attribute, so an
                    // absent value also takes the process-port path. Example: "c8080" yields
                    // "8080". Plain "8080" is replaced by the process local port unless that
                    // lookup returns an empty string, in which case "8080" is kept.
                    if ((value == null) || (!value.startsWith("c"))) {
                        String appVerDefValue = AppVersionUtil.getInstance().getProcessLocalPort(AppVersionUtil.getProcessName());
                        if (!"".equals(appVerDefValue)) {
                            value = appVerDefValue;
                        }
                    } else {
                        value = value.substring(1);
                    }
                    LOGGER.error("init jetty port: " + value);
                }
                // Every property, including the adjusted port, is stored under its name attribute.
                // A repeated name keeps the last value.
                connectorConf.getProperties().put(nameValue, value);
            }
        }
        return connectorConf;
    }

    private String getNodeValue(Node node, String attrName) {
        // Callers pass only element nodes found by tag or node name, so the attribute map is
        // present. A missing attribute returns null rather than an empty string.
        Node attrNode = node.getAttributes().getNamedItem(attrName);
        if (attrNode == null) {
            return null;
        }
        return attrNode.getNodeValue();
    }

}
