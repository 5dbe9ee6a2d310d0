/*
 * Builds JSON bodies that ask a decision service whether a user holds given permissions, and turns
 * its replies into booleans. Each question is a PdpDecideEntity numbered by a requestId string,
 * wrapped with the user ID in a PdpDecideRequest; the reply is unmarshalled into a
 * PdpDecideResponse holding PdpResultEntity flags. getAuthResults maps per-item answers back to
 * the order of the requested access IDs, while parseAuthResultWithProject folds them into one
 * verdict with AND or OR. No method here sends anything: the build methods return RestfulParametes
 * and the parse methods read a RestfulResponse.
 */
package com.huawei.cloudsop.common.tokenhelper.util.rest;

import com.huawei.bsp.biz.util.JsonUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.CollectionUtils;

/**
 * RestUtils
 */
public class RestUtils {
    private static final OssLog LOGGER = OssLogFactory.getLogger(RestUtils.class);

    /**
     * getAuthResults
     *
     * @param userId userId
     * @param response response
     * @param accIdSize accIdSize
     * @return boolean[]
     */
    public static boolean[] getAuthResults(int userId, RestfulResponse response, int accIdSize) {
        // Every slot starts false, so an empty reply, a parse failure or an access ID with no
        // answer reads as denied.
        boolean[] results = new boolean[accIdSize];
        try {
            PdpDecideResponse pdpDecideResponse = JsonUtil.unMarshal(
                response.getResponseContent(), PdpDecideResponse.class);
            if (pdpDecideResponse == null || CollectionUtils.isEmpty(pdpDecideResponse.getResults())) {
                LOGGER.error("auth fail userId: {}, pdpDecideResponse is empty", userId);
                return results;
            }

            // 按requestId排序后依次填入结果
            List<PdpResultEntity> pdpResultEntities = pdpDecideResponse.getResults();
            // requestIds are the indices set by getAuthRequest, so sorting by numeric value puts
            // answer i at slot i; as text "10" would sort before "2". E.g. ids 2, 0, 1 with
            // results true, false, true give [false, true, true]. A non-numeric id throws
            // NumberFormatException, which is not caught here.
            pdpResultEntities.sort(Comparator.comparingInt(entity -> Integer.parseInt(entity.getRequestId())));
            // Assumes the reply holds no more entries than accIdSize, since results has only that
            // many slots.
            for (int i = 0; i < pdpResultEntities.size(); i++) {
                results[i] = pdpResultEntities.get(i).isResult();
            }
        } catch (IOException e) {
            // On an unmarshal failure the error is logged and the all-false array is returned.
            LOGGER.error("auth fail userId:{}, exception ", userId, e);
        }
        return results;
    }

    /**
     * createJsonRawDataParameters
     *
     * @param userId userId
     * @param accIdIList accIdIList
     * @return RestfulParametes
     * @throws ServiceException ServiceException
     */
    public static RestfulParametes createJsonRawDataParameters(int userId, String[] accIdIList) throws ServiceException {
        RestfulParametes restParameter = new RestfulParametes();
        restParameter.putHttpContextHeader("Content-Type", "application/json");
        try {
            PdpDecideRequest request = getAuthRequest(userId, accIdIList);
            restParameter.setRawData(JsonUtil.marshal(request));
            return restParameter;
        } catch (IOException e) {
            // Marshal failures surface as a ServiceException keyed authentication.bad_param.
            throw new ServiceException("authentication.bad_param", e.getMessage(), e);
        }
    }

    private static PdpDecideRequest getAuthRequest(int userId, String[] accIdIList) {
        List<PdpDecideEntity> pdpDecideEntities = new ArrayList<>();
        for (int i = 0; i < accIdIList.length; i++) {
            // requestId is the array index as text, action is the access ID and resource stays
            // null; getAuthResults depends on these indices.
            PdpDecideEntity pdpDecideEntity = new PdpDecideEntity(String.valueOf(i), accIdIList[i], null);
            pdpDecideEntities.add(pdpDecideEntity);
        }
        return new PdpDecideRequest(userId, pdpDecideEntities);
    }

    /**
     * parseAuthResultWithProject
     *
     * @param response response
     * @param authResultSupportAnd authResultSupportAnd
     * @param isProjectAuth isProjectAuth
     * @param permissions permissions
     * @return boolean
     */
    public static boolean parseAuthResultWithProject(RestfulResponse response, boolean authResultSupportAnd,
        boolean isProjectAuth, Set<String> permissions) {
        try {
            PdpDecideResponse pdpDecideResponse = JsonUtil.unMarshal(response.getResponseContent(),
                PdpDecideResponse.class);
            if (pdpDecideResponse == null || CollectionUtils.isEmpty(pdpDecideResponse.getResults())) {
                return false;
            }

            // AtomicBoolean serves as a mutable holder the forEach lambdas can update, since
            // lambdas may only capture effectively final locals.
            AtomicBoolean result = new AtomicBoolean(false);

            List<PdpResultEntity> resultList = pdpDecideResponse.getResults();
            if (isProjectAuth) {
                if (CollectionUtils.isEmpty(permissions)) {
                    LOGGER.error("permissions is empty, auth failed");
                    return false;
                }
                if (permissions.size() > resultList.size()) {
                    LOGGER.error("permissions size is big than resultList size, auth failed");
                    return false;
                }
                // getAuthRequestWithProject lists permission entries before project entries, so
                // the first permissions.size() results are taken as the permission answers and the
                // project answers are dropped; this relies on the reply keeping request order.
                // E.g. permissions {a,b} and project {p} with replies [false,true,true] keep
                // [false,true].
                resultList = resultList.subList(0, permissions.size());
                // Project mode always uses OR, so any granted permission passes; the example above
                // yields true.
                authResultSupportAnd = false;
            }

            if (authResultSupportAnd) {
                // AND starts from true and needs every result true; OR starts from false and needs
                // one true. An empty reply already returned false above.
                result.set(true);
                resultList.forEach(item -> result.set(result.get() && item.isResult()));
            } else {
                resultList.forEach(item -> result.set(result.get() || item.isResult()));
            }
            return result.get();
        } catch (IOException e) {
            LOGGER.error("parse auth result failed.", e);
            return false;
        }
    }

    private static PdpDecideRequest getAuthRequestWithProject(int newUserId, Set<String> permissions,
        Set<String> projects) {
        List<PdpDecideEntity> pdpDecideEntities = new ArrayList<>();
        // Permissions and projects are each numbered from 0, so requestIds repeat across the two
        // groups; the numbering follows the Set's iteration order.
        if (CollectionUtils.isNotEmpty(permissions)) {
            int reqId = 0;
            for (String permission : permissions) {
                PdpDecideEntity pdpDecideEntity = new PdpDecideEntity(String.valueOf(reqId), permission, null);
                pdpDecideEntities.add(pdpDecideEntity);
                reqId++;
            }
        }
        if (CollectionUtils.isNotEmpty(projects)) {
            int reqId = 0;
            for (String project : projects) {
                // Project entries carry the project as resource and no action, the reverse of
                // permission entries.
                PdpDecideEntity pdpDecideEntity = new PdpDecideEntity(String.valueOf(reqId), null, project);
                pdpDecideEntities.add(pdpDecideEntity);
                reqId++;
            }
        }
        return new PdpDecideRequest(newUserId, pdpDecideEntities);
    }

    /**
     * createJsonRawDataParametersWithProject
     *
     * @param userId userId
     * @param permissions permissions
     * @param projects projects
     * @return RestfulParametes
     * @throws ServiceException ServiceException
     */
    public static RestfulParametes createJsonRawDataParametersWithProject(int userId, Set<String> permissions,
        Set<String> projects)
        throws ServiceException {
        RestfulParametes restParameter = new RestfulParametes();
        restParameter.putHttpContextHeader("Content-Type", "application/json");
        try {
            // Null or empty permissions or projects just add no entries, so the request may hold
            // an empty list.
            PdpDecideRequest request = getAuthRequestWithProject(userId, permissions, projects);
            restParameter.setRawData(JsonUtil.marshal(request));
            return restParameter;
        } catch (IOException e) {
            throw new ServiceException("authentication.bad_param", e.getMessage(), e);
        }
    }

    /**
     * Request body: the user ID plus the numbered decision entries, exposed through getters and
     * setters for JsonUtil.marshal.
     */
    private static class PdpDecideRequest {
        private int userId;

        private List<PdpDecideEntity> requests;

        /**
         * PdpDecideRequest
         *
         * @param userId userId
         * @param requests requests
         */
        public PdpDecideRequest(final int userId, final List<PdpDecideEntity> requests) {
            this.userId = userId;
            this.requests = requests;
        }

        public int getUserId() {
            return userId;
        }

        public List<PdpDecideEntity> getRequests() {
            return requests;
        }

        public void setUserId(final int userId) {
            this.userId = userId;
        }

        public void setRequests(final List<PdpDecideEntity> requests) {
            this.requests = requests;
        }
    }

    /**
     * One question to the decision service: requestId pairs it with its answer, and the builders
     * set either action or resource, never both.
     */
    private static class PdpDecideEntity {
        private String requestId;

        private String action;

        private String resource;

        /**
         * PdpDecideEntity
         *
         * @param requestId requestId
         * @param action action
         * @param resource resource
         */
        public PdpDecideEntity(final String requestId, final String action, final String resource) {
            this.requestId = requestId;
            this.action = action;
            this.resource = resource;
        }

        public String getRequestId() {
            return requestId;
        }

        public String getAction() {
            return action;
        }

        public String getResource() {
            return resource;
        }

        public void setRequestId(final String requestId) {
            this.requestId = requestId;
        }

        public void setAction(final String action) {
            this.action = action;
        }

        public void setResource(final String resource) {
            this.resource = resource;
        }
    }

    /**
     * Reply body; results starts as an empty list, so an instance from the no-argument constructor
     * never holds a null list.
     */
    private static class PdpDecideResponse {
        private List<PdpResultEntity> results = new ArrayList<>();

        public List<PdpResultEntity> getResults() {
            return results;
        }

        public void setResults(final List<PdpResultEntity> results) {
            this.results = results;
        }

        /**
         * PdpDecideResponse
         *
         * @param results results
         */
        public PdpDecideResponse(final List<PdpResultEntity> results) {
            this.results = results;
        }

        public PdpDecideResponse() {
        }
    }

    /**
     * One answer: requestId echoes the question's id and result is the granted flag both parse
     * methods read.
     */
    private static class PdpResultEntity {
        private String requestId;

        private boolean result;

        public String getRequestId() {
            return requestId;
        }

        public boolean isResult() {
            return result;
        }

        public void setRequestId(final String requestId) {
            this.requestId = requestId;
        }

        public void setResult(final boolean result) {
            this.result = result;
        }

        /**
         * PdpResultEntity
         *
         * @param requestId requestId
         * @param result result
         */
        public PdpResultEntity(final String requestId, final boolean result) {
            this.requestId = requestId;
            this.result = result;
        }

        /**
         * The no-argument constructor lets the object be created empty and filled through its
         * setters.
         */
        public PdpResultEntity() {
        }
    }
}
