package com.huawei.aamonitor.cert.constant;

/**
 * 证书生成通用基类
 */
public abstract class BaseCertCommand {
    /**
     * 系统默认分隔符
     */
    protected static final String SYSTEM_LINE_SEPARATOR = System.lineSeparator();

    /**
     * 密码
     */
    protected static final String READ_PASS = "read -s pass" + SYSTEM_LINE_SEPARATOR;

    /**
     * 密码确认
     */
    protected static final String READ_PASS1 = "read -s pass1" + SYSTEM_LINE_SEPARATOR;

    /**
     * 密码长度
     */
    protected static final String READ_PWD_LENGTH = "read pwd_len" + SYSTEM_LINE_SEPARATOR;

    /**
     * 发送密码
     */
    protected static final String SEND_PASS = "send \"${pass}\\r\"" + SYSTEM_LINE_SEPARATOR;

    /**
     * 发送密码确认
     */
    protected static final String SEND_PASS1 = "send \"${pass1}\\r\"" + SYSTEM_LINE_SEPARATOR;

    /**
     * 重定向信息
     */
    protected static final String MSG_REDIRECTION = ") > /dev/null 2>&1" + SYSTEM_LINE_SEPARATOR;

    /**
     * 匹配到eof结束
     */
    protected static final String EXPECT_END = "expect eof" + SYSTEM_LINE_SEPARATOR + "ENF" + SYSTEM_LINE_SEPARATOR;

    /**
     * 失败退出
     */
    protected static final String FAILED_EXIT = "[ $? -ne 0 ] && exit 1" + SYSTEM_LINE_SEPARATOR;

    /**
     * 左括号加换行
     */
    protected static final String LEFT_LINE_FEED = "(" + SYSTEM_LINE_SEPARATOR;

    /**
     * fi + 换行
     */
    protected static final String FI_LINE_FEED = "fi" + SYSTEM_LINE_SEPARATOR;

    /**
     * if [ $? -ne 0 ];then + 换行
     */
    protected static final String IF_ZERO_THEN = "if [ $? -ne 0 ];then" + SYSTEM_LINE_SEPARATOR;

    /**
     * 匹配到输入口令提示时发送密码
     */
    protected static final String ENTER_PASS_PHRASE_FOR = "expect {" + SYSTEM_LINE_SEPARATOR
            + "\"Enter*pass phrase*\" {send \"${pass}\\r\"}" + SYSTEM_LINE_SEPARATOR + "}" + SYSTEM_LINE_SEPARATOR;

    /**
     * 格式化pass
     */
    protected static final String PASS_FORMAT = "pass=$(echo ${pass} | sed 's/\\\\/\\\\\\\\/g' | sed 's/{/\\\\{/g'"
            + " | sed 's/}/\\\\}/g' | sed 's/\\[/\\\\[/g' | sed 's/\\$/\\\\\\$/g' | sed 's/`/\\\\`/g' "
            + "| sed 's/\\\"/\\\\\\\"/g')" + SYSTEM_LINE_SEPARATOR;

    /**
     * 格式化pass1
     */
    protected static final String PASS1_FORMAT = "pass1=$(echo ${pass1} | sed 's/\\\\/\\\\\\\\/g' | "
            + "sed 's/{/\\\\{/g' | sed 's/}/\\\\}/g' | sed 's/\\[/\\\\[/g' | sed 's/\\$/\\\\\\$/g' | "
            + "sed 's/`/\\\\`/g' | sed 's/\\\"/\\\\\\\"/g')" + SYSTEM_LINE_SEPARATOR;

    /**
     * expect命令开始
     */
    protected static final String EXPRT_START = "${EXPECT} << ENF" + SYSTEM_LINE_SEPARATOR;

    /**
     * 匹配PEM口令提示
     */
    protected static final String ENTER_PEM_PASS_PHRASE_FOR = "expect \"Enter*pass phrase*\"" + SYSTEM_LINE_SEPARATOR;

    /**
     * expect命令结束，传出匹配到错误时的错误码
     */
    protected static final String EXPECT_END_WITH_RESULT = "expect eof" + SYSTEM_LINE_SEPARATOR
            + "catch wait result" + SYSTEM_LINE_SEPARATOR + "exit [lindex $result 3]"
            + SYSTEM_LINE_SEPARATOR + "ENF" + SYSTEM_LINE_SEPARATOR;

    /**
     * 脚本开头，读取根目录并定义证书相关路径
     */
    protected static final String STARTER =
            "#!/bin/bash" + SYSTEM_LINE_SEPARATOR
                    + "OPENSSL=openssl" + SYSTEM_LINE_SEPARATOR
                    + "EXPECT=expect" + SYSTEM_LINE_SEPARATOR
                    + "read ETCD_ROOT" + SYSTEM_LINE_SEPARATOR
                    + "read MONITOR_ROOT" + SYSTEM_LINE_SEPARATOR
                    + "SSL_PATH=${ETCD_ROOT}/ssl" + SYSTEM_LINE_SEPARATOR
                    + "CA_PATH=${ETCD_ROOT}/ca" + SYSTEM_LINE_SEPARATOR
                    + "SERVER_KEY=${SSL_PATH}/server_key.pem" + SYSTEM_LINE_SEPARATOR
                    + "CERT_PWD=${SSL_PATH}/cert_pwd" + SYSTEM_LINE_SEPARATOR
                    + "SERVER_CSR=${SSL_PATH}/server.csr" + SYSTEM_LINE_SEPARATOR
                    + "SERVER_CER=${SSL_PATH}/server.cer" + SYSTEM_LINE_SEPARATOR
                    + "TRUST_JKS=${SSL_PATH}/trust.jks" + SYSTEM_LINE_SEPARATOR
                    + "TRUST_CER=${SSL_PATH}/trust.cer" + SYSTEM_LINE_SEPARATOR
                    + "SERVER_P12=${SSL_PATH}/server.p12" + SYSTEM_LINE_SEPARATOR
                    + "CA_CER=${CA_PATH}/ca.cer" + SYSTEM_LINE_SEPARATOR
                    + "CA_KEY=${CA_PATH}/ca_key.pem" + SYSTEM_LINE_SEPARATOR
                    + "MONITOR_KEYSTORE_FOLDER=${MONITOR_ROOT}/keystore" + SYSTEM_LINE_SEPARATOR
                    + "SERVERKEY_UNCRYPTO_PEM=${SSL_PATH}/server_key_uncrypto.pem"
                    + SYSTEM_LINE_SEPARATOR
                    + ". ${MONITOR_ROOT}/env/env.properties" + SYSTEM_LINE_SEPARATOR;

    /**
     * 生成证书Key的命令
     *
     * @return String 证书Key命令
     */
    public abstract String generateServerKeyCommand();

    /**
     * 生成证书csr的命令
     *
     * @return String 证书CSR命令
     */
    public abstract String generateServerCsrCommand();

    /**
     * 生成证书Cer的命令
     *
     * @return String 证书Cer命令
     */
    public abstract String generateServerCerCommand();

    /**
     * 生成服务端非对称密钥的命令
     *
     * @return String 服务端非对称密钥的命令
     */
    public abstract String generateServerKeyCryptoCommand();

    /**
     * 创建Server.p12文件
     *
     * @return String 创建Server.p12文件的命令
     */
    public abstract String generateServerP12Command();

    /**
     * 创建trust.jks文件
     *
     * @return String 创建trust.jks文件的命令
     */
    public abstract String generateTrustJksCommand();

    /**
     * 创建Monitor客户端证书的命令
     *
     * @return String 创建Monitor客户端证书的命令
     */
    public abstract String generateMonitorKeystoreCommand();

    /**
     * 替换Monitor客户端证书的命令
     *
     * @return String 替换Monitor客户端证书的命令
     */
    public abstract String replaceMonitorKeystoreCommand();

    /**
     * 创建Monitor心跳证书的命令
     *
     * @return String 创建Monitor心跳证书的命令
     */
    public abstract String generateMonitorHeartbeatKeystoreCommand();

    /**
     * 替换Monitor心跳证书的命令
     *
     * @return String 替换Monitor心跳证书的命令
     */
    public abstract String replaceMonitorHeartbeatKeystoreCommand();

    /**
     * 检验ca证书是否正确的命令
     *
     * @return String 检验ca证书是否正确的命令
     */
    public abstract String checkCaCommand();

    /**
     * 生成ca.key的命令
     *
     * @return String 生成ca.key的命令
     */
    public abstract String generateCaKeyCommand();

    /**
     * 生成ca.csr的命令
     *
     * @return String 生成ca.csr的命令
     */
    public abstract String generateCaCsrCommand();

    /**
     * 生成ca.cer的命令
     *
     * @return String 生成ca.cer的命令
     */
    public abstract String generateCaCerCommand();
}
