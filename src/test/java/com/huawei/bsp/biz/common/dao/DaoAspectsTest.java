package com.huawei.bsp.biz.common.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.bsp.remoteservice.exception.ServiceException;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * With the shipped bsp-common.xml, DataSourceAOP names the @DataSource of a @Transactional DAO method to
 * MyBatis (DbContextHolder) through MybatisDBContext, and DataAccessAOP turns a DAO failure into a ServiceException.
 */
class DaoAspectsTest {
    @Test
    void routesToNamedDataSourceAndWrapsFailures() {
        try (GenericXmlApplicationContext context = new GenericXmlApplicationContext()) {
            // A file: URL relative to the working directory.
            context.load("file:012_common/conf/etc/framework/bsp-common.xml");
            // Registered before refresh(), so the aspects from the XML advise it.
            context.registerBean(SampleDao.class);
            context.refresh();
            SampleDao dao = context.getBean(SampleDao.class);

            assertEquals("reportdb", dao.routedQuery());
            ServiceException e = assertThrows(ServiceException.class, dao::failingQuery);
            // The message is "data_access", not the original "connection refused".
            assertEquals("data_access", e.getMessage());
        }
    }
}
