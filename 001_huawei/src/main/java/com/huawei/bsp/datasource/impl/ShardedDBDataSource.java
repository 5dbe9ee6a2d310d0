/*
 * Presents several pooled database shards behind one DataSource and hands out connections from
 * them in turn. Each call to getConnection or getRealDataSource goes through rollDataSource. That
 * method re-reads the shard list from the configuration, rebuilds every pool through
 * createNewDataSources when the list differs from the last one seen, then advances a round-robin
 * counter to pick a pool. The pool list, the cached shard metadata and the counter are shared
 * state guarded by the synchronized methods, but the connection itself is borrowed from the chosen
 * pool after the lock is released.
 */
package com.huawei.bsp.datasource.impl;

import com.huawei.bsp.datasource.conf.DataSourceConfig;
import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.datasource.conf.PropertyParser;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.DataSourceType;
import com.huawei.bsp.util.RealDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * 分片数据库的代理数据源
 * <p>
 * 1、实现连接的分片：每次获取连接时，由当前数据库的一个分库提供
 * 2、实现数据库连接配置更改触发新建连接池的功能
 * 3、轮询方式获取当前可使用的分库数据源
 */
public class ShardedDBDataSource implements DataSource {
    /**
     * 日志
     */
    private static final OssLog LOGGER = OssLogFactory.getLogger(ShardedDBDataSource.class);
    /**
     * DBCP连接池定时清理僵尸配置项
     */
    private static final String DBCP_REMOVEABANDONED = "removeAbandoned";
    /**
     * DBCP连接池定时清理僵尸,连接借用时配置项
     */
    private static final String DBCP_REMOVEABANDONEDONBORROW = "removeAbandonedOnBorrow";
    /**
     * DBCP连接池定时清理僵尸,定时执行配置项
     */
    private static final String DBCP_REMOVEABANDONEDONMAINTENANCE = "removeAbandonedOnMaintenance";
    /**
     * 连接池roller,表示连接池本次获取数据源的位置
     */
    private int roller = 0;
    /**
     * 数据源名称
     */
    private String srcName;
    /**
     * 数据源类型
     */
    private DataSourceType dataSourceType;
    /**
     * 数据源配置
     */
    private DataSourceConfig dsConfig;
    /**
     * 连接池
     */
    private List<BasicDataSource> dataSources = null;
    /**
     * 分库数据库配置列表
     */
    private DataSourceMeta[] dsMetas = null;

    /**
     * 数据源构造函数
     *
     * @param dsConfig  数据源配置
     * @param srcName   数据源名称
     */
    public ShardedDBDataSource(DataSourceConfig dsConfig, String srcName) {
        // Defaults to the read-write type, which is passed on to both the configuration lookup and
        // the pool properties.
        this(dsConfig, srcName, DataSourceType.READ_WRITE);
    }

    /**
     * 数据源构造函数
     *
     * @param dsConfig        数据源配置
     * @param srcName         数据源名称
     * @param dataSourceType  数据源类型
     */
    public ShardedDBDataSource(DataSourceConfig dsConfig, String srcName,
                               DataSourceType dataSourceType) {
        this.dsConfig = dsConfig;
        this.srcName = srcName;
        this.dataSourceType = dataSourceType;
    }

    /**
     * 根据配置信息，创建当前dbName对应的所有可用的数据源
     *
     * @return 真实数据源信息
     */
    public synchronized List<RealDataSource> getRealDataSource() throws SQLException {
        // Called first so the list matches the current configuration. It also advances the
        // round-robin counter, which shifts the pool the next getConnection uses.
        rollDataSource();
        // 连接池中的数据库
        List<RealDataSource> realDataSources = new ArrayList<RealDataSource>();
        for (BasicDataSource dataSource : dataSources) {
            // One entry per pool, carrying the pool and its JDBC URL, so callers can reach every
            // shard directly instead of the rotating choice.
            realDataSources.add(RealDataSource.builder().basicDataSource(dataSource).url(dataSource.getUrl()).build());
        }
        return realDataSources;
    }

    /**
     * 轮询获取当前可使用的数据源，检查数据库配置情况，若有变化，recreate datasource
     *
     * @return DataSource
     * @throws SQLException 获取数据库时抛出的异常
     */
    private synchronized DataSource rollDataSource() throws SQLException {
        // On first use, or when nothing is built yet, the metadata is read and the pools are built
        // without any comparison.
        if (dataSources == null || dataSources.size() == 0) {
            dsMetas = readMetas();
            createNewDataSources();
        } else {
            DataSourceMeta[] metas = readMetas();
            // Shards are compared position by position with equals, so a reordered but otherwise
            // identical list also counts as a change and rebuilds every pool.
            if (metas.length == dsMetas.length) {
                for (int i = 0; i < metas.length; i++) {
                    if (!metas[i].equals(dsMetas[i])) {
                        LOGGER.warn("database configuration changed, recreate datasource.");
                        // The new metadata must be stored before createNewDataSources, because
                        // that method builds from dsMetas.
                        this.dsMetas = metas;
                        createNewDataSources();
                        break;
                    }
                }
            } else {
                LOGGER.warn("database configuration changed, recreate datasource.");
                this.dsMetas = metas;
                createNewDataSources();
            }
        }
        // 当前负载各数据库的连接池采用轮询方式
        this.roller++;
        // floorMod keeps the index in 0..size-1 even after roller wraps past Integer.MAX_VALUE
        // into negatives. With three pools the first call sets roller to 1 and picks index 1, then
        // 2, 0, 1 and so on.
        int index = Math.floorMod(this.roller, dataSources.size());
        return dataSources.get(index);
    }

    /**
     * 从dsconfig中读取dsName对应的配置项，如果不满足（数量为0），抛SQLException异常
     *
     * @return DataSourceMeta[]
     * @throws SQLException 读取分库配置时若找不到dsName对应的配置，抛SQLException
     */
    private DataSourceMeta[] readMetas() throws SQLException {
        // The lookup uses the base name with any shard suffix removed, filtered by this instance's
        // type.
        DataSourceMeta[] metas = dsConfig.readDatabases(getRealDsName(srcName), dataSourceType);
        // Null and empty results are treated alike, so a name with no configured shards fails
        // every connection request with SQLException.
        if (metas == null || metas.length == 0) {
            throw new SQLException("no datasource configured");
        }
        return metas;
    }

    /**
     * 获取真实数据源名字
     *
     * @return 数据源名字
     */
    private String getRealDsName(String name) {
        // Only the text before the first "-_-" is kept, so "orders-_-2" becomes "orders". The
        // check is > 0, so a name that starts with the delimiter is returned whole.
        int delimtIndex = name.indexOf("-_-"); // Delimiter for sharding
        if (delimtIndex > 0) {
            name = name.substring(0, delimtIndex);
        }
        return name;
    }

    /**
     * 创建按给定配置创建数据库，dataSources列表清空之前所有的连接池
     * 将新数据库连接池对象添加进dataSources列表
     */
    private void createNewDataSources() {
        // Old pools are closed before the list is cleared, because once they are removed nothing
        // else here holds them to close.
        if (dataSources == null) {
            dataSources = new ArrayList<BasicDataSource>();
        } else {
            // 当此数据源的配置信息需要修改时，必须废弃原数据源，重新生成
            dataSources.forEach(ds -> {
                // try-with-resources serves only to call close. A failure is logged and the loop
                // moves on to the next pool.
                try (BasicDataSource bds = ds) { // 自动调用close();
                } catch (SQLException e) {
                    LOGGER.error("failed to close changed datasource.");
                }
            });
            // 清空旧的数据库连接池
            dataSources.clear();
        }
        for (DataSourceMeta dsMeta : dsMetas) {
            BasicDataSource dataSource = new BasicDataSource();
            Properties pro = DbPoolConfig.getProperties(srcName, dsMeta, this.dataSourceType);

            // Must run before setBeanProperty so the added abandoned-connection flags reach the
            // pool.
            enhancePoolProperties(pro);

            PropertyParser.setBeanProperty(dataSource, pro);
            // Entries under connectionProperties go through addConnectionProperty rather than
            // being set as pool bean properties.
            Properties connPro = PropertyParser.getProTypeProperty(pro, "connectionProperties");
            // connectionProperties need different setting way
            for (Object key : connPro.keySet()) {
                String proName = (String) key;
                dataSource.addConnectionProperty(proName, connPro.getProperty(proName));
            }
            // 名称含"-"时只保留名称中包含该库名的数据源
            if (srcName.indexOf("-") == -1 || srcName.indexOf(dsMeta.getDbName()) != -1) {
                dataSources.add(dataSource);
            }
        }
    }

    /**
     * 获取可选配置信息，用于更好的控制连接池
     * 定时清除僵尸链接，预防连接池中连接被用光，导致阻塞。
     *
     * @param poolPro 连接池配置
     */
    private void enhancePoolProperties(Properties poolPro) {
        // Only an explicit, case-insensitive "true" for removeAbandoned turns on the extra flags.
        // Any other value leaves the properties untouched.
        String removeAbandoned = poolPro.getProperty(DBCP_REMOVEABANDONED);
        if (removeAbandoned == null || removeAbandoned.isEmpty() || !removeAbandoned.equalsIgnoreCase("true")) {
            return;
        }
        // Missing sub-options default to true, while values the configuration already sets are
        // kept.
        if (poolPro.getProperty(DBCP_REMOVEABANDONEDONBORROW) == null) {
            poolPro.put(DBCP_REMOVEABANDONEDONBORROW, "true");
        }
        if (poolPro.getProperty(DBCP_REMOVEABANDONEDONMAINTENANCE) == null) {
            poolPro.put(DBCP_REMOVEABANDONEDONMAINTENANCE, "true");
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Selection and any rebuild happen under the lock. The connection is then borrowed from
        // the chosen pool.
        return rollDataSource().getConnection();
    }

    @Override
    public Connection getConnection(String username, String secretPass) throws SQLException {
        return rollDataSource().getConnection(username, secretPass);
    }

    @Override
    public String toString() {
        return srcName;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        // Log writers, login timeouts and the parent logger are not supported here, and each of
        // these methods throws.
        throw new SQLFeatureNotSupportedException("not support");
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        throw new SQLFeatureNotSupportedException("not support");
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        throw new SQLFeatureNotSupportedException("not support");
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException("not support");
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("not support");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface == null) {
            throw new IllegalArgumentException(
                    "Interface argument is null, it can not be unwrapped.");
        }
        // Only the exact DataSource interface is accepted, in line with isWrapperFor;
        // subinterfaces and this class itself are rejected.
        if (DataSource.class != iface) {
            throw new SQLException("DataSource of type [" + getClass().getName()
                    + "] can only be unwrapped as [javax.sql.DataSource], not as [" + iface.getName());
        }
        return iface.cast(this);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return (DataSource.class == iface);
    }
}
