/*
 * Base for the SSL file managers: it fixes the live SSL folder and a sibling ssl_backup folder,
 * and turns a subclass's manifest map into a saved SSL manifest entry. A subclass implements
 * generateManifestMap and calls saveManifest with its file name as the key after producing that
 * file.
 */
package com.huawei.aamonitor.cert.mgmt.ssl;

import com.huawei.aamonitor.cert.mgmt.CertManifestMgmt;
import com.huawei.aamonitor.cert.mgmt.CommonCertMgmt;
import com.huawei.aamonitor.cert.util.CertPathUtil;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.exception.PwdException;
import com.huawei.aamonitor.util.ExceptionStackLogger;
import com.huawei.aamonitor.util.StringUtils;
import com.huawei.aamonitor.util.SystemToolUtil;
import com.huawei.aamonitor.util.file.AAMFileUtil;

import java.io.File;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

/**
 * ssl证书管理抽象类
 *
 */
public abstract class AbstractSslMgmt extends CommonCertMgmt {
    /**
     * ssl证书目录
     */
    protected static final String SRC_SSL_PATH = CertPathUtil.getSslFolder();

    /**
     * 备份目录
     */
    protected static final String BACKUP_SSL_PATH = AAMFileUtil
            .getCanonicalPath(CertPathUtil.getSslFolder() + File.separator + ".." + File.separator + "ssl_backup");



    /**
     * 构造函数
     *
     * @param name 名字
     * @param execCommand 命令
     */
    public AbstractSslMgmt(String name, String execCommand) {
        super(name, execCommand);
    }

    @Override
    protected void saveManifest(String key) throws CertException {
        // A null or empty key ends the call quietly, and nothing is written.
        if (StringUtils.isEmpty(key)) {
            return;
        }
        Map<String, String> manifestKeyValue;
        try {
            // A password failure while building the map is rethrown as a CertException, so callers
            // handle one exception type.
            manifestKeyValue = generateManifestMap();
        } catch (PwdException e) {
            throw new CertException(e);
        }

        // Returning an empty map lets a subclass skip the manifest. ServerCsrMgmt and
        // ServerKeyCryptoMgmt do this.
        if (MapUtils.isEmpty(manifestKeyValue)) {
            return;
        }
        try {
            CertManifestMgmt.saveSslManifest(key, manifestKeyValue);
        } catch (FileException e) {
            // The message is printed, then rethrown as a CertException carrying the call stack
            // text.
            SystemToolUtil.println(e.getMessage());
            throw new CertException("failed to generate server key manifest", ExceptionStackLogger.getCallStack(e));
        }
    }

    /**
     * 生成清单键值对
     *
     * @return Map<String, String>
     * @throws PwdException 异常信息
     */
    protected abstract Map<String, String> generateManifestMap() throws PwdException;
}
