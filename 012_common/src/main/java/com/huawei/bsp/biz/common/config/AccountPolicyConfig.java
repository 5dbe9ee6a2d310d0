/*
 * Holds two account-policy flags, right restriction and session kick-out, read from an
 * account_policy.json file. The singleton's constructor first asks the deploy agent for candidate
 * files, using tenant, stage and process names from the environment, and falls back to a local
 * search if none match. It then parses the first file found. updateAccountPolicy can be called
 * again with another list to reparse and overwrite both flags; the getters return the last parsed
 * values.
 */
package com.huawei.bsp.biz.common.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.biz.common.util.DeployAgentUtil;
import com.huawei.bsp.biz.util.FileResourceUtil;
import com.huawei.bsp.biz.util.JsonUtil;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AccountPolicyConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(AccountPolicyConfig.class);

    private static final String ACCOUNT_POLICY_FILE_NAME = "account_policy.json";

    private static final String RIGHTRESTRICT_TYPE_KEY = "rightRestrict";

    private static final String ENABLE_KICKOUT_SESSION = "enableKickoutSession";

    /**
     * Created eagerly when the class initializes, so file lookup and parsing run on first use of
     * the class.
     */
    private static final AccountPolicyConfig INSTANCE = new AccountPolicyConfig();

    private boolean rightRestrict = false;

    private boolean enableKickoutSession = false;

    private AccountPolicyConfig() {
        updateAccountPolicy(getAllPubFilePath());
    }

    public static AccountPolicyConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Only the first path is read. Each top-level JSON field is stored as its text value, so an
     * unquoted JSON true becomes null and parses as false, while a quoted "true" gives true. A
     * null or empty list leaves both flags unchanged. A parse failure or a null root resets both
     * flags to false, because the map stays empty.
     */
    public void updateAccountPolicy(List<String> accountFiles) {
        if (accountFiles == null || accountFiles.isEmpty()) {
            LOGGER.warn("cannot found account_policy file.");
            return;
        }
        Map<String, String> configMap = new HashMap<>();
        String accountFile = accountFiles.get(0);
        File loginConfFile = new File(accountFile);
        try {
            JsonNode rootNode = JsonUtil.getMapper().readTree(loginConfFile);
            if (null != rootNode) {
                Iterator<Map.Entry<String, JsonNode>> fieldItr = rootNode.fields();
                while (fieldItr.hasNext()) {
                    Map.Entry<String, JsonNode> entry = fieldItr.next();
                    configMap.put(entry.getKey(), entry.getValue().textValue());
                }
                LOGGER.warn("parse account_policy succ, file={}", accountFile);
            }
        } catch (IOException e) {
            LOGGER.error("Parse account_policy.json failed.", e);
        }
        this.enableKickoutSession = Boolean.parseBoolean(configMap.get(ENABLE_KICKOUT_SESSION));
        this.rightRestrict = Boolean.parseBoolean(configMap.get(RIGHTRESTRICT_TYPE_KEY));
    }

    private static List<String> getAllPubFilePath() {
        String project = getEnv("TENANT_NAME", "SOP");
        String stage = getEnv("STAGE_NAME", "Product");
        String processType = getEnv("PROCESS_NAME", "");
        String serviceName = DefaultEnvUtil.getAppName();
        List<String> files = DeployAgentUtil
                .getFilesByFilterFromDeploy(project, stage, serviceName, processType);
        // Matches by suffix, so any path ending in account_policy.json counts, wherever it sits.
        List<String> result = files.stream().filter(file -> file.endsWith(ACCOUNT_POLICY_FILE_NAME))
                .collect(Collectors.toList());

        if (result.size() > 0) {
            result.forEach(file -> LOGGER.warn("AccountPolicyConfig::getAllPubFilePath->valid file:{}", file));
            return result;
        }

        LOGGER.error("AccountPolicyConfig::getAllPubFilePath->get files:{} from deploy failed, read from local.",
                ACCOUNT_POLICY_FILE_NAME);
        // Fills result in place with locally found files; if nothing is found, the empty list
        // makes updateAccountPolicy log a warning and keep the defaults.
        FileResourceUtil.getAllPubFilePath(ACCOUNT_POLICY_FILE_NAME, result, new ArrayList<>());
        return result;
    }

    /**
     * Any non-null value, even an empty string, is used as is; only a missing variable falls back
     * to the default and logs an error.
     */
    private static String getEnv(String key, String defaultValue) {
        String result = SystemUtil.getenv(key);
        if (result != null) {
            return result;
        }
        LOGGER.error("get env " + key + " failed, use default:" + defaultValue);
        return defaultValue;
    }

    public boolean isRightRestrict() {
        return rightRestrict;
    }

    public boolean enableKickOutSession() {
        return enableKickoutSession;
    }
}
