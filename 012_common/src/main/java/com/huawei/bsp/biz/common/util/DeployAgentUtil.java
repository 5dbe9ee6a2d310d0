/*
 * Collects the paths of the files published for a service, choosing the source by the
 * FILE_PUB_VERSION environment variable. With V2 it walks the service's directory under
 * FILE_PUB_ROOT, or under a fixed default root, on the local disk. Otherwise it asks a local
 * deploy agent over REST, parses the JSON reply into DeployResult and joins the base path with
 * each file key. Failed agent requests are retried every ten seconds with no limit, while a null
 * parameter or an unparsable reply yields an empty list.
 */
package com.huawei.bsp.biz.common.util;

import com.huawei.bsp.biz.rest.RestfulProxy;
import com.huawei.bsp.biz.util.JsonUtil;
import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulOptions;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DeployAgentUtil {

    private static final OssLog LOGGER = OssLogFactory.getLogger(DeployAgentUtil.class);

    private static final String DEPLOY_AGENT_PATH = "/rest/plat/deploy-agent/v1/pub-files";

    private static final String PROJECT_NAME = "project-name";

    private static final String STAGE_NAME = "stage-name";

    private static final String SERVICE_NAME = "service-name";

    private static final String PROCESS_TYPE = "process-type";

    /**
     * Must stay declared before DEFAULT_AGENT_IP, because static fields initialize in text order
     * and getDefaultIP reads this value.
     */
    private static final String IP_VERSION = SystemUtil.getenv("IP_VERSION");

    private static final int DEFAULT_AGENT_PORT = 32040;

    /**
     * Loopback agent address: ::1 when IP_VERSION is "6", otherwise 127.0.0.1.
     */
    private static final String DEFAULT_AGENT_IP = getDefaultIP();

    /**
     * Request timeout of 60000 milliseconds, one minute.
     */
    private static final int AGENT_TIMEOUT = 1000 * 60;

    private static String getDefaultIP() {
        return "6".equals(IP_VERSION) ? "::1" : "127.0.0.1";
    }

    public static List<String> getFilesByFilterFromDeploy(String projectName, String stageName, String serviceName, String processType) {
        List<String> retFilesPath = new ArrayList<>();
        if ("V2".equals(System.getenv("FILE_PUB_VERSION"))) {
            // In V2 mode an empty service name yields an empty list, and the project, stage and
            // process type are ignored.
            if (StringUtils.isNotEmpty(serviceName)) {
                String pubRootPath = StringUtils.isNotEmpty(System.getenv("FILE_PUB_ROOT"))
                        ? System.getenv("FILE_PUB_ROOT") : "/var/share/oss/manager/UniDeployAgent/svcs-pub";
                // Canonical paths of the directories already entered by recursion, shared across
                // the calls so that no directory is recursed into twice.
                Set<String> dirSet = new HashSet<>();
                getFile(retFilesPath, dirSet, pubRootPath + File.separator + serviceName + File.separator);
            }
        }
        else {
            String response = getDeployResponse(projectName, stageName, serviceName, processType);
            if (response == null) {
                DeployAgentUtil.LOGGER.warn("response is null.");
                return retFilesPath;
            }
            DeployResult deployResult;
            try {
                deployResult = JsonUtil.unMarshal(response, DeployResult.class);
            } catch (IOException e) {
                DeployAgentUtil.LOGGER.error("getFilesByFilterFromDeploy->unMarshal catch an exception:", e);
                return retFilesPath;
            }
            if (deployResult == null) {
                DeployAgentUtil.LOGGER.warn("deployResult is null.");
                return retFilesPath;
            }
            // Entries with an empty value are skipped. For base path /opt/pub and files {a.xml: x,
            // b.xml: ""}, with / as the separator, the result is [/opt/pub/a.xml].
            for (Map.Entry<String, String> entry : deployResult.getFiles().entrySet()) {
                if (StringUtils.isNotEmpty(entry.getValue())) {
                    retFilesPath.add(deployResult.getBasePath() + File.separator + entry.getKey());
                }
            }
        }
        return retFilesPath;
    }

    private static String getDeployResponse(String projectName, String stageName, String serviceName, String processType) {
        if (null == projectName || null == stageName || null == serviceName || null == processType) {
            DeployAgentUtil.LOGGER.warn("the param is null.");
            return null;
        }
        RestfulParametes param = new RestfulParametes();

        // Parameter values are appended as given, with no URL encoding.
        String url = (new StringBuilder()).append(DEPLOY_AGENT_PATH).append("?")
                .append(PROJECT_NAME).append("=").append(projectName).append("&")
                .append(STAGE_NAME).append("=").append(stageName).append("&")
                .append(SERVICE_NAME).append("=").append(serviceName).append("&")
                .append(PROCESS_TYPE).append("=").append(processType).toString();
        DeployAgentUtil.LOGGER.warn("getFilesByFilterFromDeploy->request url={}", url);
        // retry until the deploy agent answers
        while (true) {
            try {
                return RestfulProxy.getRestful(null).get(url, param, makeRestOptions())
                        .getResponseContent();
            } catch (ServiceException e) {
                DeployAgentUtil.LOGGER.error("getFilesByFilterFromDeploy->getResponseContent catch an service exception:", e);
                FortifyUtil.sleepThread(10000);
            }
        }
    }

    /**
     * Depth-first walk that adds the canonical path of every regular file under path to list. A
     * directory that cannot be listed adds nothing, and an entry whose canonical path cannot be
     * resolved is logged and skipped.
     */
    private static void getFile(List<String> list, Set<String> dirSet, String path) {
        File file = new File(path);
        File[] files = file.listFiles();
        if (null == files)
            return;
        for (File fileElement : files) {
            String canonicalPath;
            try {
                canonicalPath = fileElement.getCanonicalPath();
            } catch (IOException e) {
                DeployAgentUtil.LOGGER.error("get file path catch an exception:", e);
                continue;
            }
            if (fileElement.isFile()) {
                list.add(canonicalPath);
            } else if (fileElement.isDirectory() && !dirSet.contains(canonicalPath)) {
                dirSet.add(canonicalPath);
                getFile(list, dirSet, canonicalPath);
            }
        }
    }

    /**
     * Target for the agent's JSON reply: basePath is joined with each key of files, and it stays
     * empty when the reply lacks it.
     */
    public static class DeployResult {

        private int port;

        private String basePath = "";

        private Map<String, String> files;

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getBasePath() {
            return basePath;
        }

        public void setBasePath(String basePath) {
            this.basePath = basePath;
        }

        public Map<String, String> getFiles() {
            return files;
        }

        public void setFiles(Map<String, String> files) {
            this.files = files;
        }

    }

    private static RestfulOptions makeRestOptions() {
        RestfulOptions opts = new RestfulOptions();

        opts.setHost(DEFAULT_AGENT_IP);
        opts.setPort(DEFAULT_AGENT_PORT);
        opts.setRestTimeout(AGENT_TIMEOUT);

        return opts;
    }

}
