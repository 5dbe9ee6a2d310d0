/*
 * Base for the monitor and heartbeat keystore managers. It fixes the three directories they work
 * in, all resolved once when the class loads. The keystore folder, its sibling keystore_bak and
 * the configuration folder are shared by every subclass. Each subclass therefore backs up into the
 * same directory, so the file names it uses must not clash.
 */
package com.huawei.aamonitor.cert.mgmt.monitor;

import com.huawei.aamonitor.cert.mgmt.CommonCertMgmt;
import com.huawei.aamonitor.cert.util.CertPathUtil;
import com.huawei.aamonitor.util.file.AAMFileUtil;

import java.io.File;

/**
 * 创建监控和心跳服务证书的抽象类
 */
public abstract class AbstractMonitorMgmt extends CommonCertMgmt {
    /**
     * 监控服务keystore路径
     */
    protected static final String SRC_KEYSTORE_PATH = CertPathUtil.getMonitorKeystoreFolder();

    /**
     * 备份的keystore路径
     */
    protected static final String BACKUP_KEYSTORE_PATH =
            AAMFileUtil.getCanonicalPath(CertPathUtil.getMonitorKeystoreFolder() + File.separator + ".."
                    + File.separator + "keystore_bak");

    /**
     * 监控服务配置文件目录
     */
    protected static final String SRC_CONF_PATH = CertPathUtil.getMonitorConfFolder();

    /**
     * 构造函数
     *
     * @param certName 证书类型
     * @param execCommand 待执行的命令
     */
    public AbstractMonitorMgmt(String certName, String execCommand) {
        // certName and execCommand go unchanged to CommonCertMgmt. Each subclass picks the command
        // that matches its encryption type.
        super(certName, execCommand);
    }

    /**
     * 存储证书的manifest文件
     *
     * @param manifestFileName 文件名
     */
    @Override
    protected abstract void saveManifest(String manifestFileName);
}
