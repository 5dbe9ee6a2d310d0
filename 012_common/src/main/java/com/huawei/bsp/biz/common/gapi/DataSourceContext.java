/*
 * Switches the active data source by name; DataSourceAOP calls it and MybatisDBContext implements
 * it.
 */
package com.huawei.bsp.biz.common.gapi;

public interface DataSourceContext {
    void setDataSource(String dataSource);
}
