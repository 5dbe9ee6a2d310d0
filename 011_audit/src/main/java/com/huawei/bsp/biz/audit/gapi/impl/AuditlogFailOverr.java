/*
 * Pairs an AuditLog with a count of failed attempts. Instances are ordered by that count, and two
 * are equal only when both the count and the log match.
 */
package com.huawei.bsp.biz.audit.gapi.impl;

import com.huawei.bsp.biz.audit.model.AuditLog;

public class AuditlogFailOverr implements Comparable<AuditlogFailOverr> {
  private int failTime;
  private AuditLog auditLog;

  public AuditlogFailOverr(AuditLog auditLog) {
    this.auditLog = auditLog;
  }

  public int getFailTime() {
    return failTime;
  }

  public void setFailTime(int failTime) {
    this.failTime = failTime;
  }

  public AuditLog getAuditLog() {
    return auditLog;
  }

  public void setAuditLog(AuditLog auditLog) {
    this.auditLog = auditLog;
  }

  public void increaseFailTime() {
    failTime++;
  }

  @Override
  public int compareTo(AuditlogFailOverr logFailOver) {
    // Ordering looks only at failTime, so two entries with the same count compare as 0 even when
    // their logs differ.
    return Integer.compare(failTime, logFailOver.failTime);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof AuditlogFailOverr) {
      AuditlogFailOverr failOver = (AuditlogFailOverr) obj;
      // Equal when the counts match and either both logs are null or this log is non-null and
      // equals the other; hashCode combines the same two fields so it agrees with equals.
      return failTime == failOver.failTime && (isEmpty(failOver) || isLogEquals(failOver));
    }
    return false;
  }

  private boolean isEmpty(AuditlogFailOverr failOver) {
    return null == auditLog && null == failOver.auditLog;
  }

  private boolean isLogEquals(AuditlogFailOverr failOver) {
    return null != auditLog && auditLog.equals(failOver.auditLog);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = (prime * result) + failTime;
    return (prime * result) + ((null == auditLog) ? 0 : auditLog.hashCode());
  }
}
