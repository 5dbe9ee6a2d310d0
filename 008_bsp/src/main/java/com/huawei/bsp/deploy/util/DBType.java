package com.huawei.bsp.deploy.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.as.util.IOUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** This class is used to find database type
 */
public class DBType {
    private static final OssLog LOGGER = OssLogFactory.getLogger(DBType.class);

    /**
     * Records get databases value from appversion file then return value
     * Using getDBPath to help get values about type from files about databases and redis
    */
    public String getDbType() {
        // The databases file is checked first; the redis file is read only when that yields no
        // type.
        String database = SystemEnvVarFromK8SDeployment.getDBPath("databases");
        if (new File(database).isFile() && new File(database).exists()) {
            String dbType = getDbValuesFromAppversion(database, "type");
            if (!dbType.isEmpty()) {
                return dbType;
            }
        }

        String redis = SystemEnvVarFromK8SDeployment.getDBPath("redis");
        if (new File(redis).isFile() && new File(redis).exists()) {
            String dbType = getDbValuesFromAppversion(redis, "type");
            if (!dbType.isEmpty()) {
                return dbType;
            }
        }
        // Empty string, never null, when neither file exists or neither gives a type.
        return "";
    }

    // Use ObjectMapper to get file content about databases
    public static String getDbValuesFromAppversion(String database,  String values) {


        ObjectMapper mapper = new ObjectMapper();
        try {
            // Lets the appversion files use single-quoted JSON strings.
            mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
            JsonNode node = mapper.readTree(IOUtil.readFileContent(database));
            // The redis file is also looked up under the "databases" key, so both files must share
            // this layout.
            if (node != null && node.has("databases")) {
                Iterator<String> dbs;
                // take the first database entry
                dbs = node.get("databases").fieldNames();
                if (!dbs.hasNext()) {
                    return "";
                }
                // Only the first name under "databases" is used, and only the first element of its
                // array.
                String dbName = dbs.next();
                // Example: {'databases':{'x':[{'type':'t'}]}} with values "type" returns "t".
                return node.get("databases").get(dbName).get(0).get(values).asText();
            } else {
                LOGGER.error("app version invaild");
            }
        } catch (IOException e) {
            LOGGER.error("Read tree fail");
            return "";
        }
        return "";
    }

    /**
     * Records get databases value from appversion file then return list
     * Using getDBPath to help get values about type from files about databases and redis
    */
    public List<String> getDbTypes() {
        String database = SystemEnvVarFromK8SDeployment.getDBPath("databases");
        List<String> dbTypes = new ArrayList<>();
        // The result holds zero, one or two types, in the order databases then redis; it is empty
        // rather than null when none is found.
        if (new File(database).isFile() && new File(database).exists()) {
            String dbType = getDbValuesFromAppversion(database, "type");
            if (!dbType.isEmpty()) {
                dbTypes.add(dbType);
            }
        }

        String redis = SystemEnvVarFromK8SDeployment.getDBPath("redis");
        if (new File(redis).isFile() && new File(redis).exists()) {
            String dbType = getDbValuesFromAppversion(redis, "type");
            if (!dbType.isEmpty()) {
                dbTypes.add(dbType);
            }
        }
        return dbTypes;
    }
}
