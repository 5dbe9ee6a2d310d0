/*
 * Creates the CA private key by running the key-generation command picked for the encryption type,
 * then records a manifest for it. generate0 encrypts the supplied password, passes the key length
 * and the plaintext password to the command, saves the manifest and then wipes the password array.
 * checkCertEmpty refuses when the key file already exists, and clear0 deletes it.
 */
package com.huawei.aamonitor.cert.mgmt.ca;

import com.huawei.aamonitor.cert.CertEncryptType;
import com.huawei.aamonitor.cert.constant.ContentFactory;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.exception.PwdException;
import com.huawei.aamonitor.util.file.AAMFileUtil;
import com.huawei.aamonitor.util.log.LogbackUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * 生成ca key类，生成完需要保存manifest文件
 */
public class InitCaKeyMgmt extends AbstractInitCaMgmt {
    private static final Logger LOG = LogbackUtil.getInstance();
    private final char[] randomPwd;
    private String encryptedPwd;

    /**
     * 构造函数，初始化父类
     *
     * @param randomPwd ca pem证书随机生成的密码
     * @param type 使用的加密类型
     */
    public InitCaKeyMgmt(char[] randomPwd, CertEncryptType type) {
        super("ca key", ContentFactory.getContent(type).generateCaKeyCommand());
        // The password is copied so that wiping it in generate0 leaves the caller's array
        // untouched. A null password becomes an empty array, so the later String.valueOf and
        // Arrays.fill calls still work.
        this.randomPwd = randomPwd == null ? new char[0] : Arrays.copyOf(randomPwd, randomPwd.length);
    }

    @Override
    protected Map<String, String> generateManifestMap() {
        Map<String, String> caKeyManifestMap = new HashMap<>();
        // encryptedPwd is assigned only in generate0, so until that runs this entry is null.
        caKeyManifestMap.put("keyPass", this.encryptedPwd);
        caKeyManifestMap.put("storeType", "PKCS1");
        caKeyManifestMap.put("format", "PEM");
        return caKeyManifestMap;
    }

    /**
     * 执行命令生成ca key，密钥长度3072
     *
     * @throws CertException 证书密钥服务异常
     * @throws PwdException 密码服务异常
     */
    @Override
    protected void generate0() throws CertException, PwdException {
        String tmpExecFile = generateExecFile();
        // This is the field that generateManifestMap reads for keyPass. The plaintext stays in
        // randomPwd for the command arguments.
        this.encryptedPwd = getEncodePwd(this.randomPwd);
        List<String> list = initShellInputParams();
        // These are appended after the shared shell parameters: first the key length, 3072 bits,
        // then the plaintext password as a String.
        Collections.addAll(list, new String[] {String.valueOf(3072), String.valueOf(randomPwd)});
        generate(tmpExecFile, list);
        saveManifest("ca_key.pem");
        // The private copy is zeroed only after the key and the manifest have been written.
        Arrays.fill(randomPwd, '\0');
    }

    /**
     * 检查ca pem key是否已存在
     *
     * @throws FileException 文件异常
     */
    @Override
    protected void checkCertEmpty() throws FileException {
        if (AAMFileUtil.exists(AbstractInitCaMgmt.ETCD_CA_KEY)) {
            LOG.error("File {} already exist", AbstractInitCaMgmt.ETCD_CA_KEY);
            throw new FileException("ca pem key already exist");
        }
    }

    /**
     * 删除ca pem key
     *
     * @throws FileException 文件异常
     */
    @Override
    protected void clear0() throws FileException {
        LOG.info("Begin to clear file {}", AbstractInitCaMgmt.ETCD_CA_KEY);
        AAMFileUtil.delete(AbstractInitCaMgmt.ETCD_CA_KEY);
    }
}
