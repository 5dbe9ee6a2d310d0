/*
 * Builds the authorization trie from two JSON inputs: a list of Right entries, and an object that
 * maps each action to a permission string. Each init overload reads these inputs from two file
 * paths, from two readers, or from every matching file in one directory. It turns each right into
 * a slash-separated key made of the lowercase HTTP method, the URI path without its query and the
 * permission, then inserts the key and the right into the shared AuthConfigTrie. Failures are
 * logged, not thrown. Every call adds to the same trie, so repeated or partly failed loads leave
 * earlier entries in place.
 */
package com.huawei.cloudsop.common.tokenhelper.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.util.file.SafeFileSystem;
import com.huawei.cloudsop.common.tokenhelper.util.json.JsonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstracAuthConfigurations {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstracAuthConfigurations.class);

    /**
     * Created once in the constructor and never replaced. Every init call inserts into this same
     * instance, which getAuthConfigTrie hands out.
     */
    private AuthConfigTrie authConfigTrie = null;

    /**
     * Subclassing TypeReference captures the generic type LinkedList<Right>, so Jackson can build
     * Right elements; a raw class literal would lose the element type.
     */
    private static class ListRightTypeReference extends TypeReference<LinkedList<Right>> {

    }

    /**
     * Does the same for the action-to-permission map read from policy JSON.
     */
    private static class StringMapTypeReference extends TypeReference<Map<String, String>> {

    }

    public AbstracAuthConfigurations() {
        authConfigTrie = new AuthConfigTrie();
    }

    /**
     * 初始化
     *
     * @param rightPath 权限文件路径
     * @param policyPath 规则文件路径
     */
    public void init(String rightPath, String policyPath) {
        // Declared before the try so the finally block can close whichever reader was opened,
        // including the right reader when opening the policy file fails.
        BufferedReader rightReader = null;
        BufferedReader policyReader = null;
        try {
            rightReader =
                    new BufferedReader(new InputStreamReader(new FileInputStream(rightPath), StandardCharsets.UTF_8));
            policyReader =
                    new BufferedReader(new InputStreamReader(new FileInputStream(policyPath), StandardCharsets.UTF_8));
            init(rightReader, policyReader);
        } catch (FileNotFoundException e) {
            LOGGER.error("init error, right or policy file not found.");
        } finally {
            SafeFileSystem.closeResource(rightReader);
            SafeFileSystem.closeResource(policyReader);
        }
    }

    /**
     * 初始化
     *
     * @param rightReader 权限文件IO流
     * @param policyReader 规则文件IO流
     */
    public void init(BufferedReader rightReader, BufferedReader policyReader) {
        // Null readers make the call a no-op and leave the trie as it was.
        if (null == rightReader || null == policyReader) {
            return;
        }

        try {
            String rightJsonStr = IOUtils.toString(rightReader);
            String policyJsonStr = IOUtils.toString(policyReader);

            // If either stream is empty, everything is skipped, so a right list with no policies
            // inserts nothing.
            if (StringUtils.isEmpty(rightJsonStr) || StringUtils.isEmpty(policyJsonStr)) {
                return;
            }
            LinkedList<Right> rightList = JsonUtil.unMarshal(rightJsonStr, new ListRightTypeReference());
            Map<String, String> policyMap = JsonUtil.unMarshal(policyJsonStr, new StringMapTypeReference());
            // An AuthServiceException from one right stops the loop, so rights before it stay
            // inserted and later ones are skipped.
            for (Right right : rightList) {
                insertAuthUrl(right, policyMap);
            }
        } catch (IOException | AuthServiceException e) {
            LOGGER.error("AuthConfigurations init error", e);
        }
    }

    /**
     * 插入权限
     *
     * @param right 权限
     * @param  policyMap 规则
     * @throws AuthServiceException the exception
     */
    private void insertAuthUrl(Right right, Map<String, String> policyMap) throws AuthServiceException {
        // Locale.US keeps the lowercasing independent of the default locale. Example: method GET,
        // pattern /rest/v1/users?page=1 and permission p1 give the key get/rest/v1/users/p1.
        String method = right.getMethod().toLowerCase(Locale.US);
        String action = right.getAction();
        String permission = policyMap.get(action);
        // A missing policy is only logged, and the right is still inserted with an empty
        // permission. The key then ends in a slash, which String.split in the trie drops, so the
        // last path fragment becomes the leaf and is parsed as its expression.
        if (StringUtils.isBlank(permission)) {
            LOGGER.error("exist right action has no policy config, action is {}", right.getAction());
        }
        permission = StringUtils.isNotBlank(permission) ? permission : "";

        StringBuilder authUrl = new StringBuilder();
        authUrl.append(method).append(StringUtils.substringBefore(right.getUriPattern(), "?")).append("/")
            .append(permission);
        authConfigTrie.insert(authUrl.toString(), right);
    }

    /**
     * 初始化
     *
     * @param rightFiles 权限文件列表
     * @param policyFiles 规则文件列表
     */
    private void init(List<File> rightFiles, List<File> policyFiles) {
        LOGGER.warn(" start to load right and policy files ");
        // Both lists need at least one file. Otherwise nothing is loaded and the trie keeps only
        // what earlier calls inserted.
        if (CollectionUtils.isEmpty(rightFiles) || CollectionUtils.isEmpty(policyFiles)) {
            LOGGER.error(" right or policy files is empty, 403 will happen");

            return;
        }

        try {
            // LinkedHashSet drops rights that Right's equals and hashCode treat as duplicates, and
            // keeps file and list order for insertion.
            Collection<Right> rightList = new LinkedHashSet<>();
            loadRightConfig(rightFiles, rightList);

            // All right and policy files are read before any insertion. An IOException in either
            // load therefore leaves the trie untouched by this call, while an AuthServiceException
            // during insertion leaves the earlier rights inserted.
            Map<String, String> policyMap = loadPolicyConfig(policyFiles);
            for (Right right : rightList) {
                insertAuthUrl(right, policyMap);
            }
            LOGGER.warn(" succeed on load right and policy files");
        } catch (IOException e) {
            LOGGER.error(" AuthConfigurations init io error", e);
        } catch (AuthServiceException e) {
            LOGGER.error(" AuthConfigurations init error", e);
        }
    }

    /**
     * 加载目录下的权限文件和规则文件
     *
     * @param authPath 权限文件目录
     */
    public void init(String authPath) {
        LOGGER.warn("start to init.");
        List<File> rightFiles = new ArrayList<>();
        List<File> policyFiles = new ArrayList<>();
        File authFilePath = new File(authPath);

        // listFiles returns null when the path is not a directory or cannot be read.
        // Subdirectories are skipped below, so the search is not recursive.
        File[] files = authFilePath.listFiles();
        if (null == files) {
            LOGGER.error("init error, right or policy files not found.");
            return;
        }
        for (File file : files) {
            LOGGER.warn("get file :{}.", file.getName());
            if (file.isFile()) {
                String fileName = file.getName();
                if (StringUtils.isNotBlank(fileName)) {
                    // A name counts as a right file if it starts with right and ends with .json,
                    // or if it ends with right.json. This test runs first, so right_policy.json
                    // counts as a right file. Other names are ignored.
                    if ((StringUtils.startsWith(fileName, "right") && StringUtils.endsWith(fileName, ".json")) ||
                        StringUtils.endsWith(fileName, "right.json")) {
                        rightFiles.add(file);
                    } else if ((StringUtils.startsWith(fileName, "policy") && StringUtils.endsWith(fileName, ".json")) ||
                        StringUtils.endsWith(fileName, "policy.json")) {
                        policyFiles.add(file);
                    }
                }
            }
        }
        init(rightFiles, policyFiles);
        LOGGER.warn("init end.");
    }

    public AuthConfigTrie getAuthConfigTrie() {
        return authConfigTrie;
    }

    /**
     * 加载权限
     *
     * @param rightFiles 权限文件列表
     * @param  rightList 权限列表
     * @throws IOException io异常
     */
    private void loadRightConfig(List<File> rightFiles, Collection<Right> rightList) throws IOException {
        LOGGER.warn(" begin to load right config");
        for (File fileName : rightFiles) {
            // Each file's streams close at the end of its iteration. An IOException from any file
            // ends the whole load.
            try (FileInputStream fis = new FileInputStream(fileName);
                 InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                 BufferedReader bufferedReader = new BufferedReader(isr)) {
                LOGGER.warn(" start to parse right file: {}", fileName.getName());
                String rightJsonStr = IOUtils.toString(bufferedReader);
                if (StringUtils.isNotBlank(rightJsonStr)) {
                    TypeReference<LinkedList<Right>> rightRef = new ListRightTypeReference();
                    LinkedList<Right> rightTempList = JsonUtil.unMarshal(rightJsonStr, rightRef);
                    if (!CollectionUtils.isEmpty(rightTempList)) {
                        for (Right right : rightTempList) {
                            right.setUriPattern(right.getUriPattern());
                        }

                        rightList.addAll(rightTempList);
                    }
                }
            }
        }
        LOGGER.warn(" succeed in load right config");
    }

    /**
     * 加载规则集合
     *
     * @param policyFiles 规则文件列表
     * @return map
     * @throws IOException io异常
     */
    private Map<String, String> loadPolicyConfig(List<File> policyFiles) throws IOException {
        LOGGER.warn(" begin to load policy config");
        Map<String, String> policyMap = new HashMap<>();

        for (File fileName : policyFiles) {
            try (FileInputStream fis = new FileInputStream(fileName);
                 InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                 BufferedReader bufferedReader = new BufferedReader(isr)) {
                LOGGER.warn(" start to parse policy file: {}", fileName.getName());
                String policyJsonStr = IOUtils.toString(bufferedReader);
                if (StringUtils.isNotBlank(policyJsonStr)) {
                    TypeReference<Map<String, String>> typeReference = new StringMapTypeReference();
                    Map<String, String> policyTempMap = JsonUtil.unMarshal(policyJsonStr, typeReference);
                    if (null != policyTempMap) {
                        // With putAll, a later file overwrites an action that is already mapped.
                        // File order follows the listFiles result, which has no set order.
                        policyMap.putAll(policyTempMap);
                    }
                }
            } catch (IOException e) {
                // Logs only the exception class name, then throws a new IOException, which ends
                // the load before any right is inserted.
                LOGGER.error("load policy config failed: {}", e.getClass().getName());
                throw new IOException();
            }
        }
        LOGGER.warn(" succeed in load right config, map size is {}", policyMap.size());
        return policyMap;
    }
}
