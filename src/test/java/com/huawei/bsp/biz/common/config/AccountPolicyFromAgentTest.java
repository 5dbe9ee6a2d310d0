package com.huawei.bsp.biz.common.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.platformstub.DeployAgentEndpoint;
import com.huawei.platformstub.PlatformStubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * AccountPolicyConfig reads account_policy.json from the pub files the deploy agent (stand-in on the local
 * address and port DeployAgentUtil names) lists for the service.
 */
class AccountPolicyFromAgentTest {
    @Test
    void policyComesFromTheDeployAgent() throws Exception {
        Path pubRoot = Paths.get("target/test-deploy-012/svcs-pub");
        Path policy = pubRoot.resolve(DefaultEnvUtil.getAppName() + "/conf/account_policy.json");
        Files.createDirectories(policy.getParent());
        Files.writeString(policy, "{\"rightRestrict\":\"true\",\"enableKickoutSession\":\"true\"}");
        // The port is fixed rather than 0 because the client looks for the agent at a known
        // address. The agent runs only while the config is read.
        try (PlatformStubServer agent = new PlatformStubServer("127.0.0.1", 32040)
            .add(new DeployAgentEndpoint(pubRoot.toAbsolutePath())).start()) {
            AccountPolicyConfig config = AccountPolicyConfig.getInstance();
            assertTrue(config.isRightRestrict());
            assertTrue(config.enableKickOutSession());
        }
    }
}
