/*
 * Immutable pair of name and uds values, created through the Lombok-generated builder.
 */
package com.huawei.bsp.deploy.model;

import lombok.Builder;
import lombok.Getter;

/**
 * 进程使用的资源（如UDS套接字路径）。
 */
@Getter
@Builder
public class ResourceMeta {
    private final String name;

    private final String uds;
}
