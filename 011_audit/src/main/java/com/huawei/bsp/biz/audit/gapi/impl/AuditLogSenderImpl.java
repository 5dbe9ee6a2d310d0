/*
 * Posts audit logs to the platform audit REST service, either one at a time or in bulk. A single
 * send fills in the host name, builds tenant headers, serializes the log to JSON and posts it to a
 * path chosen by the log's concrete type, then returns the serial number parsed from the reply. A
 * bulk send first stamps host names and the enterprise source, resolves any missing project per
 * user through a user-info query backed by a per-call cache, and then posts the whole list to the
 * bulk path. The consumer field adapts send to LocalAudit's boolean consumer.
 */
package com.huawei.bsp.biz.audit.gapi.impl;

import com.huawei.bsp.biz.audit.gapi.AuditLogSender;
import com.huawei.bsp.biz.audit.gapi.local.LocalAudit;
import com.huawei.bsp.biz.audit.model.AuditLogBase;
import com.huawei.bsp.biz.audit.model.OperationLog;
import com.huawei.bsp.biz.audit.model.SecurityLog;
import com.huawei.bsp.biz.audit.model.SystemLog;
import com.huawei.bsp.biz.audit.model.enterprise.EnterpriseAuditLog;
import com.huawei.bsp.biz.audit.model.enterprise.EnterpriseOperationLog;
import com.huawei.bsp.biz.audit.model.enterprise.EnterpriseSecurityLog;
import com.huawei.bsp.biz.audit.model.enterprise.EnterpriseSystemLog;
import com.huawei.bsp.biz.rest.RestAdapter;
import com.huawei.bsp.biz.rest.RestfulBackendProxy;
import com.huawei.bsp.biz.rest.RestfulProxy;
import com.huawei.bsp.biz.rest.ServiceTokenHelper;
import com.huawei.bsp.biz.util.JsonUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogSenderImpl implements AuditLogSender {
  private static final Logger LOGGER = LoggerFactory.getLogger(AuditLogSenderImpl.class);
  private static final String OPERATION_LOG_PATH = "/rest/plat/audit/v1/logs";
  private static final String BATCH_OPERATION_LOG_PATH = "/rest/plat/audit/v1/logs/bulk";
  private static final String SYSTEM_LOG_PATH = "/rest/plat/audit/v1/systemlogs";
  private static final String SECURITY_LOG_PATH = "/rest/plat/audit/v1/seculogs";
  private static final String QUERY_USER_REGION_PATH = "/rest/plat/uam/v2/users/userinfo";
  private static final String DEFAULT_PROJECT = "global";
  private ServiceTokenHelper svcTkHelper;

  /**
   * A successful send reports true, and a ServiceException is logged and turned into false; other
   * exceptions are not caught here.
   */
  private LocalAudit.Consumer consumer = log -> {
    try {
      send(log);
      return true;
    } catch (ServiceException e) {
      LOGGER.error("send log failed", e);
      return false;
    }
  };

  public AuditLogSenderImpl() {

  }

  public AuditLogSenderImpl(ServiceTokenHelper svcTkHelper) {
    this.svcTkHelper = svcTkHelper;
  }

  LocalAudit.Consumer getConsumer() {
    return consumer;
  }

  @Override
  public long send(AuditLogBase log) throws ServiceException {
    RestfulParametes restParametes = new RestfulParametes();
    try {
      // The host name is set before marshalling so that it is part of the JSON body.
      initHostName(log);
      restParametes.setHeaderMap(initHeaderMap(log));
      restParametes.setRawData(JsonUtil.marshal(log));
    } catch (IOException e) {
      LOGGER.error("serilize log fail");
    }

    long sn = -1;
    Restful restFull = RestfulBackendProxy.getRestful(svcTkHelper);
    String realPath = getPath(log);
    RestfulResponse restResp = restFull.post(realPath, restParametes);

    if (restResp == null) {
      LOGGER.error("restResp is null");
      throw new ServiceException(realPath + " restResp is null");
    }

    try {
      // A body of "12345" yields 12345, while an empty or non-numeric body leaves sn at -1.
      sn = Long.parseLong(restResp.getResponseContent());
    } catch (NumberFormatException ex) {
      LOGGER.error("log autit response not integer");
    }

    return sn;
  }

  /**
   * batch operation log send
   */
  @Override
  public void batchOperationLogSend(List<? extends AuditLogBase> logs)
          throws ServiceException {
    if (CollectionUtils.isEmpty(logs)) {
      LOGGER.error("The logs is null");
      return;
    }
    // Maps user name to resolved project for this call only, so each distinct user is looked up
    // once. For example, three logs from the same user with no project cost one user-info query
    // and two map hits.
    Map<String, String> projectMap = new HashMap<>();
    for (AuditLogBase auditLog : logs) {
      initHostName(auditLog);
      if (isEnterPriseLogType(auditLog)) {
        ((EnterpriseAuditLog) auditLog).setLogRecordSource("enterprise");
      }
      // Logs that already carry a project keep it and skip the lookup, but they have still
      // received the host name and enterprise source above.
      if (StringUtils.isNotEmpty(auditLog.getProject())) {
        continue;
      }
      String userName = getUserName(auditLog);
      String project = getProject(userName, projectMap, auditLog.getDomainId());
      auditLog.setProject(project);
      // Empty user names are never cached, so each such log goes through getUserRegionByName,
      // which returns the default project without a remote call.
      if (StringUtils.isNotEmpty(userName)) {
        projectMap.put(userName, project);
      }
    }
    batchSend(logs);
  }

  private void batchSend(List<? extends AuditLogBase> logs) throws ServiceException {
    RestfulParametes restParameters = new RestfulParametes();
    // The bulk request sets only Content-Type; unlike send, it adds no project, domain or org
    // headers.
    restParameters.putHttpContextHeader("Content-Type", "application/json");
    try {
      restParameters.setRawData(JsonUtil.marshal(logs));
    } catch (IOException e) {
      LOGGER.error("serialize log fail", e);
      throw new ServiceException("serialize log fail");
    }
    Restful restFull = RestfulBackendProxy.getRestful(svcTkHelper);
    RestfulResponse restResp = restFull.post(BATCH_OPERATION_LOG_PATH, restParameters);
    if (null == restResp) {
      LOGGER.error("restResp is null");
      throw new ServiceException(BATCH_OPERATION_LOG_PATH + " restResp is null");
    }
  }

  private boolean isEnterPriseLogType(AuditLogBase log) {
    return log instanceof EnterpriseAuditLog;
  }

  private String getPath(AuditLogBase log) throws ServiceException {
    // The checks run in this order, so a log matching several groups is routed as security first,
    // then operation, then system; anything else is rejected with ServiceException.
    if (log instanceof SecurityLog || log instanceof EnterpriseSecurityLog) {
      return SECURITY_LOG_PATH;
    } else if (log instanceof OperationLog || log instanceof EnterpriseOperationLog) {
      return OPERATION_LOG_PATH;
    } else if (log instanceof SystemLog || log instanceof EnterpriseSystemLog) {
      return SYSTEM_LOG_PATH;
    } else {
      throw new ServiceException("the log is error.");
    }
  }

  private Map<String, String> initHeaderMap(AuditLogBase auditLog) {
    Map<String, String> headerMap = new HashMap<>();
    headerMap.put("Content-Type", "application/json");
    headerMap.put("x-user-project", auditLog.getProject());
    headerMap.put("x-user-domain", auditLog.getDomainId());
    headerMap.put("x-org-id", auditLog.getDomainId());
    if (isEnterPriseLogType(auditLog)) {
      headerMap.put("x-log-record-source", "enterprise");
    }
    Optional<String> domainName = getDomainName(auditLog);
    // The domain name's UTF-8 bytes are re-read as ISO-8859-1, one char per byte, so the header
    // carries the raw UTF-8 bytes. For example, a two-byte UTF-8 character becomes two header
    // characters.
    domainName.ifPresent(
        (name) -> headerMap.put("x-org-name",
            new String(name.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));
    return headerMap;
  }

  private Optional<String> getDomainName(AuditLogBase auditLog) {
    if (auditLog instanceof OperationLog) {
      return Optional.ofNullable(((OperationLog) auditLog).getDomainName());
    } else if (auditLog instanceof EnterpriseOperationLog) {
      return Optional.ofNullable(((EnterpriseOperationLog) auditLog).getDomainName());
    }
    return Optional.empty();
  }

  private void initHostName(AuditLogBase auditLog) {
    // Only an empty host name is filled, so a host name set by the caller is kept; the cached
    // value from HostNameWatcher may itself be empty.
    if (StringUtils.isEmpty(auditLog.getHostName())) {
      auditLog.setHostName(HostNameWatcher.getHostName());
    }
  }

  private String getProject(String userName, Map<String, String> projectMap, String domainId) {
    if (StringUtils.isNotEmpty(userName) && projectMap.containsKey(userName)) {
      return projectMap.get(userName);
    }
    return getUserRegionByName(userName, domainId);
  }

  /**
   * The user id stands in as the user name for operation logs; every other log type yields an
   * empty string and falls back to the default project.
   */
  private String getUserName(AuditLogBase auditLog) {
    if (auditLog instanceof OperationLog) {
      return ((OperationLog) auditLog).getUserId();
    } else if (auditLog instanceof EnterpriseOperationLog) {
      return ((EnterpriseOperationLog) auditLog).getUserId();
    }
    return "";
  }

  private String getUserRegionByName(String userName, String domainId) {
    // Returns "global" for an empty user name, a ServiceException, a null response or an empty
    // body; otherwise the raw response body becomes the project.
    if (StringUtils.isEmpty(userName)) {
      return DEFAULT_PROJECT;
    }
    try {
      RestfulParametes params = new RestfulParametes();
      params.put("user-name", userName);
      // The conditions ask the user-info service to return only regionId, and the log's domain id
      // is passed as the x-org-id header.
      params.put("conditions", "[{\"name\":\"content-selector\", \"value\":[\"regionId\"]}]");
      params.putHttpContextHeader("x-org-id", domainId);
      RestfulResponse rsp = new RestAdapter(RestfulProxy.getRestful())
          .get(QUERY_USER_REGION_PATH, params);
      if (rsp != null && StringUtils.isNotEmpty(rsp.getResponseContent())) {
        return rsp.getResponseContent();
      }
    } catch (ServiceException e) {
      LOGGER.error("get region id from user failed.", e);
    }
    return DEFAULT_PROJECT;
  }

  /**
   * setter
   *
   * @param svcTkHelper service token helper
   */
  public void setSvcTkHelper(ServiceTokenHelper svcTkHelper) {
    this.svcTkHelper = svcTkHelper;
  }
}
