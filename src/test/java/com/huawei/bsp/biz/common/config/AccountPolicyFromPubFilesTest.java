package com.huawei.bsp.biz.common.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * Job 12: with the deploy agent away, AccountPolicyConfig gives up after a few attempts and reads
 * account_policy.json from the pub files under $OSS_PUB_ROOT.
 */
class AccountPolicyFromPubFilesTest {
    @Test
    void policyComesFromPubFilesWhenTheAgentIsAway() throws Exception {
        Path policy = Paths.get(DefaultEnvUtil.getOssPubRoot(), DefaultEnvUtil.getAppName(), "pub",
            "account_policy.json");
        Files.createDirectories(policy.getParent());
        Files.writeString(policy, "{\"rightRestrict\":\"true\",\"enableKickoutSession\":\"false\"}");
        try {
            AccountPolicyConfig config = AccountPolicyConfig.getInstance();
            assertTrue(config.isRightRestrict());
            assertFalse(config.enableKickOutSession());
        } finally {
            FileUtils.deleteDirectory(policy.getParent().getParent().toFile());
        }
    }
}
