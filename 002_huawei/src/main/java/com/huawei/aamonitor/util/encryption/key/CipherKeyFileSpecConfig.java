/*
 * Mutable holder of the four paths that CipherFileKey reads and writes: root component, root salt,
 * master key cipher and work key cipher. CipherFileKey keeps a reference to this object, so
 * changing a path afterwards redirects later key operations.
 */
package com.huawei.aamonitor.util.encryption.key;

import java.nio.file.Path;

/**
 * 密钥文件路径配置：根密钥材料、根密钥盐、主密钥密文、工作密钥密文
 *
 */
public class CipherKeyFileSpecConfig {
    private Path materialComponentPath;

    private Path rootSaltPath;

    private Path masterKeyCipherPath;

    private Path workKeyCipherPath;

    public Path getMaterialComponentPath() {
        return materialComponentPath;
    }

    public void setMaterialComponentPath(Path materialComponentPath) {
        this.materialComponentPath = materialComponentPath;
    }

    public Path getRootSaltPath() {
        return rootSaltPath;
    }

    public void setRootSaltPath(Path rootSaltPath) {
        this.rootSaltPath = rootSaltPath;
    }

    public Path getMasterKeyCipherPath() {
        return masterKeyCipherPath;
    }

    public void setMasterKeyCipherPath(Path masterKeyCipherPath) {
        this.masterKeyCipherPath = masterKeyCipherPath;
    }

    public Path getWorkKeyCipherPath() {
        return workKeyCipherPath;
    }

    public void setWorkKeyCipherPath(Path workKeyCipherPath) {
        this.workKeyCipherPath = workKeyCipherPath;
    }
}
