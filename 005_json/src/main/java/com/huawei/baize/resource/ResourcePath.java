/*
 * Wraps a resource path string, such as a JSON path with array indexes, and returns it unchanged
 * from both getPath and toString.
 */
package com.huawei.baize.resource;

/**
 * 资源路径, 如json路径 a.b[0].c, [*] 表示数组的所有元素
 */
public final class ResourcePath {
    private final String path;

    public ResourcePath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
