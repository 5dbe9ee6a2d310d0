/*
 * Looks up the connection metadata of a named database source, preferring a non-empty result from
 * the secret source and otherwise reading the appversion JSON file. The file lookup is shared with
 * the Redis factory, and it reports an unreadable or absent file as ConfException.
 */
package com.huawei.bsp.datasource.conf.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.datasource.conf.ConfException;
import com.huawei.bsp.datasource.conf.DataSourceConfig;
import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.deploy.constanst.FwConstanst;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.DataSourceType;
import com.huawei.bsp.util.JsonUtil;
import com.huawei.bsp.util.Json.JsonReader;
import com.huawei.bsp.util.Json.JsonReaderImpl;

import java.io.File;
import java.io.IOException;

/**
 * 从appversion文件读取数据源配置
 */
public class DataSourceConfigImpl implements DataSourceConfig {
    private static final OssLog LOGGER = OssLogFactory.getLogger(DataSourceConfigImpl.class);

    private static final String DB_TYPE = "databases";

    private final JsonReader reader = new JsonReaderImpl();

    @Override
    public DataSourceMeta[] readDatabases(String name, DataSourceType type) {
        DataSourceMeta[] metas = DataSourceMetaManager.getDataSourceMetaFromSecret(DB_TYPE, name);
        if (metas != null && metas.length != 0) {
            return metas;
        }
        return reader.readValue(getJsonNodeForAppversion(DB_TYPE), name, DataSourceMeta[].class);
    }

    /**
     * "databases"节点: 取自$APP_ROOT/etc/sysconf/{type}/appversion, 该文件不存在时取自APP_CONF_FILE
     *
     * @param type 配置类型, 如databases, redis
     * @return "databases"节点, 没有时为null
     */
    public static JsonNode getJsonNodeForAppversion(String type) {
        File file = new File(DefaultEnvUtil.getAppRoot() + "/etc/sysconf/" + type + "/appversion");
        // If the per-type file under the application root is missing, the single configured
        // application file is used instead; with neither, the call fails.
        if (!file.isFile()) {
            String appConfFile = DefaultEnvUtil.getAppConfFile();
            if (appConfFile == null) {
                throw new ConfException("no appversion file for " + type);
            }
            file = new File(appConfFile);
        }
        try {
            // readTree fails on malformed JSON, while a missing field yields null rather than an
            // exception.
            return JsonUtil.SIMPLE_OBJECT_MAPPER.readTree(file).get(FwConstanst.APPVERSION.DATABASES);
        } catch (IOException e) {
            // Only the type is logged; the IOException travels as the cause of the ConfException.
            LOGGER.error("read appversion fail, type is {}", type);
            throw new ConfException(e);
        }
    }
}
