/*
 * Contract for getting JDBC connections by data source name, optionally read-only, and for listing
 * each shard's real data source and connecting to one directly.
 */
package com.huawei.bsp.mybatis.datasource;

import com.huawei.bsp.util.RealDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * MyDatasource <br/>
 *
 * 按名称获取数据库连接 <br/>
 */
public interface MyDatasource {
    Connection getDBConnection();

    Connection getDBConnection(String datasource);

    Connection getDBConnection(String datasource, boolean onlyRead);

    List<RealDataSource> getRealServerDataSource(String dataSource) throws SQLException;

    Connection getRealServerDBConnection(RealDataSource datasource);
}
