/*
 * Declares the lifecycle operations a certificate handler exposes: backup, clear, revert,
 * generate, replace, backup cleanup and cipher replacement. Each one reports failure as
 * CertException.
 */
package com.huawei.aamonitor.cert.mgmt;

import com.huawei.aamonitor.exception.CertException;

/**
 * 证书管理基类，所有证书都要实现对应备份与替换的方法
 *
 */
public interface BaseCertMgmt {
    void backup() throws CertException;

    void clear() throws CertException;

    void revert() throws CertException;

    void generate() throws CertException;

    void replace() throws CertException;

    void clearBackup() throws CertException;

    void replaceCipher() throws CertException;
}
