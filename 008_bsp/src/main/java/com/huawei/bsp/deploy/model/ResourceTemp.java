package com.huawei.bsp.deploy.model;

import lombok.Data;

/**
 * appversion文件中uds条目的原始内容。
 */
@Data
public class ResourceTemp {
    private String name;

    private String path;
}
