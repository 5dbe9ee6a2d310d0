/*
 * Spring DataSource that resolves named data sources through the DataSourceCenter singleton and
 * borrows connections from them. The parameterless getConnection uses the name bound in
 * DbContextHolder and falls back to the bsp.app.datasource system property. The other methods take
 * the name, or a RealDataSource, explicitly. Lookups that find nothing return null rather than
 * throwing, and the helper-based methods also log connection failures and return null.
 */
package com.huawei.bsp.mybatis.datasource;

import com.huawei.bsp.datasource.DataSourceCenter;
import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.RealDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * BspDataSource
 */
public class BspDataSource extends AbstractDataSource implements MyDatasource {
    /**
     * 日志
     */
    private static final OssLog LOGGER = OssLogFactory.getLogger(BspDataSource.class);

    /**
     * 应用数据源key
     */
    private static final String APP_DATASOURCE_KEY = "bsp.app.datasource";

    @Override
    public Connection getDBConnection() {
        // Always returns null; no default source is resolved here.
        return null;
    }

    @Override
    public Connection getDBConnection(String datasource) {
        DataSource dataSource = DataSourceCenter.getInstance().getDBDataSource(datasource);
        return getConnection(dataSource, datasource);
    }

    @Override
    public Connection getDBConnection(String datasource, boolean onlyRead) {
        // onlyRead is passed on to the lookup. Connection handling is the same as in the
        // single-name overload.
        DataSource dataSource = DataSourceCenter.getInstance().getDBDataSource(datasource, onlyRead);
        return getConnection(dataSource, datasource);
    }

    @Override
    public List<RealDataSource> getRealServerDataSource(String dataSource) throws SQLException {
        return DataSourceCenter.getInstance().getRealServerDataSource(dataSource);
    }

    @Override
    public Connection getRealServerDBConnection(RealDataSource datasource) {
        if (datasource == null) {
            LOGGER.error("datasource is null");
            return null;
        }
        try {
            // Borrows directly from the pool held by this entry.
            return datasource.getBasicDataSource().getConnection();
        } catch (SQLException e) {
            // On failure the center's real-server pool is destroyed, and then null is returned.
            DataSourceCenter.getInstance().destroyRealServerDataSourcePool();
            LOGGER.error("get connection fail:{}", e.getMessage());
            return null;
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        String datasource = DbContextHolder.getDBName();
        // Null and empty names both fall back to the application data source property.
        if (datasource == null || datasource.isEmpty()) {
            datasource = SystemUtil.getProperty(APP_DATASOURCE_KEY);
        }

        DataSource ds = DataSourceCenter.getInstance().getDBDataSource(datasource);

        if (ds == null) {
            LOGGER.error("no datasource naming {} found", datasource);
            // An unknown name yields null instead of an exception, so the result has to be
            // checked.
            return null;
        } else {
            LOGGER.debug("get {} DB Connection", datasource);
            try {
                return ds.getConnection();
            } catch (SQLException e) {
                LOGGER.error("get connection fail:{}", e.getMessage());
                // The original message is logged but not carried over, and the new exception has
                // no cause.
                throw new SQLException("get connection fail!");
            }
        }
    }

    @Override
    public Connection getConnection(String username, String secretPass) throws SQLException {
        String datasource = DbContextHolder.getDBName();
        // Unlike getConnection(), only null triggers the fallback; an empty name is looked up as
        // it is.
        if (datasource == null) {
            datasource = SystemUtil.getProperty(APP_DATASOURCE_KEY);
        }
        DataSource ds = DataSourceCenter.getInstance().getDBDataSource(datasource);
        if (ds == null) {
            LOGGER.error("no datasource naming {} found", datasource);
            return null;
        } else {
            LOGGER.debug("get {} DB Connection", datasource);
            // The credentials go to the resolved data source, and any SQLException propagates
            // unwrapped.
            return ds.getConnection(username, secretPass);
        }
    }

    /**
     * get connection.
     *
     * @param ds         datasource
     * @param dataSource dataSourceName
     * @return connection.
     */
    private Connection getConnection(DataSource ds, String dataSource) {
        // Shared by the named overloads. It returns null, with a log entry, for both an unknown
        // name and a failed borrow.
        if (ds == null) {
            LOGGER.error("no datasource naming {} found", dataSource);
            return null;
        } else {
            try {
                LOGGER.debug("get {} DB Connection", dataSource);
                return ds.getConnection();
            } catch (SQLException e) {
                LOGGER.error("get connection fail:{}", e.getMessage());
                return null;
            }
        }
    }
}
