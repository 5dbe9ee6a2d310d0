/*
 * Builds, as plain text, the bash and expect scripts that create an RSA CA and server certificate,
 * export them into key stores, and write store passwords into a properties file. Each method
 * starts from the inherited STARTER prefix, appends inherited fragments and literal lines, and
 * returns the script as a String without running it; reading inputs, spawning openssl or keytool
 * and answering their prompts happen only when the caller executes the text. The scripts share
 * state only through files named by shell variables such as ${CA_KEY}, ${SERVER_CSR} and
 * ${TRUST_JKS}, which none of these strings assigns. That file flow fixes an order: CA key, CA
 * request and CA certificate come before the server request and certificate, the PKCS#12 export
 * needs the server certificate, and the monitor keystore scripts copy ${TRUST_JKS}. Inputs arrive
 * on standard input line by line, so the caller must write them in the exact order of each
 * script's read statements.
 */
package com.huawei.aamonitor.cert.constant;

/**
 * RSA variant of the certificate command set; every override only concatenates strings, so the
 * class holds no per-call state and one instance can be reused.
 */
public final class RsaContent extends BaseCertCommand {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this same object.
     */
    private static final RsaContent INSTANCE = new RsaContent();

    /**
     * Private so that INSTANCE is the only object of this class.
     */
    private RsaContent() {
        super();
    }

    public static RsaContent getInstance() {
        return INSTANCE;
    }

    @Override
    public String generateServerKeyCommand() {
        // The shell variable pwd_len is passed as the last genrsa argument, which openssl reads as
        // the key size in bits, so an input of 3072 produces a 3072-bit key encrypted with AES-128
        // under the pass phrase. The encrypted_pwd line is written to ${CERT_PWD} after the
        // directory is created and set to 700, and the file is set to 600 right after the write.
        // The key file is set to 600 only after the spawned command has finished.
        StringBuilder builder = new StringBuilder(STARTER);
        builder.append(READ_PWD_LENGTH).append(READ_PASS)
                .append("read -s encrypted_pwd").append(SYSTEM_LINE_SEPARATOR)
                .append(PASS_FORMAT)
                .append("[ ! -d ${SSL_PATH} ] && mkdir -p ${SSL_PATH}").append(SYSTEM_LINE_SEPARATOR)
                .append("chmod 700 ${SSL_PATH}").append(SYSTEM_LINE_SEPARATOR)
                .append("echo ${encrypted_pwd} > ${CERT_PWD}").append(SYSTEM_LINE_SEPARATOR)
                .append("chmod 600 ${CERT_PWD}").append(SYSTEM_LINE_SEPARATOR)
                .append(LEFT_LINE_FEED)
                .append(EXPRT_START)
                .append("spawn ${OPENSSL} genrsa -aes128 -out ${SERVER_KEY} ${pwd_len}").append(SYSTEM_LINE_SEPARATOR)
                .append(ENTER_PASS_PHRASE_FOR)
                .append("expect \"Verifying - Enter*pass phrase*\"").append(SYSTEM_LINE_SEPARATOR)
                .append(SEND_PASS).append(EXPECT_END).append(MSG_REDIRECTION)
                .append(FAILED_EXIT)
                .append("chmod 600 ${SERVER_KEY}").append(SYSTEM_LINE_SEPARATOR);
        return builder.toString();
    }

    /**
     * Writes the server signing request from the existing ${SERVER_KEY}, which the key script must
     * already have created.
     */
    @Override
    public String generateServerCsrCommand() {
        StringBuilder builder = new StringBuilder(STARTER);
        builder.append(READ_PASS)
                .append("read ip").append(SYSTEM_LINE_SEPARATOR)
                .append("read C").append(SYSTEM_LINE_SEPARATOR)
                .append("read ST").append(SYSTEM_LINE_SEPARATOR)
                .append("read L").append(SYSTEM_LINE_SEPARATOR)
                .append("read O").append(SYSTEM_LINE_SEPARATOR)
                .append("read OU").append(SYSTEM_LINE_SEPARATOR)
                .append("read LAN").append(SYSTEM_LINE_SEPARATOR)
                .append(PASS_FORMAT)
                .append(LEFT_LINE_FEED)
                .append(EXPRT_START)
                .append("spawn ${OPENSSL} req -sha256 -new -subj \"/C=${C}/ST=${ST}/L=${L}/O=${O}/OU=${OU}"
                        + "/OU=${LAN}/CN=${ip}\" -key ${SERVER_KEY} -out ${SERVER_CSR}").append(SYSTEM_LINE_SEPARATOR)
                .append(ENTER_PASS_PHRASE_FOR)
                .append(EXPECT_END)
                .append(MSG_REDIRECTION)
                .append(FAILED_EXIT)
                .append("chmod 600 ${SERVER_CSR}").append(SYSTEM_LINE_SEPARATOR);
        return builder.toString();
    }

    /**
     * Signs ${SERVER_CSR} with the CA key and certificate through openssl ca, using the usr_cert
     * extension section of ${ETCD_ROOT}/conf/openssl.conf.
     */
    @Override
    public String generateServerCerCommand() {
        StringBuilder builder = new StringBuilder(STARTER);
        // Input order is ip, start_date, end_date. SUBJECT_ALT_NAME is exported rather than just
        // set, so the spawned openssl process inherits it in its environment with the ip as both
        // DNS and IP entries. The index file is deleted and recreated empty on every run, so
        // openssl ca sees no earlier issued entries. The serial file is seeded with 01 only when
        // absent, so later runs continue from the stored serial. The two send "y\r" lines answer
        // the sign and commit prompts in order. The newcerts folder is removed afterwards, but the
        // index and serial files are kept.
        builder.append(READ_PASS)
                .append("read ip").append(SYSTEM_LINE_SEPARATOR)
                .append("read start_date").append(SYSTEM_LINE_SEPARATOR)
                .append("read end_date").append(SYSTEM_LINE_SEPARATOR)
                .append(PASS_FORMAT)
                .append("OPENSSL_CONF=${ETCD_ROOT}/conf/openssl.conf").append(SYSTEM_LINE_SEPARATOR)
                .append("export SUBJECT_ALT_NAME=\"DNS:${ip},IP:${ip}\"").append(SYSTEM_LINE_SEPARATOR)
                .append("newcerts_folder=${CA_PATH}/newcerts").append(SYSTEM_LINE_SEPARATOR)
                .append("certs_folder=${CA_PATH}/certs").append(SYSTEM_LINE_SEPARATOR)
                .append("index_file=${CA_PATH}/index.txt").append(SYSTEM_LINE_SEPARATOR)
                .append("serial_file=${CA_PATH}/serial").append(SYSTEM_LINE_SEPARATOR)
                .append("rm -rf ${index_file}").append(SYSTEM_LINE_SEPARATOR)
                .append("touch ${index_file}").append(SYSTEM_LINE_SEPARATOR)
                .append("[ ! -f ${serial_file} ] && echo 01 > ${serial_file}").append(SYSTEM_LINE_SEPARATOR)
                .append("[ ! -d ${newcerts_folder} ] && mkdir -p ${newcerts_folder}").append(SYSTEM_LINE_SEPARATOR)
                .append("[ ! -d ${certs_folder} ] && mkdir -p ${certs_folder}").append(SYSTEM_LINE_SEPARATOR)
                .append(LEFT_LINE_FEED)
                .append(EXPRT_START)
                .append("spawn ${OPENSSL} ca -config ${OPENSSL_CONF} -startdate ${start_date} -enddate ${end_date}"
                        + " -in ${SERVER_CSR} -out ${SERVER_CER} -keyfile ${CA_KEY} -cert ${CA_CER} -extensions "
                        + "usr_cert").append(SYSTEM_LINE_SEPARATOR)
                .append(ENTER_PASS_PHRASE_FOR)
                .append("expect \"Sign the certificate*\"").append(SYSTEM_LINE_SEPARATOR)
                .append("send \"y\\r\"").append(SYSTEM_LINE_SEPARATOR)
                .append("expect \"1 out of 1 certificate requests certified, commit*\"")
                .append(SYSTEM_LINE_SEPARATOR)
                .append("send \"y\\r\"").append(SYSTEM_LINE_SEPARATOR)
                .append(EXPECT_END)
                .append(MSG_REDIRECTION)
                .append(FAILED_EXIT)
                .append("chmod 600 ${SERVER_CER}").append(SYSTEM_LINE_SEPARATOR)
                .append("rm -rf ${newcerts_folder}").append(SYSTEM_LINE_SEPARATOR);
        return builder.toString();
    }

    /**
     * Writes a copy of ${SERVER_KEY} without a pass phrase: openssl rsa asks for the input pass
     * phrase, and with no cipher option it writes the output key unencrypted. This is why that
     * output file is set to 600 right after it is written.
     */
    @Override
    public String generateServerKeyCryptoCommand() {
        StringBuilder builder = new StringBuilder(STARTER);
        builder.append(READ_PASS)
                .append(PASS_FORMAT)
                .append(LEFT_LINE_FEED)
                .append(EXPRT_START)
                .append("spawn ${OPENSSL} rsa -in ${SERVER_KEY} -out ${SERVERKEY_UNCRYPTO_PEM}")
                .append(SYSTEM_LINE_SEPARATOR)
                .append(ENTER_PASS_PHRASE_FOR)
                .append(SEND_PASS)
                .append(EXPECT_END)
                .append(MSG_REDIRECTION)
                .append(FAILED_EXIT)
                .append("chmod 600 ${SERVERKEY_UNCRYPTO_PEM}")
                .append(SYSTEM_LINE_SEPARATOR);
        return builder.toString();
    }

    /**
     * Bundles ${SERVER_CER} and the encrypted ${SERVER_KEY} into ${SERVER_P12}, encrypting both
     * key and certificate with AES-256-CBC and using a SHA-256 MAC.
     */
    @Override
    public String generateServerP12Command() {
        StringBuilder builder = new StringBuilder(STARTER);
        // After the key pass phrase is handled, the same password is sent to both the export
        // prompt and its verify prompt, so the PKCS#12 password equals the key pass phrase. The
        // expect patterns end in a wildcard, so trailing text after the prompt still matches.
        builder.append(READ_PASS)
                .append(PASS_FORMAT)
                .append(LEFT_LINE_FEED)
                .append(EXPRT_START)
                .append("spawn ${OPENSSL} pkcs12 -export -out ${SERVER_P12} -in ${SERVER_CER} -inkey ${SERVER_KEY} "
                        + "-keypbe AES-256-CBC -certpbe AES-256-CBC -macalg sha256").append(SYSTEM_LINE_SEPARATOR)
                .append(ENTER_PASS_PHRASE_FOR)
                .append("expect \"Enter Export Password:*\"").append(SYSTEM_LINE_SEPARATOR)
                .append(SEND_PASS)
                .append("expect \"Verifying - Enter Export Password:*\"").append(SYSTEM_LINE_SEPARATOR)
                .append(SEND_PASS)
                .append(EXPECT_END)
                .append(MSG_REDIRECTION)
                .append(FAILED_EXIT)
                .append("chmod 600 ${SERVER_P12}").append(SYSTEM_LINE_SEPARATOR)
                .append("chmod 600 ${TRUST_CER}").append(SYSTEM_LINE_SEPARATOR); // 附加操作，赋权证书
        return builder.toString();
    }

    /**
     * Imports ${TRUST_CER} into a fresh JKS trust store with keytool from
     * ${ARBITRATION_JAVA_HOME}; -noprompt skips the trust question so only the password prompts
     * remain.
     */
    @Override
    public String generateTrustJksCommand() {
        StringBuilder builder = new StringBuilder(STARTER);
        // The old store is deleted first because keytool asks for a new password and then
        // "Re-enter new password" only when it creates the store, and the two expect lines depend
        // on that sequence. The store password is the same value as the one read for the other
        // scripts.
        builder.append(READ_PASS)
                .append(PASS_FORMAT)
                .append(LEFT_LINE_FEED)
                .append("rm -rf ${TRUST_JKS}").append(SYSTEM_LINE_SEPARATOR)
                .append(EXPRT_START)
                .append("spawn ${ARBITRATION_JAVA_HOME}/bin/keytool -importcert -v -trustcacerts -file ${TRUST_CER}"
                        + " -storetype jks -keystore ${TRUST_JKS} -noprompt").append(SYSTEM_LINE_SEPARATOR)
                .append("expect \"Enter keystore password:*\"").append(SYSTEM_LINE_SEPARATOR)
                .append(SEND_PASS)
                .append("expect \"Re-enter new password:*\"").append(SYSTEM_LINE_SEPARATOR)
                .append(SEND_PASS)
                .append(EXPECT_END)
                .append(MSG_REDIRECTION)
                .append(FAILED_EXIT)
                .append("chmod 600 ${TRUST_JKS}").append(SYSTEM_LINE_SEPARATOR);
        return builder.toString();
    }

    /**
     * Installs the trust store for the monitor and records both store passwords in
     * ${MONITOR_ROOT}/conf/aam.properties under the etcdKeystorePhase and etcdTruststorePhase
     * keys.
     */
    @Override
    public String generateMonitorKeystoreCommand() {
        StringBuilder builder = new StringBuilder(STARTER);
        // After the inherited reads, the next two lines of input are the encrypted keystore
        // password and then the encrypted truststore password; read -s keeps them from being
        // echoed. The sed expressions use # as the delimiter so slashes in those values do not end
        // the pattern, which means the values must not contain #. Each sed replaces the whole line
        // after the key, so an existing value is overwritten, and a missing key leaves the file
        // unchanged. clientKeyStore.keystore is not written here, only set to 600, so it is
        // expected to exist already.
        builder.append("MONITOR_TRUSTKEYSTORE=${MONITOR_KEYSTORE_FOLDER}/clientTrustStore.keystore")
                .append(SYSTEM_LINE_SEPARATOR)
                .append("MONITOR_SERVERKEYSTORE=${MONITOR_KEYSTORE_FOLDER}/clientKeyStore.keystore")
                .append(SYSTEM_LINE_SEPARATOR)
                .append("AAM_PROPERTIES=${MONITOR_ROOT}/conf/aam.properties").append(SYSTEM_LINE_SEPARATOR)
                .append(READ_PASS)
                .append(PASS_FORMAT)
                .append(READ_PASS1)
                .append(PASS1_FORMAT)
                .append("read -s encrypted_pwd").append(SYSTEM_LINE_SEPARATOR)
                .append("read -s trust_encrypted_pwd").append(SYSTEM_LINE_SEPARATOR)
                .append("rm -rf ${MONITOR_TRUSTKEYSTORE}").append(SYSTEM_LINE_SEPARATOR)
                .append("mkdir -p ${MONITOR_KEYSTORE_FOLDER}").append(SYSTEM_LINE_SEPARATOR)
                .append("cp -p ${TRUST_JKS} ${MONITOR_TRUSTKEYSTORE}").append(SYSTEM_LINE_SEPARATOR)
                .append("sed -i \"s#aam.local.etcdKeystorePhase=.*#aam.local.etcdKeystorePhase=${encrypted_pwd}#g\""
                        + " ${AAM_PROPERTIES}").append(SYSTEM_LINE_SEPARATOR)
                .append("sed -i \"s#aam.local.etcdTruststorePhase=.*#aam.local.etcdTruststorePhase="
                        + "${trust_encrypted_pwd}#g\" ${AAM_PROPERTIES}").append(SYSTEM_LINE_SEPARATOR)
                .append("chmod 600 ${MONITOR_TRUSTKEYSTORE}").append(SYSTEM_LINE_SEPARATOR)
                .append("chmod 600 ${MONITOR_SERVERKEYSTORE}").append(SYSTEM_LINE_SEPARATOR);
        return builder.toString();
    }

    /**
     * Updates only the two password entries in aam.properties without touching any store file;
     * input order is keystore password, then truststore password.
     */
    @Override
    public String replaceMonitorKeystoreCommand() {
        StringBuilder builder = new StringBuilder(STARTER);
        builder.append("read -s encrypted_pwd").append(SYSTEM_LINE_SEPARATOR)
                .append("read -s trust_encrypted_pwd").append(SYSTEM_LINE_SEPARATOR)
                .append("AAM_PROPERTIES=${MONITOR_ROOT}/conf/aam.properties").append(SYSTEM_LINE_SEPARATOR)
                .append("sed -i \"s#aam.local.etcdKeystorePhase=.*#aam.local.etcdKeystorePhase=${encrypted_pwd}#g\""
                        + " ${AAM_PROPERTIES}").append(SYSTEM_LINE_SEPARATOR)
                .append("sed -i \"s#aam.local.etcdTruststorePhase=.*#aam.local.etcdTruststorePhase="
                        + "${trust_encrypted_pwd}#g\" ${AAM_PROPERTIES}").append(SYSTEM_LINE_SEPARATOR);
        return builder.toString();
    }

    /**
     * Same flow as generateMonitorKeystoreCommand, but for trustCert.keystore and
     * clientCert.keystore and the pwdofks and pwdofts property keys.
     */
    @Override
    public String generateMonitorHeartbeatKeystoreCommand() {
        StringBuilder builder = new StringBuilder(STARTER);
        // Unlike the non-heartbeat variant, the old trust store is not deleted before the copy; cp
        // -p overwrites it and keeps the mode and timestamps of ${TRUST_JKS}. As before, the
        // values sent to sed must not contain #, and clientCert.keystore is only set to 600, not
        // created.
        builder.append("MONITOR_CLIENT_TRUSTKEYSTORE=${MONITOR_KEYSTORE_FOLDER}/trustCert.keystore")
                .append(SYSTEM_LINE_SEPARATOR)
                .append("MONITOR_CLIENT_SERVERKEYSTORE=${MONITOR_KEYSTORE_FOLDER}/clientCert.keystore")
                .append(SYSTEM_LINE_SEPARATOR)
                .append("AAM_PROPERTIES=${MONITOR_ROOT}/conf/aam.properties").append(SYSTEM_LINE_SEPARATOR)
                .append(READ_PASS)
                .append(PASS_FORMAT)
                .append(READ_PASS1)
                .append(PASS1_FORMAT)
                .append("read -s encrypted_pwd").append(SYSTEM_LINE_SEPARATOR)
                .append("read -s trust_encrypted_pwd").append(SYSTEM_LINE_SEPARATOR)
                .append("mkdir -p ${MONITOR_KEYSTORE_FOLDER}").append(SYSTEM_LINE_SEPARATOR)
                .append("cp -p ${TRUST_JKS} ${MONITOR_CLIENT_TRUSTKEYSTORE}").append(SYSTEM_LINE_SEPARATOR)
                .append("sed -i \"s#aam.local.pwdofks=.*#aam.local.pwdofks=${encrypted_pwd}#g\" ${AAM_PROPERTIES}")
                .append(SYSTEM_LINE_SEPARATOR)
                .append("sed -i \"s#aam.local.pwdofts=.*#aam.local.pwdofts=${trust_encrypted_pwd}#g\" "
                        + "${AAM_PROPERTIES}").append(SYSTEM_LINE_SEPARATOR)
                .append("chmod 600 ${MONITOR_CLIENT_TRUSTKEYSTORE}").append(SYSTEM_LINE_SEPARATOR)
                .append("chmod 600 ${MONITOR_CLIENT_SERVERKEYSTORE}").append(SYSTEM_LINE_SEPARATOR);
        return builder.toString();
    }

    /**
     * Heartbeat counterpart of replaceMonitorKeystoreCommand: it rewrites only the pwdofks and
     * pwdofts lines from two input lines, keystore first.
     */
    @Override
    public String replaceMonitorHeartbeatKeystoreCommand() {
        StringBuilder builder = new StringBuilder(STARTER);
        builder.append("read -s encrypted_pwd").append(SYSTEM_LINE_SEPARATOR)
                .append("read -s trust_encrypted_pwd").append(SYSTEM_LINE_SEPARATOR)
                .append("AAM_PROPERTIES=${MONITOR_ROOT}/conf/aam.properties").append(SYSTEM_LINE_SEPARATOR)
                .append("sed -i \"s#aam.local.pwdofks=.*#aam.local.pwdofks=${encrypted_pwd}#g\" ${AAM_PROPERTIES}")
                .append(SYSTEM_LINE_SEPARATOR)
                .append("sed -i \"s#aam.local.pwdofts=.*#aam.local.pwdofts=${trust_encrypted_pwd}#g\" "
                        + "${AAM_PROPERTIES}").append(SYSTEM_LINE_SEPARATOR);
        return builder.toString();
    }

    /**
     * Checks an existing CA: the pass phrase must open ${CA_KEY}, ${CA_CER} must be readable, and
     * both must have the same RSA modulus. Each failure prints its message and exits with status
     * 1.
     */
    @Override
    public String checkCaCommand() {
        StringBuilder builder = new StringBuilder(STARTER);
        // The whole expect block runs inside $( ) so its output, including prompts, lands in
        // ca_key_modulus, and grep keeps only the line holding "Modulus=". The key and the
        // certificate each print a line of the form Modulus=HEX, so when both print Modulus=AB12,
        // grep for the certificate line matches the key line and the check passes. Output is
        // discarded because only the exit status matters.
        builder.append(READ_PASS)
                .append(PASS_FORMAT)
                .append("ca_key_modulus=$(").append(SYSTEM_LINE_SEPARATOR)
                .append(EXPRT_START)
                .append("spawn ${OPENSSL} rsa -in ${CA_KEY} -modulus -noout").append(SYSTEM_LINE_SEPARATOR)
                .append(ENTER_PASS_PHRASE_FOR)
                .append(EXPECT_END)
                .append(")").append(SYSTEM_LINE_SEPARATOR)
                .append("ca_key_modulus=$(echo \"${ca_key_modulus}\" | grep \"Modulus=\")")
                .append(SYSTEM_LINE_SEPARATOR)
                .append(IF_ZERO_THEN)
                .append("echo \"validate password of ca or ca_key.pem failed\"").append(SYSTEM_LINE_SEPARATOR)
                .append("exit 1").append(SYSTEM_LINE_SEPARATOR)
                .append(FI_LINE_FEED)
                .append("ca_cer_modulus=$(${OPENSSL} x509 -in ${CA_CER} -modulus -noout)")
                .append(SYSTEM_LINE_SEPARATOR)
                .append(IF_ZERO_THEN)
                .append("echo \"validate ca.cer failed\"").append(SYSTEM_LINE_SEPARATOR)
                .append("exit 1").append(SYSTEM_LINE_SEPARATOR)
                .append(FI_LINE_FEED)
                .append("echo ${ca_key_modulus} | grep ${ca_cer_modulus} >/dev/null 2>&1")
                .append(SYSTEM_LINE_SEPARATOR)
                .append(IF_ZERO_THEN)
                .append("echo \"ca.cer and ca_key.pem not match\"").append(SYSTEM_LINE_SEPARATOR)
                .append("exit 1").append(SYSTEM_LINE_SEPARATOR)
                .append(FI_LINE_FEED);
        return builder.toString();
    }

    /**
     * Creates ${CA_PATH} if needed and writes the CA private key encrypted with AES-128; as in
     * generateServerKeyCommand, pwd_len is the key size in bits and the verify prompt gets the
     * same pass phrase.
     */
    @Override
    public String generateCaKeyCommand() {
        StringBuilder builder = new StringBuilder(STARTER);
        builder.append(READ_PWD_LENGTH)
                .append(READ_PASS)
                .append(PASS_FORMAT)
                .append("[ ! -d ${CA_PATH} ] && mkdir -p ${CA_PATH}").append(SYSTEM_LINE_SEPARATOR)
                .append(LEFT_LINE_FEED)
                .append(EXPRT_START)
                .append("spawn ${OPENSSL} genrsa -aes128 -out ${CA_KEY} ${pwd_len}").append(SYSTEM_LINE_SEPARATOR)
                .append(ENTER_PASS_PHRASE_FOR)
                .append("expect \"Verifying - Enter*pass phrase*\"").append(SYSTEM_LINE_SEPARATOR)
                .append(SEND_PASS)
                .append(EXPECT_END)
                .append(MSG_REDIRECTION)
                .append(FAILED_EXIT)
                .append("chmod 600 ${CA_KEY}").append(SYSTEM_LINE_SEPARATOR);
        return builder.toString();
    }

    /**
     * Writes ${CA_PATH}/ca.csr from ${CA_KEY}, so the CA key script must run first.
     */
    @Override
    public String generateCaCsrCommand() {
        StringBuilder builder = new StringBuilder(STARTER);
        // Input order after the inherited fragment is C, ST, L, O, OU, CN, each filling the
        // matching subject field; unlike the server request there is no ip line, and CN is read
        // directly.
        builder.append(READ_PASS)
                .append("read C").append(SYSTEM_LINE_SEPARATOR)
                .append("read ST").append(SYSTEM_LINE_SEPARATOR)
                .append("read L").append(SYSTEM_LINE_SEPARATOR)
                .append("read O").append(SYSTEM_LINE_SEPARATOR)
                .append("read OU").append(SYSTEM_LINE_SEPARATOR)
                .append("read CN").append(SYSTEM_LINE_SEPARATOR)
                .append(PASS_FORMAT)
                .append(LEFT_LINE_FEED)
                .append(EXPRT_START)
                .append("spawn ${OPENSSL} req -sha256 -new -subj \"/C=${C}/ST=${ST}/L=${L}/O=${O}/OU=${OU}/CN=${CN}\" "
                        + "-key ${CA_KEY} -out ${CA_PATH}/ca.csr").append(SYSTEM_LINE_SEPARATOR)
                .append(ENTER_PASS_PHRASE_FOR)
                .append(EXPECT_END)
                .append(MSG_REDIRECTION)
                .append(FAILED_EXIT)
                .append("chmod 600 ${CA_PATH}/ca.csr").append(SYSTEM_LINE_SEPARATOR);
        return builder.toString();
    }

    /**
     * Self-signs ${CA_PATH}/ca.csr into ${CA_CER} with openssl ca -selfsign, using ${CA_KEY} and
     * the ca_cert extension section.
     */
    @Override
    public String generateCaCerCommand() {
        StringBuilder builder = new StringBuilder(STARTER);
        // Input order is start_date, end_date. SUBJECT_ALT_NAME is exported as empty so the CA
        // certificate carries no server name from an earlier export. The index file is reset and
        // the serial file seeded only when absent, as in the server certificate script. -infiles
        // stays last because openssl ca reads every argument after it as an input file. Two send
        // "y\r" lines answer the sign and commit prompts, and the newcerts folder is deleted
        // afterwards.
        builder.append(READ_PASS)
                .append("read start_date").append(SYSTEM_LINE_SEPARATOR)
                .append("read end_date").append(SYSTEM_LINE_SEPARATOR)
                .append(PASS_FORMAT)
                .append("OPENSSL_CONF=${ETCD_ROOT}/conf/openssl.conf").append(SYSTEM_LINE_SEPARATOR)
                .append("export SUBJECT_ALT_NAME=\"\"").append(SYSTEM_LINE_SEPARATOR)
                .append("newcerts_folder=${CA_PATH}/newcerts").append(SYSTEM_LINE_SEPARATOR)
                .append("certs_folder=${CA_PATH}/certs").append(SYSTEM_LINE_SEPARATOR)
                .append("index_file=${CA_PATH}/index.txt").append(SYSTEM_LINE_SEPARATOR)
                .append("serial_file=${CA_PATH}/serial").append(SYSTEM_LINE_SEPARATOR)
                .append("rm -rf ${index_file}").append(SYSTEM_LINE_SEPARATOR)
                .append("touch ${index_file}").append(SYSTEM_LINE_SEPARATOR)
                .append("[ ! -f ${serial_file} ] && echo 01 > ${serial_file}").append(SYSTEM_LINE_SEPARATOR)
                .append("[ ! -d ${newcerts_folder} ] && mkdir -p ${newcerts_folder}").append(SYSTEM_LINE_SEPARATOR)
                .append("[ ! -d ${certs_folder} ] && mkdir -p ${certs_folder}").append(SYSTEM_LINE_SEPARATOR)
                .append(LEFT_LINE_FEED)
                .append(EXPRT_START)
                .append("spawn ${OPENSSL} ca -startdate ${start_date} -enddate ${end_date} -create_serial -out ${CA_CER}"
                        + " -keyfile ${CA_KEY} -selfsign -extensions ca_cert -config ${OPENSSL_CONF} -infiles "
                        + "${CA_PATH}/ca.csr").append(SYSTEM_LINE_SEPARATOR)
                .append(ENTER_PASS_PHRASE_FOR)
                .append("expect \"Sign the certificate*\"").append(SYSTEM_LINE_SEPARATOR)
                .append("send \"y\\r\"").append(SYSTEM_LINE_SEPARATOR)
                .append("expect \"1 out of 1 certificate requests certified, commit*\"").append(SYSTEM_LINE_SEPARATOR)
                .append("send \"y\\r\"").append(SYSTEM_LINE_SEPARATOR)
                .append(EXPECT_END)
                .append(MSG_REDIRECTION)
                .append(FAILED_EXIT)
                .append("chmod 600 ${CA_CER}").append(SYSTEM_LINE_SEPARATOR)
                .append("rm -rf ${newcerts_folder}").append(SYSTEM_LINE_SEPARATOR);
        return builder.toString();
    }
}
