package com.huawei.bsp.biz.common.dao;

import com.huawei.bsp.mybatis.datasource.DbContextHolder;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import org.springframework.transaction.annotation.Transactional;

/**
 * A DAO whose methods report the data source MyBatis would route to, or fail.
 */
public class SampleDao {
    @Transactional
    @DataSource("reportdb")
    public String routedQuery() {
        // Returns the name DataSourceAOP placed in DbContextHolder for this call.
        return DbContextHolder.getDBName();
    }

    public String failingQuery() throws ServiceException {
        // An unchecked failure, which DataAccessAOP must turn into a ServiceException.
        throw new IllegalStateException("connection refused");
    }
}
