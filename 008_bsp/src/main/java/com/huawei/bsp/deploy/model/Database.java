/*
 * Mutable bean describing one database instance; Lombok generates a getter and setter for every
 * field.
 */
package com.huawei.bsp.deploy.model;

import lombok.Getter;
import lombok.Setter;

/**
 * appversion文件中的一个数据库实例。
 */
@Getter
@Setter
public class Database {
    private String dbInstanceName;

    private String dbName;

    private String type;

    private String serverName;

    private int port;

    private String user;

    private String xxx;
}
