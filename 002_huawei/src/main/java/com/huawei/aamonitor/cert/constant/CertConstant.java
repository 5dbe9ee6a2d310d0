/*
 * Holds shared certificate constants as public static final fields: file names for keys, requests,
 * certificates, keystores, the password file and the monitor conf, key lengths of 2048 and 3072,
 * default subject fields, keystore property names, a success code of "0" and timing values. The
 * deadline checkers join CA_CER and SERVER_CER to the CA and SSL folders, and the client and
 * heartbeat keystore names to the monitor keystore folder, so renaming one changes which file is
 * read. Several names also match paths fixed in the script header of BaseCertCommand, such as
 * server_key.pem, server.cer and ca.cer, so the two must be changed together.
 */
package com.huawei.aamonitor.cert.constant;

/**
 * 证书相关的常量
 */
public final class CertConstant {
    /**
     * 证书检查flag名称
     */
    public static final String DEADLINE_CHECK_TIME_FILE_NAME = "deadlinecheck.flag";

    /**
     * 命令执行超时时间
     */
    public static final int CMD_TIME_OUT = 10000;

    /**
     * 证书有效期的默认值（天）
     */
    public static final int TWENTY_YEARS_OF_DAY = 3640;

    /**
     * 2048位密钥
     */
    public static final int PWD_LEN_2048 = 2048;

    /**
     * 3072位密钥
     */
    public static final int PWD_LEN_3072 = 3072;

    /**
     * 前10天
     */
    public static final int TEN_DAY_BEFORE = -10;

    /**
     * 默认C值
     */
    public static final String DEAULT_C = "CN";

    /**
     * 默认ST值
     */
    public static final String DEAULT_ST = "GuangDong";

    /**
     * 默认L值
     */
    public static final String DEAULT_L = "ShenZhen";

    /**
     * 默认O值
     */
    public static final String DEAULT_O = "Sample Corp";

    /**
     * 默认OU值
     */
    public static final String DEAULT_OU = "OSS & Service Tools Dept";

    /**
     * 默认系统值
     */
    public static final String DEAULT_LAN = "cn-global-1";

    /**
     * 默认CN值
     */
    public static final String DEAULT_CN = "OSS3.0 CA";

    /**
     * 证书创建成功的回显码
     */
    public static final String EXECUTE_SUCCESS = "0";

    /**
     * jks属性：keypass
     */
    public static final String KEYPASS = "keyPass";

    /**
     * jks属性：storepass
     */
    public static final String STOREPASS = "storePass";

    /**
     * jks属性：storeType
     */
    public static final String STORETYPE = "storeType";

    /**
     * jks属性：format
     */
    public static final String FORMAT = "format";

    /**
     * CA密钥文件名
     */
    public static final String CAKEY_PEM = "ca_key.pem";

    /**
     * CA证书请求文件名
     */
    public static final String CA_CSR = "ca.csr";

    /**
     * SERVER密钥文件名
     */
    public static final String SERVERKEY_PEM = "server_key.pem";

    /**
     * SERVER密钥密码加密后的非对称形式文件名
     */
    public static final String SERVERKEY_CRYPTO_PEM = "server_key_crypto.pem";

    /**
     * SERVER密钥密码解密后的明文文件名
     */
    public static final String SERVERKEY_UNCRYPTO_PEM = "server_key_uncrypto.pem";

    /**
     * 证书密码文件名
     */
    public static final String CERT_FILE = "cert_pwd";

    /**
     * CA证书文件名
     */
    public static final String CA_CER = "ca.cer";

    /**
     * Server证书文件名
     */
    public static final String SERVER_CER = "server.cer";

    /**
     * Server端证书文件名
     */
    public static final String SERVER_P12 = "server.p12";

    /**
     * 受信任证书名称
     */
    public static final String TRUST_CER = "trust.cer";

    /**
     * 受信任证书名称jks
     */
    public static final String TRUST_JKS = "trust.jks";

    /**
     * 算法1标志
     */
    public static final String PKCS1 = "PKCS1";

    /**
     * 算法12标志
     */
    public static final String PKCS12 = "PKCS12";

    /**
     * 算法PEM标志
     */
    public static final String PEM = "PEM";

    /**
     * 算法JKS标志
     */
    public static final String JKS = "JKS";

    /**
     * X509证书
     */
    public static final String X509 = "X509";
    /**
     * 根密钥文件名
     */
    public static final String ROOTKEY = "base.ksf";

    /**
     * 存放密钥文件名
     */
    public static final String COMMONSHARED_KEY = "common_shared.ksf";

    /**
     * Monitor客户端证书文件名
     */
    public static final String MONITOR_CLIENT_KEYSTORE = "clientKeyStore.keystore";

    /**
     * Monitor客户端TrustStore证书文件名
     */
    public static final String MONITOR_CLIENT_TRUST_KEYSTORE = "clientTrustStore.keystore";

    /**
     * Monitor心跳证书文件名
     */
    public static final String MONITOR_HEARTBEAT_KEYSTORE = "clientCert.keystore";

    /**
     * Monitor心跳证书TrustStore文件名
     */
    public static final String MONITOR_HEARTBEAT_TRUST_KEYSTORE = "trustCert.keystore";

    /**
     * Monitor服务端配置文件名
     */
    public static final String MONITOR_CONF_FILE = "aam.properties";

    /**
     * SERVER证书请求文件名
     */
    public static final String SERVER_CSR = "server.csr";

    /**
     * Private and empty because the class only carries constants; together with final, this means
     * it can be neither created nor subclassed.
     */
    private CertConstant() {
    }
}
