package com.huawei.bsp.encrypt.cbb;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.encrypt.cbb.impl.CipherManager1;
import com.huawei.bsp.encrypt.cbb.impl.KeyManagerUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.FilePropertyUtil;
import com.huawei.bsp.util.JsonUtil;
import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.HmacAlgorithm;
import com.huawei.kmc.common.InnerHashAlgorithm;
import com.huawei.kmc.common.InnerHmacAlgorithm;
import com.huawei.kmc.common.InnerKdfAlgorithm;
import com.huawei.kmc.common.InnerSymmAlgorithm;
import com.huawei.kmc.common.SdpAlgorithm;
import com.huawei.kmc.crypt.CryptoAPIEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Cipher Utils.<br/>
 *
 */
public final class CipherUtil {

    private static final OssLog LOGGER = OssLogFactory.getLogger(CipherUtil.class);

    private static final char[] SIXTEEN = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    private static final String PLAIN_ENCODING = "UTF-8";

    private static volatile boolean isinitKmc = false;

    private static volatile boolean kmcMode = true;

    private static final int KMC_SEM_KEY = 1111;

    private static final String KMC_SEM_STR_KEY = "1111";

    private static final String CIPHER_ROOT = System.getenv("CIPHER_ROOT");

    private static final String MASTER_FILE = CIPHER_ROOT + File.separator + "master" + File.separator
            + "master.ksf";

    private static final String STANDBY_FILE = CIPHER_ROOT + File.separator + "standby" + File.separator
            + "standby.ksf";

    private static final String HARDWARE_MASTER_FILE = CIPHER_ROOT + File.separator + "kms" + File.separator
            + "master" + File.separator + "master.ksf";

    private static final String HARDWARE_STANDBY_FILE = CIPHER_ROOT + File.separator + "kms" + File.separator
            + "standby" + File.separator + "standby.ksf";

    private static final String KMC_FLAG = "KMC";

    private static final Object OBJ = new Object();

    private static final File SECRET_FILE = new File(MASTER_FILE);

    private static final File STANDBY_SECRET_FILE = new File(STANDBY_FILE);

    private static final File HARDWARE_SECRET_FILE = new File(HARDWARE_MASTER_FILE);

    private static final File HARDWARE_STANDBY_SECRET_FILE = new File(HARDWARE_STANDBY_FILE);

    private static final String DOMAIN_ID_FILE_PATH = CIPHER_ROOT + File.separator + "domain_mapping.json";

    private static final File REMOTE_DOMAIN_ID_FILE = new File(DOMAIN_ID_FILE_PATH);

    private static final File ENV_FILE = new File(System.getenv("APP_ROOT") + File.separator + "envs"
            + File.separator + "env.properties");

    private static String tenantName = null;

    private static final Map<String, Integer> REMOTE_DOMAIN_ID_MAP = new ConcurrentHashMap<>();

    private static final Map<String, Integer> LOCAL_DOMAIN_ID = new ConcurrentHashMap<>();

    private static final Map<String, String> LOCAL_KEYNAME = new ConcurrentHashMap<>();

    /**
     * remote domainId file last modify time.
     */
    private static long domainIdFileModifiedTime = -1L;
    
    /**
     * env file last modify time.
     */
    private static long envFileModifiedTime = -1L;

    /**
     * env file last modify time by init kmc.
     */
    private static long envFileModifiedTimeByInitKmc = -1L;

    private static final String ENV_CIPHER_TYPE = "CIPHER_TYPE";

    private static String envCipherType = System.getenv("CIPHER_TYPE");

    private static final String GUOMI_CIPHER_TYPE = "SMCompatible";

    private static final String ENV_KEY_MODE = "KEYSTORE_MODE";

    private static String envKeyMode = System.getenv("KEYSTORE_MODE");

    private static final String KMS = "KMS";

    private static final String KMS_DEFAULT = "DEFAULT";

    private static final Properties IN_PROPERTIES = new Properties();

    private static final Properties CH_HARD_KEY_PROPERTIES = new Properties();

    private static final Properties CH_SOFT_KEY_PROPERTIES = new Properties();

    private static final KmcAttributes GUOJI_SOFT_KEY_ATTRIBUTE = KmcAttributes.builder().masterFile(SECRET_FILE)
            .standbyFile(STANDBY_SECRET_FILE).masterFilePath(MASTER_FILE).standbyFilePath(STANDBY_FILE)
            .properties(IN_PROPERTIES).keyFileModifiedTime("")
            .standbyKeyFileModifiedTime("").build();

    private static final KmcAttributes GUOMI_HARD_KEY_ATTRIBUTE = KmcAttributes.builder()
            .cipherType(GUOMI_CIPHER_TYPE).keyMode(KMS).masterFile(HARDWARE_SECRET_FILE)
            .standbyFile(HARDWARE_STANDBY_SECRET_FILE).masterFilePath(HARDWARE_MASTER_FILE)
            .standbyFilePath(HARDWARE_STANDBY_FILE).properties(CH_HARD_KEY_PROPERTIES).keyFileModifiedTime("")
            .standbyKeyFileModifiedTime("").build();

    private static final KmcAttributes GUOMI_SOFT_KEY_ATTRIBUTE = KmcAttributes.builder()
            .cipherType(GUOMI_CIPHER_TYPE).keyMode(KMS_DEFAULT).masterFile(SECRET_FILE)
            .standbyFile(STANDBY_SECRET_FILE).masterFilePath(MASTER_FILE).standbyFilePath(STANDBY_FILE)
            .properties(CH_SOFT_KEY_PROPERTIES).keyFileModifiedTime("")
            .standbyKeyFileModifiedTime("").build();

    private static volatile KmcAttributes kmcAttriInstance = null;

    private static final boolean ISWINDOWS;

    static {
        initLocalKeyName();
        initLocalDomainId();
        String osType = System.getProperty("os.name");
        ISWINDOWS = (osType != null && osType.toLowerCase(Locale.ENGLISH).contains("windows"));
        initKmcPropertites();
    }

    /**
     * init kmc PROPERTITES.
     */
    private static void initKmcPropertites() {
        CH_HARD_KEY_PROPERTIES.put("crypt_symmetric_algorithm", SdpAlgorithm.SM4_CTR.getSdpAlg());
        CH_HARD_KEY_PROPERTIES.put("crypt_hamc_algorithm", HmacAlgorithm.HMAC_SM3.getSdpAlg());
        CH_HARD_KEY_PROPERTIES.put("inner_crypt_symmetric_algorithm", InnerSymmAlgorithm.SM4_CTR.getInnerSymmAlg());
        CH_HARD_KEY_PROPERTIES.put("inner_crypt_hmac_algorithm", InnerHmacAlgorithm.HMAC_SM3.getHmacAlg());
        CH_HARD_KEY_PROPERTIES.put("inner_crypt_hash_algorithm", InnerHashAlgorithm.HASH_SM3.getHashAlg());
        CH_HARD_KEY_PROPERTIES.put("inner_crypt_kdf_algorithm", InnerKdfAlgorithm.PBKDF2_HMAC_SM3.getKdfAlg());
        CH_HARD_KEY_PROPERTIES.put("work_key_iter", 1);
        CH_HARD_KEY_PROPERTIES.put("root_key_iter", 10000);
        CH_HARD_KEY_PROPERTIES.put("domain_count", "30");
        CH_HARD_KEY_PROPERTIES.put("auto_update_mk_enabled", "false");
        CH_HARD_KEY_PROPERTIES.put("enableHw", "1");
        CH_HARD_KEY_PROPERTIES.put("primary_key_store_file", HARDWARE_MASTER_FILE);
        CH_HARD_KEY_PROPERTIES.put("standby_key_store_file", HARDWARE_STANDBY_FILE);

        CH_SOFT_KEY_PROPERTIES.put("crypt_symmetric_algorithm", SdpAlgorithm.SM4_CTR.getSdpAlg());
        CH_SOFT_KEY_PROPERTIES.put("crypt_hamc_algorithm", HmacAlgorithm.HMAC_SM3.getSdpAlg());
        CH_SOFT_KEY_PROPERTIES.put("inner_crypt_symmetric_algorithm", InnerSymmAlgorithm.SM4_CTR.getInnerSymmAlg());
        CH_SOFT_KEY_PROPERTIES.put("inner_crypt_hmac_algorithm", InnerHmacAlgorithm.HMAC_SM3.getHmacAlg());
        CH_SOFT_KEY_PROPERTIES.put("inner_crypt_hash_algorithm", InnerHashAlgorithm.HASH_SM3.getHashAlg());
        CH_SOFT_KEY_PROPERTIES.put("inner_crypt_kdf_algorithm", InnerKdfAlgorithm.PBKDF2_HMAC_SM3.getKdfAlg());
        CH_SOFT_KEY_PROPERTIES.put("work_key_iter", 1);
        CH_SOFT_KEY_PROPERTIES.put("root_key_iter", 10000);
        CH_SOFT_KEY_PROPERTIES.put("domain_count", "30");
        CH_SOFT_KEY_PROPERTIES.put("auto_update_mk_enabled", "false");
        CH_SOFT_KEY_PROPERTIES.put("primary_key_store_file", MASTER_FILE);
        CH_SOFT_KEY_PROPERTIES.put("standby_key_store_file", STANDBY_FILE);

        IN_PROPERTIES.put("domain_count", "30");
        IN_PROPERTIES.put("auto_update_mk_enabled", "false");
        IN_PROPERTIES.put("primary_key_store_file", MASTER_FILE);
        IN_PROPERTIES.put("standby_key_store_file", STANDBY_FILE);
        if (!ISWINDOWS) {
            try {
                Integer semProp = getProcessUserUid() + Integer.valueOf(KMC_SEM_STR_KEY, 16);
                IN_PROPERTIES.put("crypt_proc_sem_key", Integer.toHexString(semProp));
                CH_HARD_KEY_PROPERTIES.put("crypt_proc_sem_key", Integer.toHexString(semProp));
                CH_SOFT_KEY_PROPERTIES.put("crypt_proc_sem_key", Integer.toHexString(semProp));
            } catch (AppException appException) {
                LOGGER.warn("get process user uid appException : {}", appException.getMessage());
            }
        }
    }

    /**
     * if KMC is initialized.
     *
     * @param isInitKmc boolean
     */
    public static void setIsInitKmc(boolean isInitKmc) {
        CipherUtil.isinitKmc = isInitKmc;
    }

    /**
     * private Constructor.
     */
    private CipherUtil() {

    }

    /**
     * clear a byte array.
     *
     * @param array clear byte array
     */
    public static void clearArray(byte[] array) {
        if (array != null) {
            Arrays.fill(array, (byte) 0);
        }
    }

    /**
     * clear char array.
     *
     * @param array clear char array
     */
    public static void clearArray(char[] array) {
        if (array != null) {
            Arrays.fill(array, (char) 0);
        }
    }

    /**
     * encode a plain text.<br/>
     * the key step is padding.000.<br/>
     * eg. 'ABCD'("UTF-8") -->> [65 66 67 68]
     * [65 66 67 68 00 00 00 00 00 00 00 00 00 00 00 00]
     *
     * @param plain plain data
     * @return UTF-8 bytes padded with zeros to a multiple of 16
     */
    public static byte[] encodePlainText(char[] plain) {
        if (null == plain) {
            return null;
        }
        // empty text
        if (plain.length == 0) {
            return new byte[0];
        }
        // not empty
        byte[] utf8bytes = convertToUTF8Bytes(plain);
        int len = utf8bytes.length;
        int addlen = len % 16 == 0 ? 0 : (16 - len % 16);
        byte[] newbyte = new byte[Math.addExact(addlen, len)];
        System.arraycopy(utf8bytes, 0, newbyte, 0, len);
        Arrays.fill(utf8bytes, (byte) 0);
        return newbyte;
    }

    /**
     * encode a plain text without padding.<br/>
     * eg. 'ABCD'("UTF-8") -->> [65 66 67 68]
     *
     * @param plain plain data
     * @return UTF-8 bytes
     */
    public static byte[] encodeNoPadding(char[] plain) {
        if (null == plain) {
            return null;
        }
        // empty text
        if (plain.length == 0) {
            return new byte[0];
        }
        return convertToUTF8Bytes(plain);
    }

    /**
     * decode a plain text.<br/>
     * the key step is trim.<br/>
     * eg. [65 66 67 0 0 0 -->> 'ABC'("UTF-8") .
     *
     * @param plain plain text bytes
     * @return plain text chars
     */
    public static char[] decodePlainText(byte[] plain) {
        if (null == plain) {
            return null;
        }
        // trim
        int len = plain.length;
        int plainlen = len;
        for (int i = len - 1; i >= 0 && plain[i] == 0; i--) {
            plainlen--;
        }
        // empty text
        if (plainlen == 0) {
            return new char[0];
        }
        // not empty
        byte[] newbyte = new byte[plainlen];
        System.arraycopy(plain, 0, newbyte, 0, plainlen);
        char[] result = converToUTF8Chars(newbyte);
        Arrays.fill(newbyte, (byte) 0);
        return result;
    }

    /**
     * encode encrypted bytes to an upper-case hex string.<br/>
     * eg. 07 0d 1a -->> {byte[3]} --> '070D1A'(char[6])
     *
     * @param encrypted encrypted data ( byte[] )
     * @return formated encrypted data ( char[] )
     */
    public static char[] encodeEncryptedText(byte[] encrypted) {
        if (null == encrypted) {
            return null;
        }
        char[] result = new char[encrypted.length * 2];
        for (int i = 0; i < encrypted.length; i++) {
            byte bt = encrypted[i];
            int high = (0xf0 & bt) >> 4;
            int low = 0x0f & bt;
            result[i * 2] = SIXTEEN[high];
            result[i * 2 + 1] = SIXTEEN[low];
        }
        return result;
    }

    /**
     * decode an upper-case hex string to encrypted bytes.<br/>
     * eg: '070D1A'(char[6]) -->> 07 0d 1a -->> {byte[3]}
     *
     * @param encrypted encrypted data (formated charater array)
     * @return encrypted data (byte array)
     * @throws CipherException .
     */
    public static byte[] decodeEncryptedText(char[] encrypted) throws CipherException {
        if (null == encrypted) {
            return null;
        }
        if ((encrypted.length % 2) != 0) {
            // invalid length
            throw new CipherException("Invalid length.");
        }
        byte[] result = new byte[encrypted.length / 2];
        for (int i = 0, j = 0; i < encrypted.length; i += 2, j++) {
            int value1 = decodeEncryptedText(encrypted[i]);
            int value2 = decodeEncryptedText(encrypted[i + 1]);
            result[j] = (byte) ((value1 << 4 & 0xf0) | value2);
        }
        return result;
    }

    /**
     * encoded method, char to int.
     *
     * @param ch encoded char
     * @return .
     * @throws CipherException .
     */
    private static int decodeEncryptedText(char ch) throws CipherException {
        for (int i = 0; i < SIXTEEN.length; i++) {
            if (SIXTEEN[i] == ch) {
                return i;
            }
        }
        // invalid char
        throw new CipherException("Invalid char.");
    }

    private static byte[] convertToUTF8Bytes(char[] target) {
        Charset charset = Charset.forName(PLAIN_ENCODING);
        CharBuffer charBuffer = CharBuffer.allocate(target.length);
        charBuffer.put(target);
        charBuffer.flip();
        ByteBuffer byteBuffer = charset.encode(charBuffer);
        byte[] bytearr = byteBuffer.array();
        int vailddataLen = bytearr.length;
        for (int i = bytearr.length - 1; i >= 0 && bytearr[i] == 0; i--) {
            vailddataLen--;
        }
        // vaild data byte
        byte[] vaildDataByteArr = new byte[vailddataLen];
        System.arraycopy(bytearr, 0, vaildDataByteArr, 0, vailddataLen);
        Arrays.fill(bytearr, (byte) 0);
        char[] newchar = new char[target.length];
        Arrays.fill(newchar, '\u0000');
        charBuffer.clear();
        charBuffer.put(newchar);
        return vaildDataByteArr;
    }

    private static char[] converToUTF8Chars(byte[] source) {
        Charset charset = Charset.forName(PLAIN_ENCODING);
        ByteBuffer byteBuffer = ByteBuffer.allocate(source.length);
        byteBuffer.put(source);
        byteBuffer.flip();
        CharBuffer charBuffer = charset.decode(byteBuffer);
        char[] cbarr = charBuffer.array();
        int vailddataLen = cbarr.length;
        for (int i = cbarr.length - 1; i >= 0 && cbarr[i] == 0; i--) {
            vailddataLen--;
        }
        // vaild data char
        char[] vaildDataCharArr = new char[vailddataLen];
        System.arraycopy(cbarr, 0, vaildDataCharArr, 0, vailddataLen);
        Arrays.fill(cbarr, '\u0000');
        byte[] newbytes = new byte[source.length];
        Arrays.fill(source, (byte) 0);
        byteBuffer.clear();
        byteBuffer.put(newbytes);
        return vaildDataCharArr;
    }

    /**
     * is kmc mode.
     * 
     * @throws CipherException ioException
     * 
     * @return boolean
     */
    public static boolean isKmc2Mode() throws CipherException {
        if (!ENV_FILE.exists()) {
            LOGGER.error("env.properties is not exist");
            throw new CipherException("env.properties is not exist");
        }
        long envFilelastModified = FilePropertyUtil.getFilelastModifiedTime(ENV_FILE);

        // check if env file has been modified
        if (envFileModifiedTime == envFilelastModified) {
            return kmcMode;
        }
        synchronized (OBJ) {
            if (envFileModifiedTime != envFilelastModified) {
                LOGGER.info("start read envs");
                Properties properties = getEnvProperties();
                String cipherMode = properties.getProperty("CIPHER_MODE");
                kmcMode = KMC_FLAG.equals(cipherMode);
                tenantName = properties.getProperty("TENANT_NAME");
                envFileModifiedTime = envFilelastModified;
                LOGGER.info("end read envs");
            }
        }
        
        return kmcMode;
    }

    /**
     * is kmc mode.
     * 
     * @return boolean
     */
    public static boolean isKmc1Mode() {
        File file = new File(CIPHER_ROOT, "cloudsop_cipher_mode.flag");
        return !file.exists();
    }

    private static Properties getEnvProperties() throws CipherException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(ENV_FILE)) {
            properties.load(in);
        } catch (IOException ex) {
            LOGGER.error("read env.properties error");
            throw new CipherException(ex.getMessage());
        }

        return properties;
    }

    /**
     * init KMC.
     *
     * @param kmcApi kmc API
     * @throws AppException init kmc exception
     */
    public static void initKmc(final CryptoAPIEx kmcApi) throws AppException {
        long envFilelastModified = -1L;
        if (!ENV_FILE.exists()) {
            LOGGER.error("env.properties file is not exists");
            throw new AppException("env.properties file is not exists");
        }
        envFilelastModified = FilePropertyUtil.getFilelastModifiedTime(ENV_FILE);
        if (isinitKmc && envFileModifiedTimeByInitKmc == envFilelastModified) {
            return;
        }
        envFileModifiedTimeByInitKmc = envFilelastModified;
        Lock writeLock = CipherManager1.LOCK.writeLock();
        try {
            writeLock.lock();
            if (!isReinitKmc()) {
                return;
            }
            LOGGER.info("start init KMC");
            Properties properties = getEnvProperties();
            String cipherType = properties.getProperty(ENV_CIPHER_TYPE);
            String keyMode = properties.getProperty(ENV_KEY_MODE);
            
            KmcAttributes kmcAttribute = getKmcAttributes(cipherType, keyMode);
            try {
                checkKsfFileExists(kmcAttribute);
            } catch (AppException appException) {
                kmcAttribute = getKmcAttributes(kmcAttribute.getCipherType(), KMS_DEFAULT);
                checkKsfFileExists(kmcAttribute);
            }
            
            kmcAttribute = initKmcByApiEx(kmcApi, cipherType, kmcAttribute);

            updateKsfFileTime(kmcAttribute);
            kmcAttriInstance = kmcAttribute;

            CipherUtil.envKeyMode = kmcAttriInstance.getKeyMode();
            CipherUtil.envCipherType = kmcAttriInstance.getCipherType();
            isinitKmc = true;
            new ScheduledThreadPoolExecutor(1)
                    .scheduleAtFixedRate(new RefreshMkMaskTask(), 1, 1, TimeUnit.HOURS);
            LOGGER.info("end init KMC, KEY_MODE = {}, CIPHER_TYPE = {}",
                    CipherUtil.envKeyMode, CipherUtil.envCipherType);
        } catch (CipherException cipherException) {
            LOGGER.error("init kmc read env.properties error");
        } finally {
            writeLock.unlock();
        }
    }

    private static KmcAttributes initKmcByApiEx(final CryptoAPIEx kmcApi,
            String cipherType, KmcAttributes kmcAttribute) throws AppException {
        CryptoAPIEx kmcApiEx = finalizeKmc(kmcApi);

        try {
            if (kmcApiEx == null) {
                LOGGER.error("CryptoAPIEx instance is null");
                throw new AppException("CryptoAPIEx instance is null");
            }
            kmcApiEx.setHardCallBack(new HardwareCallback()); // set callback
            LOGGER.info("kmcApi set HardCallBack");
            kmcApiEx.initialize(kmcAttribute.getProperties());
        } catch (AppException appEx) {
            LOGGER.warn("init kmc failed cipherType = {}, keyMode = {}",
                    kmcAttribute.getCipherType(),
                    kmcAttribute.getKeyMode());
            kmcAttribute = getKmcAttributes(cipherType, KMS_DEFAULT);
            finalizeAndInitKmc(kmcApiEx, kmcAttribute);
        }
        return kmcAttribute;
    }

    private static boolean isReinitKmc() throws CipherException {
        Properties properties = getEnvProperties();
        String cipherType = properties.getProperty(ENV_CIPHER_TYPE);
        String keyMode = properties.getProperty(ENV_KEY_MODE);
        boolean cipherTypeChange =
                CipherUtil.envCipherType == null || !CipherUtil.envCipherType.equalsIgnoreCase(cipherType);
        boolean keyModeChange = CipherUtil.envKeyMode == null || !CipherUtil.envKeyMode.equalsIgnoreCase(keyMode);

        if (!GUOMI_CIPHER_TYPE.equalsIgnoreCase(cipherType)) {
            keyModeChange = false;
        }
        //if the cipherType or keyMode has changed,need to reinit kmc
        if (!isinitKmc || cipherTypeChange || keyModeChange) {
            return true;
        }
        return false;
    }

    private static KmcAttributes getKmcAttributes(String cipherType, String keyMode) {
        if (!GUOMI_CIPHER_TYPE.equalsIgnoreCase(cipherType)) {
            return GUOJI_SOFT_KEY_ATTRIBUTE;
        }

        if (KMS.equalsIgnoreCase(keyMode)) {
            return GUOMI_HARD_KEY_ATTRIBUTE;
        } else if (KMS_DEFAULT.equalsIgnoreCase(keyMode)) {
            return GUOMI_SOFT_KEY_ATTRIBUTE;
        }
        return GUOMI_SOFT_KEY_ATTRIBUTE;
    }

    private static void finalizeAndInitKmc(CryptoAPIEx kmcApi, KmcAttributes kmcAttribute)
            throws AppException {
        if (kmcApi == null) {
            LOGGER.error("CryptoAPIEx instance is null");
            return;
        }
        try {
            kmcApi.finalized();
        } catch (AppException appException) {
            LOGGER.info("Finalize and initKmc KMC appException");
        }
        checkKsfFileExists(kmcAttribute);
        kmcApi.initialize(kmcAttribute.getProperties());
    }

    private static CryptoAPIEx finalizeKmc(CryptoAPIEx kmcApi) throws AppException {
        if (kmcApi == null) {
            LOGGER.error("CryptoAPIEx instance is null");
            throw new AppException("CryptoAPIEx instance is null");
        }
        try {
            LOGGER.info("start finalized KMC");
            kmcApi.finalized();
            LOGGER.info("end finalized KMC");

        } catch (AppException aex) {
            LOGGER.info("end finalized error: {}", aex.getMessage());
            if (aex.getMessage().startsWith("Not initialized")) {
                return kmcApi;
            }
            // recreate the CryptoAPIEx instance
            CipherManager1.setCryptoAPIExInstance();
            CryptoAPIEx cryptoAPIExInstance = CipherManager1.getCryptoAPIExInstance();
            CipherManager1.setKmcApiInstance(cryptoAPIExInstance);
            return cryptoAPIExInstance;
        }
        
        return kmcApi;
    }

    private static void checkKsfFileExists(KmcAttributes kmcAttribute) throws AppException {
        if (CIPHER_ROOT == null || CIPHER_ROOT.length() == 0) {
            LOGGER.error("cipher_root path is null");
            throw new AppException("cipher_root path is null");
        }
        if (!kmcAttribute.getMasterFile().exists() && !kmcAttribute.getStandbyFile().exists()) {
            LOGGER.error("kmc master key not exists. cipherType = {}, keyMode = {}",
                    kmcAttribute.getCipherType(), kmcAttribute.getKeyMode());
            throw new AppException("kmc master key not exists.");
        }
    }

    private static void updateKsfFileTime(KmcAttributes kmcAttribute) {
        if (kmcAttribute.getMasterFile().exists()) {
            String keyFileModifiedTime = getFileMd5(kmcAttribute.getMasterFile());
            if (!"".equals(keyFileModifiedTime)) {
                kmcAttribute.setKeyFileModifiedTime(keyFileModifiedTime);
            }
        }
        if (kmcAttribute.getStandbyFile().exists()) {
            String standbyKeyFileModifiedTime = getFileMd5(kmcAttribute.getStandbyFile());
            if (!"".equals(standbyKeyFileModifiedTime)) {
                kmcAttribute.setStandbyKeyFileModifiedTime(standbyKeyFileModifiedTime);
            }
        }
    }

    private static String getFileMd5(File file) {
        String md5 = "";
        try (FileInputStream fis = new FileInputStream(file)) {
            md5 = DigestUtils.md5Hex(fis);
        } catch (IOException e) {
            LOGGER.error("getFileMd5 error : " + file.getName());
        }
        return md5;
    }

    /**
     * reset KMC files.
     * @param kmcApi CryptoAPIEx instance
     *
     * @throws AppException init kmc exception
     */
    public static void resetKmc(CryptoAPIEx kmcApi) throws AppException {
        if (kmcAttriInstance == null) {
            LOGGER.warn("kmc is not init");
            return;
        }
        checkKsfFileExists(kmcAttriInstance);
        if (kmcAttriInstance.getMasterFile().exists()) {
            resetKsf(true, kmcApi);
        } else if (kmcAttriInstance.getStandbyFile().exists()) {
            resetKsf(false, kmcApi);
        }
    }

    private static void resetKsf(boolean isMasterKsf, CryptoAPIEx kmcApi) throws AppException {
        String keyFilelastModified = "-1";
        String standbyKeyFilelastModified = "-1";
        if (isMasterKsf) {
            keyFilelastModified = getFileMd5(kmcAttriInstance.getMasterFile());
            if ("".equals(keyFilelastModified)) {
                LOGGER.warn("master ksf MD5 is empty");
                return;
            }
        } else {
            standbyKeyFilelastModified = getFileMd5(kmcAttriInstance.getStandbyFile());
            if ("".equals(standbyKeyFilelastModified)) {
                LOGGER.warn("standby ksf MD5 is empty");
                return;
            }
        }
        boolean needUpdateKsf =
                (isMasterKsf && !keyFilelastModified.equals(kmcAttriInstance.getKeyFileModifiedTime()))
                        || (!isMasterKsf
                                && !standbyKeyFilelastModified.equals(kmcAttriInstance.getStandbyKeyFileModifiedTime()));
        if (!needUpdateKsf) {
            return;
        }
        LOGGER.info("start reset KMC ksf");
        isinitKmc = false;
        initKmc(kmcApi);
        LOGGER.info("end reset KMC ksf");
    }

    private static int getProcessUserUid() throws AppException {
        String userName = System.getProperty("user.name");
        // reject user names containing shell special characters
        if (!Pattern.matches("[^!|;&$><`\\\\\\n]+", userName)) {
            throw new AppException("System user.name:" + userName + " is invalid");
        }
        String command = "id -u " + userName;
        StringBuilder userUid = new StringBuilder();
        Process child;
        try {
            child = Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            throw new AppException("get process user uid failed: execute id -u failed");
        }
        try (InputStream in = child.getInputStream()) {
            int ch;
            while ((ch = in.read()) != -1 && ch != 10) {
                userUid.append(ch - '0');
            }
        } catch (IOException e) {
            throw new AppException("get process user uid failed: get uid failed");
        }

        try {
            return Integer.parseInt(userUid.toString());
        } catch (NumberFormatException e) {
            throw new AppException("get process user uid failed: invalid uid");
        }
    }

    /**
     * get kmcByte[] encrypted version.
     *
     * @param encrypted byte[] encrypted byte[]
     * @param index offset
     * @param len length
     * @return .
     * @throws CipherException CipherException
     */
    public static int getKmcEncryptedVersion(byte[] encrypted, int index, int len)
            throws CipherException {
        if (encrypted == null || encrypted.length < len) {
            LOGGER.error("please Enter the correct encrypted text.");
            throw new CipherException("please Enter the correct encrypted text.");
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(encrypted);

            byte[] kmcVersion = new byte[4];
            // get that kmcVersion from base64'bytes
            System.arraycopy(bytes, index, kmcVersion, 0, len);
            return KeyManagerUtil.bytesToInt(kmcVersion);
        } catch (IllegalArgumentException ex) {
            LOGGER.error("please Enter the correct encrypted text.");
            throw new CipherException("please Enter the correct encrypted text.");
        }
    }

    /**
     * get keyId.
     *
     * @param encrypted byte[] encrypted byte[]
     * @param index offset
     * @param len length
     * @return .
     * @throws CipherException CipherException
     */
    public static int getKeyId(byte[] encrypted, int index, int len) throws CipherException {
        byte[] keyId = new byte[4];
        System.arraycopy(encrypted, index, keyId, 0, len);
        return KeyManagerUtil.bytesToInt(keyId);
    }

    /**
     * keyType.
     *
     * @param keyType keyType
     * @return .
     */
    public static KeyType getKeyType(KeyType keyType) {
        if (KeyType.LOCAL.equals(keyType)) {
            return KeyType.SHARE;
        }
        return keyType;
    }

    private static void initLocalKeyName() {
        LOCAL_KEYNAME.put("COMMON_DEFAULT", DomainId.COMMON_DEFAULT.getKeyName());
        LOCAL_KEYNAME.put("COMMON_LOCAL", DomainId.COMMON_LOCAL.getKeyName());
        LOCAL_KEYNAME.put("REDIS_LOCAL", DomainId.REDIS_LOCAL.getKeyName());
        LOCAL_KEYNAME.put("REDIS_MGR_REMOTE", DomainId.REDIS_MGR_REMOTE.getKeyName());
        LOCAL_KEYNAME.put("REDIS_REMOTE", DomainId.REDIS_REMOTE.getKeyName());
        LOCAL_KEYNAME.put("COMMON_REMOTE", DomainId.COMMON_REMOTE.getKeyName());
        LOCAL_KEYNAME.put("COMMON_MGR_REMOTE", DomainId.COMMON_MGR_REMOTE.getKeyName());
        LOCAL_KEYNAME.put("SERVICE_TOKEN_LOCAL", DomainId.SERVICE_TOKEN_LOCAL.getKeyName());
        LOCAL_KEYNAME.put("PROTECT_LOCAL", DomainId.PROTECT_LOCAL.getKeyName());
        LOCAL_KEYNAME.put("DATASIGN_LOCAL", DomainId.DATASIGN_LOCAL.getKeyName());
        LOCAL_KEYNAME.put("COMMON_SHARED", DomainId.COMMON_SHARED.getKeyName());
        LOCAL_KEYNAME.put("REDIS_SHARED", DomainId.REDIS_SHARED.getKeyName());
        LOCAL_KEYNAME.put("SERVICE_TOKEN_SHARED", DomainId.SERVICE_TOKEN_SHARED.getKeyName());
        LOCAL_KEYNAME.put("AUDITSIGN_LOCAL", DomainId.AUDITSIGN_LOCAL.getKeyName());
    }

    private static void initLocalDomainId() {
        LOCAL_DOMAIN_ID.put("COMMON_DEFAULT", DomainId.COMMON_DEFAULT.getDomainId());
        LOCAL_DOMAIN_ID.put("COMMON_LOCAL", DomainId.COMMON_LOCAL.getDomainId());
        LOCAL_DOMAIN_ID.put("REDIS_LOCAL", DomainId.REDIS_LOCAL.getDomainId());
        LOCAL_DOMAIN_ID.put("SERVICE_TOKEN_LOCAL", DomainId.SERVICE_TOKEN_LOCAL.getDomainId());
        LOCAL_DOMAIN_ID.put("PROTECT_LOCAL", DomainId.PROTECT_LOCAL.getDomainId());
        LOCAL_DOMAIN_ID.put("DATASIGN_LOCAL", DomainId.DATASIGN_LOCAL.getDomainId());
        LOCAL_DOMAIN_ID.put("COMMON_SHARED", DomainId.COMMON_SHARED.getDomainId());
        LOCAL_DOMAIN_ID.put("REDIS_SHARED", DomainId.REDIS_SHARED.getDomainId());
        LOCAL_DOMAIN_ID.put("SERVICE_TOKEN_SHARED", DomainId.SERVICE_TOKEN_SHARED.getDomainId());
        LOCAL_DOMAIN_ID.put("REDIS_MGR_REMOTE", DomainId.REDIS_MGR_REMOTE.getDomainId());
        LOCAL_DOMAIN_ID.put("REDIS_REMOTE", DomainId.REDIS_REMOTE.getDomainId());
        LOCAL_DOMAIN_ID.put("COMMON_REMOTE", DomainId.COMMON_REMOTE.getDomainId());
        LOCAL_DOMAIN_ID.put("COMMON_MGR_REMOTE", DomainId.COMMON_MGR_REMOTE.getDomainId());
        LOCAL_DOMAIN_ID.put("AUDITSIGN_LOCAL", DomainId.AUDITSIGN_LOCAL.getDomainId());
    }

    /**
     * get local keyName by keyName.
     *
     * @param keyName keyName
     * @return .
     * @throws CipherException .
     */

    public static String getLocalKeyName(String keyName) throws CipherException {
        String newKeyName = LOCAL_KEYNAME.get(keyName.toUpperCase(Locale.ENGLISH));
        if (newKeyName == null) {
            LOGGER.error("keyName is error = {}", keyName);
            throw new CipherException("keyName is error");
        }
        return newKeyName;
    }

    /**
     * getLocalDomainId.
     *
     * @param keyName keyName
     * @return .
     * @throws CipherException getLocalDomainIdException
     */
    public static int getLocalDomainId(String keyName) throws CipherException {
        Integer domainId = LOCAL_DOMAIN_ID.get(keyName.toUpperCase(Locale.ENGLISH));
        if (domainId == null) {
            LOGGER.error("keyName is error = {}", keyName);
            throw new CipherException("keyName is error");
        }

        return domainId.intValue();
    }

    /**
     * getDecryptedLocalDomainId.
     *
     * @param keyName keyName
     * @return .
     * @throws CipherException getDecryptedLocalDomainIdException
     */
    public static int getDecryptedLocalDomainId(String keyName) throws CipherException {
        String cloudsopKeyName = getLocalKeyName(keyName.toUpperCase(Locale.ENGLISH));
        return LOCAL_DOMAIN_ID.get(cloudsopKeyName.toUpperCase(Locale.ENGLISH)).intValue();
    }

    /**
     * check that no param is null.
     *
     * @param params input params
     * @throws CipherException .
     */
    public static void checkParam(Object... params) throws CipherException {
        if (params == null) {
            LOGGER.error("Params is null, please check your param");
            throw new CipherException("Params is null, please check your param");
        }

        for (Object param : params) {
            if (param == null) {
                LOGGER.error("Params is null, please check your param");
                throw new CipherException("Params is null, please check your param");
            }
        }
    }

    /**
     * getRomoteDomainId.
     * @param key key
     * @return .
     * @throws CipherException .
     */
    public static int getRomoteDomainId(String key) throws CipherException {
        long domainIdFilelastModified = FilePropertyUtil.getFilelastModifiedTime(REMOTE_DOMAIN_ID_FILE);
        if (domainIdFileModifiedTime == domainIdFilelastModified) {
            Integer cachedDomainId = REMOTE_DOMAIN_ID_MAP.get(key);
            if (cachedDomainId == null) {
                LOGGER.error("cipher_produceName not exit {}", key);
                throw new CipherException("cipher_produceName not exit");
            }
            return cachedDomainId;
        }

        synchronized (OBJ) {
            if (domainIdFileModifiedTime != domainIdFilelastModified) {
                LOGGER.info("start reset initRomoteDomainId");
                initRomoteDomainId();
                domainIdFileModifiedTime = domainIdFilelastModified;
                LOGGER.info("end rest initRomoteDomainId");
            }
        }

        Integer domainId = REMOTE_DOMAIN_ID_MAP.get(key);
        if (domainId == null) {
            LOGGER.error("cipher_produceName not exit {}", key);
            throw new CipherException("cipher_produceName not exit");
        }
        return domainId;

    }

    private static void initRomoteDomainId() throws CipherException {
        if (!REMOTE_DOMAIN_ID_FILE.exists()) {
            LOGGER.error("domainId file not exists");
            throw new CipherException("Parameter error.");
        }

        JsonNode domains = null;
        
        // clear REMOTE_DOMAIN_ID_MAP
        REMOTE_DOMAIN_ID_MAP.clear();

        try {
            byte[] bytes = Files.readAllBytes(Paths.get(DOMAIN_ID_FILE_PATH));
            domains = JsonUtil.SIMPLE_OBJECT_MAPPER
                    .readTree(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            LOGGER.error("get domains from config error");
            throw new CipherException(ex.getMessage());
        }

        int size = domains.size();
        for (int i = 0; i < size; i++) {
            try {
                CipherUtil.checkParam(domains.get(i).get("domainID"),
                        domains.get(i).get("tenant"),
                        domains.get(i).get("keyName")
                        );
            } catch (CipherException ex) {
                LOGGER.error("initRomoteDomainId domain_mapping.json has null param");
                continue;
            }

            String domianIdKey = domains.get(i).get("tenant").asText() + "&"
                    + domains.get(i).get("keyName").asText();
            Integer domianIdValue = domains.get(i).get("domainID").asInt(-1);
            REMOTE_DOMAIN_ID_MAP.put(domianIdKey, domianIdValue);
        }

    }

    /**
     * getTenantName.
     * @return .
     * @throws CipherException .
     */
    public static String getTenantName() throws CipherException {
        if (tenantName == null) {
            LOGGER.error("TENANT_NAME is null");
            throw new CipherException("TENANT_NAME is null");
        }

        return tenantName;
    }

    /**
     * if it is neither kmc 2.0 mode nor kmc 1.0 mode.
     * @return .
     * @throws CipherException .
     */
    public static boolean isNotKmcMode() throws CipherException {
        return !isKmc2Mode() && !isKmc1Mode();
    }
    
    public static String getCipherType() {
        return envCipherType;
    }
}
