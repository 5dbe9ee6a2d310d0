/*
 * Command-line entry for creating or replacing certificates. runCertMgmt checks that the monitor,
 * etcd and cipher roots are set and parses args as name/value pairs into the static params map. It
 * then dispatches on -mode and -type to a generator, which chains management steps in a
 * CertProcedureBuilder and hands the built procedure to CertService for doGenerate or doReplace.
 * For etcd, monitor and CA replacement the key algorithm comes from the signature algorithm of an
 * existing ca.cer, while initca takes it from -encrypt. After success the deadline check flag file
 * is removed; any caught failure prints its message and exits with status 1.
 */
package com.huawei.aamonitor.cert.executor;

import com.huawei.aamonitor.cert.CertEncryptType;
import com.huawei.aamonitor.cert.mgmt.ca.CaCertMgmt;
import com.huawei.aamonitor.cert.mgmt.ca.InitCaCertMgmt;
import com.huawei.aamonitor.cert.mgmt.ca.InitCaCsrMgmt;
import com.huawei.aamonitor.cert.mgmt.ca.InitCaKeyMgmt;
import com.huawei.aamonitor.cert.mgmt.monitor.impl.KeystoreMonitorClientMgmt;
import com.huawei.aamonitor.cert.mgmt.monitor.impl.KeystoreMonitorHeartbeatMgmt;
import com.huawei.aamonitor.cert.mgmt.ssl.impl.ServerCertMgmt;
import com.huawei.aamonitor.cert.mgmt.ssl.impl.ServerCsrMgmt;
import com.huawei.aamonitor.cert.mgmt.ssl.impl.ServerKeyCryptoMgmt;
import com.huawei.aamonitor.cert.mgmt.ssl.impl.ServerKeyMgmt;
import com.huawei.aamonitor.cert.mgmt.ssl.impl.ServerP12Mgmt;
import com.huawei.aamonitor.cert.mgmt.ssl.impl.TrustCertMgmt;
import com.huawei.aamonitor.cert.mgmt.ssl.impl.TrustJksMgmt;
import com.huawei.aamonitor.cert.procedure.builder.CertProcedureBuilder;
import com.huawei.aamonitor.cert.service.CertService;
import com.huawei.aamonitor.cert.util.CertPathUtil;
import com.huawei.aamonitor.cert.util.ConfUtil;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.exception.PwdException;
import com.huawei.aamonitor.util.CertificateUtils;
import com.huawei.aamonitor.util.EnvsUtil;
import com.huawei.aamonitor.util.NumberUtil;
import com.huawei.aamonitor.util.SystemToolUtil;
import com.huawei.aamonitor.util.file.AAMFileUtil;
import com.huawei.aamonitor.util.file.AAMSecureFileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public final class CertMgmt {
    private static final String INITCA = "initca";
    private static final String ETCD = "etcd";
    private static final String MONITOR = "monitor";
    private static final String CA = "ca";
    private static final String CREATE = "create";
    private static final String REPLACE = "replace";
    private static final String PUBLIC_DCSERIAL = "public";
    /**
     * Filled by runCertMgmt before dispatch and read by all later private helpers, so none of them
     * may be called before formatInputParams has run.
     */
    private static Map<String, String> params;

    private CertMgmt() {
    }

    /**
     * Rejects only null roots; any non-null value passes, whatever it contains.
     */
    public static void init() throws CertException {
        if (null == EnvsUtil.getMonitorRoot() || null == EnvsUtil.getEtcdRoot() || null == EnvsUtil.getCipherRoot()) {
            throw new CertException("MONITOR_ROOT, ETCD_ROOT or CIPHER_ROOT is empty");
        }
    }

    /**
     * Pairs each even-indexed arg, as a name, with the next arg as its value; e.g.
     * {"-mode","create","-type","initca"} gives {-mode=create, -type=initca}. An odd count is
     * rejected up front, so args[i] after the increment is always in range. A repeated name keeps
     * its last value, and no args gives an empty map.
     */
    private static Map<String, String> formatInputParams(String[] args) throws CertException {
        int length = args.length;
        if (!NumberUtil.isEvenNum(length)) {
            throw new CertException("invalid param");
        }
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < length; i++) {
            String s = args[i];
            // This second increment, together with the loop's own, advances the index by two per
            // pair.
            i++;
            map.put(s, args[i]);
        }
        return map;
    }

    /**
     * The thrown message names the missing key, which runCertMgmt prints to the user.
     */
    private static String getParamFromMap(Map<String, String> map, String key) throws CertException {
        if (map.containsKey(key)) {
            return map.get(key);
        } else {
            throw new CertException("param " + key + " not found");
        }
    }

    private static void createCert() throws CertException, PwdException, FileException {
        String type = getParamFromMap(params, "-type");
        switch (type) {
            case INITCA:
                generateInitCa();
                break;
            case ETCD:
                // Both etcd and monitor certificates follow the algorithm of the CA certificate
                // already under ETCD_ROOT/ca, so that file must exist before either can be
                // created.
                generateEtcd(getCertEncryptType(EnvsUtil.getEtcdRoot() + File.separator + CA + File.separator
                    + "ca.cer"));
                break;
            case MONITOR:
                generateMonitor(getCertEncryptType(EnvsUtil.getEtcdRoot() + File.separator + CA + File.separator
                    + "ca.cer"));
                break;
            default:
                throw new CertException("invalid value for param -type");
        }
    }

    private static void generateInitCa() throws CertException {
        CertProcedureBuilder builder = new CertProcedureBuilder();
        char[] randomPwd = getParamFromMap(params, "-pass").toCharArray();
        CertEncryptType encryptType = CertEncryptType.getByName(getParamFromMap(params, "-encrypt"));
        // Steps run in builder order: first the key, then a CSR from it, then the certificate from
        // the CSR.
        builder.addLast(new InitCaKeyMgmt(randomPwd, encryptType)).addLast(new InitCaCsrMgmt(encryptType))
            .addLast(new InitCaCertMgmt(encryptType));
        CertService service = new CertService(builder.build());
        service.doGenerate();
        Arrays.fill(randomPwd, '\0');
    }

    private static void generateEtcd(CertEncryptType certEncryptType) throws PwdException,
        CertException {
        CertProcedureBuilder builder = new CertProcedureBuilder();
        String ip = getParamFromMap(params, "-ip");
        char[] randomPwd = getParamFromMap(params, "-pass").toCharArray();
        // The etcd server chain builds the key, the encrypted key, and a CSR and certificate bound
        // to -ip, then the trust certificate, a PKCS#12 store and a JKS truststore; it requires
        // -ip and -pass.
        builder.addLast(new ServerKeyMgmt(randomPwd, certEncryptType)).addLast(new ServerKeyCryptoMgmt(certEncryptType))
            .addLast(new ServerCsrMgmt(ip, certEncryptType)).addLast(new ServerCertMgmt(ip, certEncryptType))
            .addLast(new TrustCertMgmt()).addLast(new ServerP12Mgmt(certEncryptType))
            .addLast(new TrustJksMgmt(certEncryptType));
        new CertService(builder.build()).doGenerate();
        Arrays.fill(randomPwd, '\0');
    }

    private static void generateMonitor(CertEncryptType certEncryptType) throws FileException {
        CertProcedureBuilder builder = new CertProcedureBuilder();
        builder.addLast(new KeystoreMonitorClientMgmt(false, certEncryptType));
        // The heartbeat keystore is added for every local DC other than "public"; because equals
        // is called on the constant, a null DC also gets it.
        if (!PUBLIC_DCSERIAL.equals(ConfUtil.getLocalDc())) {
            builder.addLast(new KeystoreMonitorHeartbeatMgmt(false, certEncryptType));
        }
        new CertService(builder.build()).doGenerate();
    }

    private static void replaceCert() throws CertException, FileException, PwdException {
        String type = getParamFromMap(params, "-type");
        if (CA.equals(type)) {
            replaceCa();
        } else {
            throw new CertException("invalid value for param -type");
        }
    }

    private static void replaceCa() throws PwdException, FileException, CertException {
        String caPath = getParamFromMap(params, "-capath");
        String caPwd = getParamFromMap(params, "-capwd");
        String certPwd = getPwd();
        // The algorithm comes from the new CA at -capath, not the current one, so the regenerated
        // server and monitor certificates match the replacing CA.
        CertEncryptType type = getCertEncryptType(caPath + File.separator + "ca.cer");
        CertProcedureBuilder builder = new CertProcedureBuilder();
        // The new CA is installed first so that the server key, CSR and certificate built after it
        // are issued under it. The server IP is read from configuration rather than from args, and
        // -pwd is used for the server key.
        builder.addLast(new CaCertMgmt(caPath, caPwd, true, type))
            .addLast(new ServerKeyMgmt(certPwd, true, type)).addLast(new ServerKeyCryptoMgmt(type))
            .addLast(new ServerCsrMgmt(ConfUtil.getIpFromConf(), type))
            .addLast(new ServerCertMgmt(ConfUtil.getIpFromConf(), type)).addLast(new TrustCertMgmt())
            .addLast(new ServerP12Mgmt(type)).addLast(new TrustJksMgmt(type))
            .addLast(new KeystoreMonitorClientMgmt(false, type));
        if (!PUBLIC_DCSERIAL.equals(ConfUtil.getLocalDc())) {
            builder.addLast(new KeystoreMonitorHeartbeatMgmt(false, type));
        }
        new CertService(builder.build()).doReplace();
    }

    private static void createOrReplaceCert() throws CertException, FileException, PwdException {
        String mode = getParamFromMap(params, "-mode");
        switch (mode) {
            case CREATE:
                createCert();
                break;
            case REPLACE:
                replaceCert();
                break;
            default:
                throw new CertException("invalid value for param -mode");
        }
    }

    private static String getPwd() throws CertException {
        return getParamFromMap(params, "-pwd");
    }

    private static CertEncryptType getCertEncryptType(String path) throws FileException,
        CertException {
        String encryptType = CertificateUtils.getX509CertInfo(path).getSigAlgName();
        // Matches on the suffix of the JCA algorithm name: e.g. "SHA256withECDSA" gives EC and
        // "SHA384withRSA" gives RSA; any other name is refused.
        if (encryptType.endsWith("withECDSA")) {
            return CertEncryptType.EC;
        } else if (encryptType.endsWith("withRSA")) {
            return CertEncryptType.RSA;
        } else {
            throw new CertException("not supported encrypted type: ", encryptType);
        }
    }

    /**
     * 功能描述: 根据输入参数创建或替换证书
     *
     * @param args 成对的参数名和参数值
     */
    public static void runCertMgmt(String[] args) {
        try {
            init();
            params = formatInputParams(args);
            createOrReplaceCert();
            // The flag sits in the parent of the SSL folder and is removed only when the
            // secure-directory check passes; otherwise it is left in place.
            File file = FileUtils
                .getFile(CertPathUtil.getSslFolder() + File.separator + ".." , "deadlinecheck.flag");
            if (AAMSecureFileUtil.isInSecureDirWithoutInput(file)) {
                AAMFileUtil.delete(file);
            }
        } catch (CertException | FileException | PwdException e) {
            SystemToolUtil.println(e.getMessage());
            SystemToolUtil.exitProgram(1);
        }
    }
}
