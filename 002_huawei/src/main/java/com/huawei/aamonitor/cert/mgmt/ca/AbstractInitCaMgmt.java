/*
 * Shared base for the handlers that create a new CA artefact in the CA folder. It fixes the
 * ca.cer, ca_key.pem and ca.csr paths and writes a manifest entry from the subclass's map. It
 * turns backup, revert, backup cleanup, replace and cipher replacement into no-ops, so those
 * public calls only print success.
 */
package com.huawei.aamonitor.cert.mgmt.ca;

import com.huawei.aamonitor.cert.mgmt.CertManifestMgmt;
import com.huawei.aamonitor.cert.mgmt.CommonCertMgmt;
import com.huawei.aamonitor.cert.util.CertPathUtil;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.StringUtils;
import com.huawei.aamonitor.util.SystemToolUtil;
import com.huawei.aamonitor.util.log.LogbackUtil;

import java.io.File;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.logging.log4j.Logger;

/**
 * InitCa or InitCa CSR Mgmt
 *
 */
abstract class AbstractInitCaMgmt extends CommonCertMgmt {
    /**
     * Resolved once, when the class loads.
     */
    protected static final String ETCD_CA_PATH = CertPathUtil.getCaFolder();

    protected static final String ETCD_CA_CER = ETCD_CA_PATH + File.separator + "ca.cer";

    protected static final String ETCD_CA_KEY = ETCD_CA_PATH + File.separator + "ca_key.pem";

    protected static final String ETCD_CA_CSR = ETCD_CA_PATH + File.separator + "ca.csr";

    private static final Logger LOG = LogbackUtil.getInstance();

    AbstractInitCaMgmt(String name, String execCommand) {
        super(name, execCommand);
    }

    @Override
    protected void saveManifest(String key) throws CertException {
        // Here key is the file name the manifest entry is stored under. An empty name or an empty
        // map skips the write silently.
        if (StringUtils.isEmpty(key)) {
            return;
        }
        Map<String, String> manifestKeyValue = generateManifestMap();
        if (MapUtils.isEmpty(manifestKeyValue)) {
            return;
        }

        try {
            CertManifestMgmt.saveCaManifest(key, manifestKeyValue);
        } catch (FileException e) {
            // The FileException text is logged and printed, then replaced by a generic
            // CertException.
            LOG.error(e.getMessage());
            SystemToolUtil.println(e.getMessage());
            throw new CertException("failed to generate ca key manifest");
        }
    }

    /**
     * Attributes to record for the created file; returning an empty map disables the manifest
     * write.
     */
    protected abstract Map<String, String> generateManifestMap();

    @Override
    protected void backup0() {
        // InitCaMgmt不需要backup
    }

    @Override
    protected void revert0() {
        // InitCaMgmt不需要revert
    }

    @Override
    protected void clearBackup0() {
        // InitCaMgmt不需要clearBackup
    }

    @Override
    protected void replace0() {
        // InitCaMgmt不需要replace
    }

    @Override
    public void replaceCipher() {
        // InitCaMgmt不需要replace
    }
}
