/*
 * Writes account_policy.json under the app's pub folder beneath the OSS pub root and starts a
 * deploy agent whose folder holds no policy. It then checks that AccountPolicyConfig falls back to
 * the local file, with rightRestrict true and kick-out false.
 */
package com.huawei.bsp.biz.common.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.platformstub.DeployAgentEndpoint;
import com.huawei.platformstub.PlatformStubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * When the deploy agent lists no account_policy.json for the service, AccountPolicyConfig reads it from the
 * pub files under $OSS_PUB_ROOT.
 */
class AccountPolicyFromPubFilesTest {
    @Test
    void policyComesFromPubFilesWhenTheAgentHasNone() throws Exception {
        Path policy = Paths.get(DefaultEnvUtil.getOssPubRoot(), DefaultEnvUtil.getAppName(), "pub",
            "account_policy.json");
        Files.createDirectories(policy.getParent());
        Files.writeString(policy, "{\"rightRestrict\":\"true\",\"enableKickoutSession\":\"false\"}");
        try (PlatformStubServer agent = new PlatformStubServer("127.0.0.1", 32040)
            .add(new DeployAgentEndpoint(Paths.get("target/test-deploy-012/empty-pub").toAbsolutePath())).start()) {
            AccountPolicyConfig config = AccountPolicyConfig.getInstance();
            assertTrue(config.isRightRestrict());
            assertFalse(config.enableKickOutSession());
        } finally {
            // Deletes the app folder two levels above pub/account_policy.json, because the pub
            // root is shared with other tests.
            FileUtils.deleteDirectory(policy.getParent().getParent().toFile());
        }
    }
}
