/*
 * Parses the appVersion JSON file once, in the constructor, into a Jackson tree, then into two
 * maps: databases keyed by dbName, and ProcessInfo objects keyed by process field name. Later
 * lookups read only these maps, except getFileVersion and getHOFSUDSSock, which read the retained
 * tree. If the path is null, the file cannot be read, or parsing fails five times, the maps stay
 * empty and the tree stays null. Socket resources listed in a process's "uds" array become
 * ResourceMeta objects. Each gets a path under one of two roots, chosen from the tenant and the
 * resource name.
 */
package com.huawei.bsp.deploy.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.deploy.constanst.FwConstanst;
import com.huawei.bsp.deploy.exception.DeployException;
import com.huawei.bsp.deploy.model.Database;
import com.huawei.bsp.deploy.model.IpPortPair;
import com.huawei.bsp.deploy.model.ProcessInfo;
import com.huawei.bsp.deploy.model.ResourceMeta;
import com.huawei.bsp.deploy.model.ResourceTemp;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.Json.JsonReader;
import com.huawei.bsp.util.Json.JsonReaderImpl;
import com.huawei.bsp.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads databases and processes from the appVersion.json file.
 */
public class AppVersionJson {

    private static final OssLog LOGGER = OssLogFactory
            .getLogger(AppVersionJson.class);

    /**
     * Converts each element of a process's "uds" array into a ResourceTemp.
     */
    private static final JsonReader READER = new JsonReaderImpl();

    private static final String TENANT_NAME = "TENANT_NAME";

    private static final String MANAGER_TENANT_NAME = "manager";
    private static final String LOCI = "loci";

    /**
     * Null until a parse succeeds; getFileVersion and getHOFSUDSSock read it directly.
     */
    private JsonNode rootNode = null;

    /**
     * Filled only during construction. ConcurrentHashMap iteration order is not the file order,
     * which matters to callers that take the first database.
     */
    private Map<String, Database> databases = new ConcurrentHashMap<String, Database>();

    private Map<String, ProcessInfo> processes = new ConcurrentHashMap<String, ProcessInfo>();

    public AppVersionJson(String appVersionJsonPath) throws DeployException {

        if (appVersionJsonPath == null) {
            return;
        }

        File file = new File(appVersionJsonPath);

        if (!file.exists() || !file.isFile() || !file.canRead()) {
            LOGGER.error(file.getName()
                    + "is not exists or can not read. Please check file name and its permission.");
            return;
        }
        // Up to five attempts, one second apart, follow an IOException; a successful read leaves
        // successed true and breaks at once.
        for (int i = 0; i < 5; i++) {// retry 5 times
            boolean successed = true;
            try {
                rootNode = JsonUtil.SIMPLE_OBJECT_MAPPER.readTree(file);
            } catch (IOException e) {
                LOGGER.error("Get json rootNode fail and retry {}", i);
                successed = false;
                try {
                    // An interrupt only cuts the wait short; the loop still goes on to the next
                    // attempt.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    LOGGER.error("Get json rootNode fail and Interrupted");
                }
            }
            if(rootNode != null || successed){
                break;
            }
        }
        // After five failed reads the object keeps empty maps and no tree.
        if (rootNode == null) {
            return;
        }
        init();
    }

    private void init() {
        initDatabases();
        initProcesses();
    }

    private void initDatabases() {
        JsonNode dbsNode = rootNode
                .get(FwConstanst.APPVERSION.DATABASES);

        if (dbsNode == null) {
            LOGGER.warn("databases is empty");
            return;
        }

        // Expected shape: "databases": {"group": [{"dbName": ..., "type": ..., ...}, ...], ...}.
        // Every array under every group is flattened into one map.
        Iterator<String> fieldNames = dbsNode.fieldNames();
        while (fieldNames.hasNext()) {

            String fieldName = fieldNames.next();
            JsonNode dbArraysNode = dbsNode.get(fieldName);
            if (dbArraysNode == null) {
                LOGGER.error(fieldName + "is empty");
                return;
            }
            Iterator<JsonNode> elements = dbArraysNode.elements();
            while (elements.hasNext()) {
                JsonNode dbNode = elements.next();
                if (dbNode == null) {
                    continue;
                }
                String strMapKey = null;
                // Entries without dbName are skipped, and when a dbName appears twice the last
                // entry read is kept.
                if (dbNode.get("dbName") != null) {
                    strMapKey = dbNode.get("dbName").asText();
                    Database dbase = getDbObject(dbNode, strMapKey);
                    databases.put(strMapKey,dbase);
                }
            }
        }
    }

    private void initProcesses() {

        JsonNode processesNode = rootNode
                .get(FwConstanst.APPVERSION.PROCESSES);
        // A file with no processes field leaves the map empty, and getProcessInfo then returns
        // null for every name.
        if (processesNode == null) {
            LOGGER.warn("processes is empty.");
            return;
        }

        Iterator<String> fieldNames = processesNode
                .fieldNames();
        while (fieldNames.hasNext()) {

            String fieldName = fieldNames.next();
            JsonNode processNode = processesNode.get(fieldName);

            if (processNode == null) {
                continue;
            }

            // Each field of "processes" is one process; its field name becomes both the map key
            // and the ProcessInfo name.
            ProcessInfo processInfo = getProcessObject(processNode, fieldName);
            processes.put(fieldName, processInfo);
        }
    }

    public String getFileVersion() {

        return rootNode.get(FwConstanst.APPVERSION.FILE_VERSION).asText();
    }

    public Database getDatabase(String name) {

        return databases.get(name);
    }

    public Collection<Database> getAllDataBase() {
        if (databases.size() > 0) {
            return Collections.unmodifiableCollection(databases.values());
        }

        return new LinkedList<Database>();
    }

    public ProcessInfo getProcessInfo(String processName) {

        if (processName == null) {
            LOGGER.error("the param processName is null");
            return null;
        }

        return processes.get(processName);
    }

    public ResourceMeta getResourceMeta(String processName, String resourceName) {
        if( null == (processes.get(processName))) {
            return null;
        }
        return processes.get(processName).getResourceMeta(resourceName);
    }

    /**
     * initDatabases passes dbNode's own dbName as dbInstanceName, so both get the same text. type,
     * serverName, port, user and passwd must all be present, because JsonNode.get returns null for
     * an absent field and calling asText on that null throws NullPointerException.
     */
    private Database getDbObject(JsonNode dbNode, String dbInstanceName) {

        Database db = new Database();
        db.setDbInstanceName(dbInstanceName);
        db.setDbName(dbNode.get("dbName").asText());
        db.setType(dbNode.get("type").asText());
        db.setServerName(dbNode.get("serverName").asText());
        db.setPort(dbNode.get("port").asInt());
        db.setUser(dbNode.get("user").asText());
        db.setXxx(dbNode.get("passwd").asText());
        return db;
    }

    private ProcessInfo getProcessObject(JsonNode processNode,
            String processName) {

        ProcessInfo info = new ProcessInfo();
        info.setName(processName);

        Iterator<String> fieldNames = processNode
                .fieldNames();
        while (fieldNames.hasNext()) {

            String fieldName = fieldNames.next();

            // MQ, uds and loci have fixed meanings. Any other container field is read as an
            // endpoint, e.g. "local": {"ip": "host1", "port": "8080"} becomes value "local" ->
            // (host1, 8080); scalar fields are ignored.
            if ("MQ".equals(fieldName)) {
                info.setMQAddress(getProcessMQAddress(processNode));
            } else if ("uds".equals(fieldName)) {
                // Each element is converted on its own, so an element that fails yields null and
                // is dropped without stopping the rest.
                for (int i = 0; i < processNode.get(fieldName).size(); i++) {
                    ResourceMeta resourceMeta = this.getResourceInfo(processNode, i);
                    if (resourceMeta != null) {
                        // Keys are lowercased with Locale.ENGLISH so they do not depend on the
                        // default locale; AppVersionUtil lowercases the same way before looking
                        // up.
                        info.setResourceMeta(resourceMeta.getName().toLowerCase(Locale.ENGLISH), resourceMeta);
                    }
                }
            } else if (LOCI.equals(fieldName)) {
                // loci 字段不是地址信息，跳过
            } else if (processNode.get(fieldName).isContainerNode()) {
                // Each such field must be an object holding ip and port, since JsonNode.get
                // returns null for an absent child.
                String ip = processNode.get(fieldName).get("ip").asText();
                String port = processNode.get(fieldName).get("port").asText();
                info.setValue(fieldName, ip, port);
            }
        }

        return info;
    }

    private List<IpPortPair> getProcessMQAddress(JsonNode processNode) {

        List<IpPortPair> mqAddress = new ArrayList<IpPortPair>();

        JsonNode mqNode = processNode.get("MQ");
        if (mqNode == null) {
            LOGGER.error("Get MQ Node fail");
            return mqAddress;
        }
        // MQ may be an array of {ip, port} objects or a single such object; both forms give a
        // list, a single object yielding a one-element list.
        if (mqNode.isArray()) {
            Iterator<JsonNode> mqElements = mqNode
                    .elements();
            while (mqElements.hasNext()) {
                JsonNode mqElement = mqElements.next();
                if (mqElement == null) {
                    continue;
                }
                String ip = mqElement.get("ip").asText();
                String port = mqElement.get("port").asText();
                mqAddress.add(new IpPortPair(ip, port));
            }
        } else {
            String ip = mqNode.get("ip").asText();
            String port = mqNode.get("port").asText();
            mqAddress.add(new IpPortPair(ip, port));
        }

        return mqAddress;

    }

    private ResourceMeta getResourceInfo(JsonNode processNode, int i) {

        ResourceMeta resourceMeta = null;
        try {
            // Any failure, from mapping the element to building its path, is caught below and
            // turned into a null result.
            ResourceTemp  temp = READER.readValue(
                    processNode.get("uds").get(i), ResourceTemp.class);
            resourceMeta = converResource(temp);
            
        } catch (Exception e) {
            LOGGER.error("didn't find valid resource in appVersion file of {}");
        }
        return resourceMeta;
    }
    private ResourceMeta converResource(ResourceTemp resourceTemp) {

        SystemEnvVariablesImpl systemEnvVariablesImpl = new SystemEnvVariablesImpl();
        String usrPath = null;
        // The path goes under the ossuser socket root unless the TENANT_NAME environment variable
        // is "manager" or the resource is woodpeckeragent or serviceawarewatchagent, ignoring
        // case. For example, tenant "t1" with name "ir" and path "ir.sock" gives
        // getOssuserUdsRoot() + separator + "ir.sock".
        if(!MANAGER_TENANT_NAME.equals(SystemUtil.getenv(TENANT_NAME)) && 
                (!"woodpeckeragent".equalsIgnoreCase(resourceTemp.getName())
                && !"serviceawarewatchagent".equalsIgnoreCase(resourceTemp.getName()))){
            usrPath = systemEnvVariablesImpl.getOssuserUdsRoot() + File.separator + resourceTemp.getPath();
        } else {
            usrPath = systemEnvVariablesImpl.getUdsRoot() + File.separator + resourceTemp.getPath();
        }
        return ResourceMeta.builder().uds(usrPath).name(resourceTemp.getName()).build();
    }

    //appversion文件hofs字段格式为：
    //"hofs": {
    //"uds": "<sock文件路径>"
    //}
    String getHOFSUDSSock(){
        // Every failure path returns an empty string rather than null, so callers can test the
        // result with isEmpty or isBlank.
        if(rootNode ==null){
            LOGGER.warn("this rootNode is empty.");
            return "";
        }
        JsonNode hofsNode = rootNode.get(FwConstanst.APPVERSION.HOFS);
        if(hofsNode==null){
            LOGGER.warn("hofs is empty.");
            return "";
        }
        try{
            // A hofs object without a uds child makes get return null; the resulting exception is
            // caught and yields an empty string.
            return hofsNode.get("uds").asText();
        } catch (Exception e){
            return "";
        }
    }

}
