/*
 * Hashes passwords, encrypts and decrypts data, and computes HMACs. It uses either local key files
 * or the KMC API, behind the CipherManager contract. Local ciphertext is an 8-byte header (a
 * 4-byte algorithm version, then a 4-byte key version) followed by AES-CBC output, with the key
 * read from root, shared or work key files. A local password hash is a 4-byte hash version, a
 * 16-byte salt and a PBKDF2 hash. The V2 methods choose between the local scheme and KMC from the
 * environment flags, and route decryption by the leading version of the ciphertext. Every kmcApi
 * call happens after initKmc has refreshed the handle from a lazily created singleton, and runs
 * under the shared read lock.
 */
package com.huawei.bsp.encrypt.cbb.impl;

import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.CipherUtil;
import com.huawei.bsp.encrypt.cbb.CommonUtil;
import com.huawei.bsp.encrypt.cbb.EncryptType;
import com.huawei.bsp.encrypt.cbb.KeyException;
import com.huawei.bsp.encrypt.cbb.KeyMode;
import com.huawei.bsp.encrypt.cbb.KeyType;
import com.huawei.bsp.encrypt.cbb.MaterialNameManager;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.kmc.common.AppException;
import com.huawei.kmc.crypt.CryptoAPIEx;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.spec.SecretKeySpec;

/**
 * 对称加密解密及口令哈希<br>
 *
 * <pre>
 * 支持基于本地密钥文件（根密钥、共享密钥、工作密钥）的加解密，
 * 以及基于KMC接口的加解密和HMAC。
 * </pre>
 *
 */
public class CipherManager1 extends CipherManager {
    private static final OssLog LOGGER = OssLogFactory.getLogger(CipherManager1.class);
    // 版本号，版本号为4个字节，表示使用的算法版本；4个字节，表示使用的密钥ID
    private static final byte[] VERSION = {0, 0, 0, 1};
    // 版本号1，使用PBKDF2WithHmacSHA1方法
    private static final byte[] HASH_VERSION1 = {0, 0, 0, 1};
    // 版本号2，使用PBKDF2WithHmacSHA256方法
    private static final byte[] HASH_VERSION2 = {0, 0, 0, 2};
    // CloudSop版本号1
    private static final String CLOUDSOP_VERSION1 = "00000001";
    // CloudSop版本号2
    private static final String CLOUDSOP_VERSION2 = "00000002";
    // 盐长度
    private static final int SALTLEN = 16;
    // 默认根密钥key目录
    private static File rootKey = new File(DefaultEnvUtil.getRootKeyHome());
    // 调用KMC加密接口 实例
    private static volatile CryptoAPIEx instance = null;
    /**
     * Handle used by every KMC call in this class. initKmc overwrites it with the singleton each
     * time it runs, so a value set through setKmcApiInstance lasts only until the next initKmc.
     */
    private static CryptoAPIEx kmcApi;
    /**
     * Every KMC call here takes only the read lock, so calls run concurrently with each other.
     * Because the lock is public, any holder of its write lock blocks all of them until it
     * releases.
     */
    public static final ReadWriteLock LOCK = new ReentrantReadWriteLock();

    // 配置文件选项 值SMCompatible请求sm算法 其他值为哈希算法
    private static final String GUOMI_CIPHER_TYPE = "SMCompatible";

    /**
     * 口令哈希，随机生成盐，结果由版本号、盐和哈希值依次拼接而成
     *
     * @param plainby 口令明文
     * @return 返回哈希后的字节数组
     */
    @Override
    public byte[] encodePasswordByte(char[] plainby) throws CipherException {
        // Null and empty passwords are rejected before any salt or hash work is done.
        if ((plainby == null) || (plainby.length == 0)) {
            throw new CipherException("empty input.");
        }

        try {
            // 生成盐，会被以版本号和盐的方式与密文一起返回
            byte[] salt = KeyManagerUtil.generatSecureRandom(SALTLEN);

            // 进行密码哈希
            byte[] hash = PBKDF2WithHmacSHA256.passwordHash(plainby, salt);
            // Layout is [4-byte version 0002][16-byte salt][hash]. With a 32-byte hash, for
            // example, the result is 4 + 16 + 32 = 52 bytes, and the hash starts at offset 20.
            byte[] result = new byte[HASH_VERSION2.length + salt.length + hash.length];
            System.arraycopy(HASH_VERSION2, 0, result, 0, HASH_VERSION2.length);
            System.arraycopy(salt, 0, result, HASH_VERSION2.length, salt.length);
            System.arraycopy(hash, 0, result, HASH_VERSION2.length + salt.length, hash.length);
            return result;
        } catch (KeyException e) {
            // Only KeyException is translated; the cause is not attached, so the caller sees just
            // this message.
            throw new CipherException("KeyException encodePawordByte error.");
        }
    }

    /**
     * 校验口令
     *
     * @param encryptby 已保存的密文
     * @param plainby    需校验的密码明文
     * @return true表示校验通过
     * @throws CipherException 校验失败时抛出
     */
    @Override
    public boolean matchPasswordByte(byte[] encryptby, char[] plainby) throws CipherException {
        if ((plainby == null) || (plainby.length == 0)) {
            throw new CipherException("empty plain input.");
        }

        // The stored value must be longer than version plus salt (20 bytes), so the hash part
        // holds at least one byte. A 20-byte input is rejected here rather than parsed.
        if ((encryptby == null) || (encryptby.length <= SALTLEN + HASH_VERSION2.length)) {
            throw new CipherException("encrypted not valid.");
        }

        try {
            // The three buffers split the stored value at fixed offsets: version at 0–3, salt at
            // 4–19, and the hash from 20 to the end.
            byte[] salt = new byte[SALTLEN];

            // 哈希版本号
            byte[] encrptedVersion = new byte[HASH_VERSION2.length];

            // 密文，由前面的盐值和版本号进行剥离后获得
            byte[] encrpted = new byte[encryptby.length - SALTLEN - HASH_VERSION2.length];

            // 分离版本号
            System.arraycopy(encryptby, 0, encrptedVersion, 0, HASH_VERSION2.length);

            // 分离盐
            System.arraycopy(encryptby, HASH_VERSION2.length, salt, 0, SALTLEN);

            // 分离密文
            System.arraycopy(encryptby, HASH_VERSION2.length + SALTLEN, encrpted, 0, encrpted.length);

            // The stored version picks the algorithm, so hashes made with the SHA1 variant still
            // verify while new hashes use SHA256. An unknown version returns false instead of
            // throwing.
            byte[] hash;

            // 使用PBKDF2WithHmacSHA256方法哈希口令需校验的明文
            if (Arrays.equals(encrptedVersion, HASH_VERSION2)) {
                hash = PBKDF2WithHmacSHA256.passwordHash(plainby, salt);
            }
            // 使用PBKDF2WithHmacSHA1方法哈希口令需校验的明文
            else if (Arrays.equals(encrptedVersion, HASH_VERSION1)) {
                hash = PBKDF2WithHmacSHA1.passwordHash(plainby, salt);
            } else {
                return false;
            }
            // The password matches only if the recomputed hash equals the stored one byte for
            // byte. A stored hash of a different length never matches.
            return Arrays.equals(encrpted, hash);
        } catch (KeyException e) {
            throw new CipherException("KeyException matchPawordByte error.");
        }
    }

    /**
     * 口令哈希，并将结果编码为字符数组
     *
     * @param plainby 口令明文
     * @return 返回编码后的字符数组
     */
    @Override
    public char[] encodePasswordChar(char[] plainby) throws CipherException {
        // Produces the text form of encodePasswordByte; matchPasswordChar reverses the encoding
        // before comparing.
        byte[] encryptby = encodePasswordByte(plainby);
        return CipherUtil.encodeEncryptedText(encryptby);
    }

    /**
     * 校验口令
     *
     * @param encrypted 已保存的密文
     * @param plain    需校验的密码明文
     * @return true表示校验通过
     * @throws CipherException
     */
    @Override
    public boolean matchPasswordChar(char[] encrypted, char[] plain) throws CipherException {
        if ((plain == null) || (plain.length == 0)) {
            throw new CipherException("empty plain input.");
        }

        // This only screens out very short text against SALTLEN. The real length check on the
        // decoded bytes happens in matchPasswordByte.
        if ((encrypted == null) || (encrypted.length <= SALTLEN)) {
            throw new CipherException("empty encrypted input.");
        }
        // The decoded bytes are expected in the version/salt/hash layout written by
        // encodePasswordByte.
        byte[] encryptby = CipherUtil.decodeEncryptedText(encrypted);
        return matchPasswordByte(encryptby, plain);
    }

    /**
     * 加密
     *
     * @param plainby 明文
     * @param keyType 密钥类型
     * @param keyName 密钥名称
     * @return 密文，内容为字节数组
     * @throws CipherException
     */
    @Override
    public byte[] encrypt(byte[] plainby, KeyType keyType, String keyName) throws CipherException {
        // ROOT and SHARE are matched explicitly. Every other value, including null, falls through
        // to the work-key path.
        if (keyType == KeyType.ROOT) {
            return encryptByRootKey(plainby, keyName);
        } else if (keyType == KeyType.SHARE) {
            return encryptByShareKey(plainby, keyName);
        } else {
            return encryptByAppKey(plainby, keyName);
        }
    }

    /**
     * Encrypts directly with the named key file in the root key home, using the single-file
     * encrypt(byte[], File) overload.
     */
    private byte[] encryptByRootKey(byte[] plainby, String keyName) throws CipherException {
        // 获取根key
        File dir = new File(DefaultEnvUtil.getRootKeyHome());

        File rootFile = MaterialNameManager.getKeyFileByName(dir, keyName);

        // 加密
        return encrypt(plainby, rootFile);
    }

    /**
     * The base file of the root key home protects the named shared key. The shared key file is
     * looked up in the same root directory, not in the work key home.
     */
    private byte[] encryptByShareKey(byte[] plainby, String keyName) throws CipherException {
        // 获得根key
        File dir = new File(DefaultEnvUtil.getRootKeyHome());

        File rootFile = MaterialNameManager.getBaseFile(dir);

        // 获得key文件
        File shareFile = MaterialNameManager.getKeyFileByName(dir, keyName);

        // 加密
        return encrypt(plainby, rootFile, shareFile);
    }

    /**
     * Work keys live in the work key home, but they are still unlocked with the base file from the
     * root key home. Both directories must therefore be present.
     */
    private byte[] encryptByAppKey(byte[] plainby, String keyName) throws CipherException {
        // 读取2级密钥根文件
        File dir = new File(DefaultEnvUtil.getRootKeyHome());
        File rootFile = MaterialNameManager.getBaseFile(dir);

        // 读取应用密钥文件
        File appdir = new File(DefaultEnvUtil.getWorkKeyHome());
        File appFile = MaterialNameManager.getKeyFileByName(appdir, keyName);

        // 加密
        return encrypt(plainby, rootFile, appFile);
    }

    @Override
    public char[] encrypt(char[] plain, KeyType keyType, String keyName) throws CipherException {
        if ((plain == null) || plain.length == 0) {
            throw new CipherException("empty plain. ");
        }
        // The plaintext is converted to bytes for the byte overload. That intermediate copy is
        // wiped once the ciphertext exists, so it does not linger.
        byte[] plainby = CipherUtil.encodeNoPadding(plain);
        byte[] encrypted = encrypt(plainby, keyType, keyName);
        CipherUtil.clearArray(plainby);
        return CipherUtil.encodeEncryptedText(encrypted);
    }

    /**
     * 解密
     *
     * @param encrypted 密文
     * @param keyType 密钥类型
     * @param keyName 密钥名称
     * @return 明文，内容为字节数组
     * @throws CipherException 抛出CipherException异常
     */
    @Override
    public byte[] decrypt(byte[] encrypted, KeyType keyType, String keyName) throws CipherException {
        // Mirrors the encrypt dispatch. Data must be decrypted with the same keyType and keyName
        // that encrypted it, or a different key file is read.
        if (keyType == KeyType.ROOT) {
            return decryptByRootKey(encrypted, keyName);
        } else if (keyType == KeyType.SHARE) {
            return decryptByShareKey(encrypted, keyName);
        } else {
            return decryptByAppKey(encrypted, keyName);
        }
    }

    /**
     * Uses the named root key file alone, matching encryptByRootKey.
     */
    private byte[] decryptByRootKey(byte[] encrypted, String keyName) throws CipherException {
        // 获取根key
        File dir = new File(DefaultEnvUtil.getRootKeyHome());

        File rootFile = MaterialNameManager.getKeyFileByName(dir, keyName);

        // 解密
        return decrypt(encrypted, rootFile);
    }

    /**
     * The parameter named plainby carries ciphertext here. It is passed on to the two-file decrypt
     * with the same root and share files as encryptByShareKey.
     */
    private byte[] decryptByShareKey(byte[] plainby, String keyName) throws CipherException {
        // 获得根key
        File dir = new File(DefaultEnvUtil.getRootKeyHome());

        File rootFile = MaterialNameManager.getBaseFile(dir);

        // 获得key文件
        File shareFile = MaterialNameManager.getKeyFileByName(dir, keyName);

        // 解密
        return decrypt(plainby, rootFile, shareFile);
    }

    private byte[] decryptByAppKey(byte[] encrypted, String keyName) throws CipherException {
        // 获取根key目录
        File dir = new File(DefaultEnvUtil.getRootKeyHome());

        // 获得根key
        File rootFile = MaterialNameManager.getBaseFile(dir);

        // 获得key文件
        File appdir = new File(DefaultEnvUtil.getWorkKeyHome());
        File appFile = MaterialNameManager.getKeyFileByName(appdir, keyName);

        // 解密
        return decrypt(encrypted, rootFile, appFile);
    }

    /**
     * 解密
     *
     * @param encrypted 密文
     * @param keyType 密钥类型
     * @param keyName 密钥名称
     * @return 明文，内容为字符数组
     * @throws CipherException
     */
    @Override
    public char[] decrypt(char[] encrypted, KeyType keyType, String keyName) throws CipherException {
        if (encrypted == null || encrypted.length == 0) {
            throw new CipherException("empty plain. ");
        }

        // Text ciphertext is decoded to bytes first. The decrypted bytes are wiped after they are
        // turned into chars.
        byte[] encryptedby = CipherUtil.decodeEncryptedText(encrypted);
        byte[] decrypted = decrypt(encryptedby, keyType, keyName);
        char[] plain = CipherUtil.decodePlainText(decrypted);
        CipherUtil.clearArray(decrypted);
        return plain;
    }

    @Override
    public byte[] encrypt(byte[] plain, File rootkey) throws CipherException {
        // Empty plaintext is rejected, so a successful call always returns a header plus a
        // non-empty AES output.
        if ((plain == null) || (plain.length == 0)) {
            throw new CipherException("empty input.");
        }

        // The root key must be an existing regular file; a directory or missing path fails here.
        if ((rootkey == null) || !rootkey.isFile()) {
            throw new CipherException("rootkey not valid.");
        }
        // The newest key version is used for encryption and recorded in the header. Later key
        // rotation therefore does not stop decrypt from reading the exact version used.
        try {
            // 获取最新的密钥版本号
            int sequenceInt = KeyManagerImpl.getLatestVersion(rootkey);
            // 读取文件形式密钥，可以是根密钥，应用密钥
            Key key = KeyManagerImpl.readRootKey(rootkey, sequenceInt);

            // 加密
            byte[] enrypted = AESCipherCBC.encrypt(plain, key);
            // The key is cleared as soon as AES is done with it, before the header is assembled.
            CommonUtil.clearSecret(key);

            // 设置版本号
            byte[] result = new byte[VERSION.length + 4 + enrypted.length];
            // The sequence number fills bytes 4–7. For example, key version 3 gives VERSION 0001,
            // then the four bytes from intToBytes(3), then the AES output, for a total of 8 + n
            // bytes.
            byte[] sequence_byte = KeyManagerUtil.intToBytes(sequenceInt);
            System.arraycopy(VERSION, 0, result, 0, 4);
            System.arraycopy(sequence_byte, 0, result, 4, 4);
            // 将加密后的内容拷贝到返回值
            System.arraycopy(enrypted, 0, result, (VERSION.length + 4), enrypted.length);
            return result;
        } catch (KeyException e) {
            throw new CipherException("KeyException encrypt error3.");
        }
    }

    @Override
    public byte[] encrypt(byte[] plain, File rootkey, File workkey) throws CipherException {
        if ((plain == null) || (plain.length == 0)) {
            throw new CipherException("empty input.");
        }

        if ((rootkey == null) || !rootkey.isFile()) {
            throw new CipherException("rootkey not valid.");
        }
        if ((workkey == null) || !workkey.isFile()) {
            throw new CipherException("workkey not valid.");
        }
        // These are declared outside the try so the finally block can clear whatever was created,
        // even when reading the key or encrypting throws.
        byte[] enrypted = null;
        Key key = null;
        try {
            // 获取工作密钥的最新版本号
            int sequenceInt = KeyManagerImpl.getLatestVersion(workkey);
            // 读取文件形式密钥，可以是根密钥，应用密钥
            key = KeyManagerImpl.readWorkKey(rootkey, workkey, sequenceInt);

            // 加密
            enrypted = AESCipherCBC.encrypt(plain, key);

            // 设置版本号
            byte[] result = new byte[VERSION.length + 4 + enrypted.length];
            byte[] sequence_byte = KeyManagerUtil.intToBytes(sequenceInt);
            System.arraycopy(VERSION, 0, result, 0, 4);
            System.arraycopy(sequence_byte, 0, result, 4, 4);


            // 将加密后的内容拷贝到返回值
            System.arraycopy(enrypted, 0, result, (VERSION.length + 4), enrypted.length);
            // The result is a separate array, so clearing enrypted in finally after this return
            // does not affect the caller.
            return result;
        } catch (KeyException e) {
            throw new CipherException("KeyException encrypt error4.");
        } finally {
            // key is null when readWorkKey failed, so clearing is skipped in that case.
            if (key != null) {
                CommonUtil.clearSecret(key);
            }
            CipherUtil.clearArray(enrypted);
        }
    }

    @Override
    public char[] encrypt(char[] plain, File rootkey) throws CipherException {
        if ((plain == null) || plain.length == 0) {
            throw new CipherException("empty plain. ");
        }
        // Same conversion and wiping as the key-type char overload, but with an explicit root key
        // file.
        byte[] plainby = CipherUtil.encodeNoPadding(plain);
        byte[] encrypted = encrypt(plainby, rootkey);
        CipherUtil.clearArray(plainby);
        return CipherUtil.encodeEncryptedText(encrypted);
    }

    @Override
    public char[] encrypt(char[] plain, File rootkey, File workkey) throws CipherException {
        if ((plain == null) || plain.length == 0) {
            throw new CipherException("empty plain. ");
        }
        // The byte copy of the plaintext is wiped after encryption; only the encoded text form is
        // returned.
        byte[] plainby = CipherUtil.encodeNoPadding(plain);
        byte[] encrypted = encrypt(plainby, rootkey, workkey);
        CipherUtil.clearArray(plainby);
        return CipherUtil.encodeEncryptedText(encrypted);
    }

    @Override
    public byte[] decrypt(byte[] encrypted, File rootkey) throws CipherException {
        if ((encrypted == null) || (encrypted.length == 0)) {
            throw new CipherException("empty input.");
        }

        if ((rootkey == null) || !rootkey.isFile()) {
            throw new CipherException("rootkey not valid.");
        }

        try {
            byte[] algversion = new byte[4];

            byte[] keyversion = new byte[4];
            // The input is expected to hold the 8-byte header that encrypt writes. Everything
            // after byte 8 is treated as AES-CBC output.
            byte[] encryptedtext = new byte[encrypted.length - 4 - 4];
            // 剥离算法版本号
            System.arraycopy(encrypted, 0, algversion, 0, 4);

            // 剥离密钥版本号
            System.arraycopy(encrypted, 4, keyversion, 0, 4);

            // 分离密文
            System.arraycopy(encrypted, 4 + keyversion.length, encryptedtext, 0,
                    encryptedtext.length);
            // 校验算法版本号是否一致
            checkVersionMatch(VERSION, algversion);

            // 取出根密钥的版本号
            int keyversioni = KeyManagerUtil.bytesToInt(keyversion);

            // 根据版本号读出密钥
            Key mapkeyvalue = KeyManagerImpl.readRootKey(rootkey, keyversioni);

            // 解密
            byte[] plain = AESCipherCBC.decrypt(encryptedtext, mapkeyvalue);
            // The key is cleared right after decryption; the returned plaintext belongs to the
            // caller.
            CommonUtil.clearSecret(mapkeyvalue);

            return plain;
        } catch (KeyException e) {
            throw new CipherException("KeyException decrypt error.");
        }
    }

    @Override
    public byte[] decrypt(byte[] encrypted, File rootkey, File workkey) throws CipherException {
        if ((encrypted == null) || (encrypted.length == 0)) {
            throw new CipherException("empty input.");
        }

        if ((rootkey == null) || !rootkey.isFile()) {
            throw new CipherException("rootkey not valid.");
        }
        if ((workkey == null) || !workkey.isFile()) {
            throw new CipherException("workkey not valid.");
        }

        // Here the header is parsed and the version checked before the try, so a version mismatch
        // surfaces as its own CipherException rather than the KeyException message.
        byte[] algversion = new byte[4];

        byte[] keyversion = new byte[4];
        byte[] encryptedtext = new byte[encrypted.length - 4 - 4];
        // 剥离算法版本号
        System.arraycopy(encrypted, 0, algversion, 0, 4);

        // 剥离密钥版本号
        System.arraycopy(encrypted, 4, keyversion, 0, 4);

        // 分离密文
        System.arraycopy(encrypted, 4 + keyversion.length, encryptedtext, 0,
                encryptedtext.length);
        // 校验算法版本号是否一致
        checkVersionMatch(VERSION, algversion);
        // Kept null until readWorkKey succeeds, so the finally block clears only a key that
        // actually exists.
        Key mapkey = null;
        try {
            // 取出工作密钥的版本号
            int keyversioni = KeyManagerUtil.bytesToInt(keyversion);

            // 根据版本号读出密钥
            mapkey = KeyManagerImpl.readWorkKey(rootkey, workkey, keyversioni);

            // 解密
            return AESCipherCBC.decrypt(encryptedtext, mapkey);
        } catch (KeyException e) {
            throw new CipherException("KeyException decrypt error.");
        } finally {
            if (mapkey != null) {
                CommonUtil.clearSecret(mapkey);
            }
            // Only the ciphertext copy is wiped; the caller's encrypted array is left untouched.
            CipherUtil.clearArray(encryptedtext);
        }
    }

    @Override
    public char[] decrypt(char[] encrypted, File rootkey) throws CipherException {
        if ((encrypted == null) || (encrypted.length == 0)) {
            throw new CipherException("empty plain. ");
        }
        byte[] encryptedby = CipherUtil.decodeEncryptedText(encrypted);
        byte[] decrypted = decrypt(encryptedby, rootkey);
        // The intermediate plaintext bytes are wiped once the char result is built.
        char[] plain = CipherUtil.decodePlainText(decrypted);
        CipherUtil.clearArray(decrypted);
        return plain;
    }

    @Override
    public char[] decrypt(char[] encrypted, File rootkey, File workey) throws CipherException {
        if ((encrypted == null) || (encrypted.length == 0)) {
            throw new CipherException("empty plain. ");
        }
        byte[] encryptedby = CipherUtil.decodeEncryptedText(encrypted);
        // Same flow as the root-only char decrypt, using the work key overload.
        byte[] decrypted = decrypt(encryptedby, rootkey, workey);
        char[] plain = CipherUtil.decodePlainText(decrypted);
        CipherUtil.clearArray(decrypted);
        return plain;
    }

    /**
     * 校验算法的版本号是否一致
     *
     * @param version1 版本号1
     * @param version2 版本号2
     */
    private void checkVersionMatch(byte[] version1, byte[] version2) throws CipherException {
        // Arrays of different lengths never match. Otherwise every byte must be equal, and the
        // first difference throws.
        if (version1.length != version2.length) {
            throw new CipherException("version not match.");
        }
        for (int i = 0; i < version1.length; i++) {
            if (version1[i] != version2[i]) {
                throw new CipherException("version not match.");
            }
        }
    }

    /**
     * 释放内存中的密钥
     */
    @Override
    public void releaseKeyInMemory() {

    }

    /**
     * The environment decides the route. In CLOUDSOP mode the key type and name are mapped by
     * CipherUtil and the local file encryption is used; otherwise the KMC API encrypts under the
     * domain mapped from the key name.
     */
    @Override
    public byte[] encryptV2(byte[] plaintext, KeyType keyType, String localKeyName) throws CipherException {
        // 参数检查
        CipherUtil.checkParam(plaintext, keyType, localKeyName);
        // 判断环境变量
        EncryptType encryptType = getEnviromentEncryptType();
        // 云-本地
        if (EncryptType.CLOUDSOP.equals(encryptType)) {
            return encrypt(plaintext, CipherUtil.getKeyType(keyType), CipherUtil.getLocalKeyName(localKeyName));
        }
        // KMC
        Lock lock = CipherManager1.LOCK.readLock();
        // The uppercase test with Locale.ENGLISH matches "remote" in any letter case regardless of
        // the default locale. For example, "myRemoteKey" is rejected, keeping remote key names off
        // the local path.
        try {
            // THE KEY NAME IS ILLEGAL, THE LOCALKEY MUST NOT CONTAIN KEYWORD “REMOTE”
            if (localKeyName.toUpperCase(Locale.ENGLISH).contains("REMOTE")) {
                LOGGER.error("keyName is error, Please use a correct keyName");
                throw new AppException("keyName is error, Please use a correct keyName");
            }
            // 映射
            int domainId = getDomainId(localKeyName);
            // 调用KMC加密接口
            try {
                // getDomainId has already run initKmc, so kmcApi is set before this locked call.
                lock.lock();
                return kmcApi.encrypt(domainId, plaintext);
            } finally {
                lock.unlock();
            }
        } catch (AppException e) {
            // Logs only the plaintext length, never its content. The AppException is then rethrown
            // as CipherException with the same message.
            LOGGER.error("CipherManager.encryptV2 len={}, KeyType={}, keyName={}, AppException={}", plaintext.length,
                    keyType, localKeyName, e.getMessage());
            throw new CipherException(e.getMessage());
        }

    }

    @Override
    public char[] encryptV2(char[] plaintext, KeyType keyType, String localKeyName) throws CipherException {
        // 参数检查
        CipherUtil.checkParam(plaintext, keyType, localKeyName);
        // 判断环境变量
        EncryptType encryptType = getEnviromentEncryptType();
        // 云-本地
        if (EncryptType.CLOUDSOP.equals(encryptType)) {
            return encrypt(plaintext, CipherUtil.getKeyType(keyType), CipherUtil.getLocalKeyName(localKeyName));
        }
        // KMC
        Lock lock = CipherManager1.LOCK.readLock();
        try {
            // THE KEY NAME IS ILLEGAL, THE LOCALKEY MUST NOT CONTAIN KEYWORD “REMOTE”
            if (localKeyName.toUpperCase(Locale.ENGLISH).contains("REMOTE")) {
                LOGGER.error("keyName is error, Please use a correct keyName");
                throw new AppException("keyName is error, Please use a correct keyName");
            }
            // 映射
            int domainId = getDomainId(localKeyName);
            // 调用KMC加密接口
            try {
                lock.lock();
                // The chars become bytes for KMC, and the KMC result is turned back into chars by
                // UTF-8 decoding. decryptV2 for chars relies on that text form.
                byte[] encrypted = kmcApi.encrypt(domainId, CipherUtil.encodeNoPadding(plaintext));
                return getChars(encrypted);
            } finally {
                lock.unlock();
            }
        } catch (AppException e) {
            LOGGER.error("CipherManager.encryptV2 len={}, KeyType={}, keyName={}, AppException={}", plaintext.length,
                    keyType, localKeyName, e.getMessage());
            throw new CipherException(e.getMessage());
        }
    }

    /**
     * Unlike encryptV2, there is no "REMOTE" name check. The key mode together with the
     * environment decides the route, and non-KMC1 modes map through the tenant.
     */
    @Override
    public byte[] encryptRemoteV2(byte[] plaintext, KeyType keyType, KeyMode keyMode, String keyName, String tenantName)
            throws CipherException {
        // 参数检查
        CipherUtil.checkParam(plaintext, keyType, keyName, keyMode);
        // 服务器返回加解密类型
        EncryptType encryptType = getRemoteEncryptType(keyMode, keyName);
        // 云-本地
        if (EncryptType.CLOUDSOP.equals(encryptType)) {
            // Even in remote mode, a CLOUDSOP result means local file encryption with the mapped
            // local key name.
            return encrypt(plaintext, CipherUtil.getKeyType(keyType), CipherUtil.getLocalKeyName(keyName));
        }
        // 远程映射
        int domainId = getEncryptRemoteDomainId(keyName, tenantName, encryptType);
        // 调用KMC加密接口
        Lock lock = CipherManager1.LOCK.readLock();
        try {
            lock.lock();
            return kmcApi.encrypt(domainId, plaintext);
        } catch (AppException e) {
            LOGGER.error("CipherManager.encryptRemoteV2 len={}, KeyType={}, keyName={}, AppException={}",
                    plaintext.length, keyType, keyName, e.getMessage());
            throw new CipherException(e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * KMC1 uses the plain local name mapping. Every other type reaching here goes through the
     * tenant-qualified remote mapping.
     */
    private int getEncryptRemoteDomainId(String keyName, String tenantName,
                                         EncryptType encryptType) throws CipherException {
        int domainId;
        if (EncryptType.KMC1.equals(encryptType)) {
            domainId = getDomainId(keyName);
        } else {
            // A null or empty tenant falls back to the tenant name CipherUtil supplies, so the
            // remote mapping always gets a tenant.
            String tenant = tenantName;
            // 判断租户ID是否为空
            if (tenantName == null || tenantName.length() == 0) {
                // 获取租户ID
                tenant = CipherUtil.getTenantName();
            }
            // The remote lookup key joins tenant and key name with "&". For example, tenant "t1"
            // and key "k" become "t1&k".
            domainId = getRemoteDomainId(keyName, tenant);
        }
        return domainId;
    }

    @Override
    public char[] encryptRemoteV2(char[] plaintext, KeyType keyType, KeyMode keyMode, String keyName,
            String tenantName) throws CipherException {
        // 参数检查
        CipherUtil.checkParam(plaintext, keyType, keyMode, keyName);
        // 服务器返回加解密类型
        EncryptType encryptType = getRemoteEncryptType(keyMode, keyName);
        // 云-本地
        if (EncryptType.CLOUDSOP.equals(encryptType)) {
            return encrypt(plaintext, CipherUtil.getKeyType(keyType), CipherUtil.getLocalKeyName(keyName));
        }
        // 远程映射
        int domainId = getEncryptRemoteDomainId(keyName, tenantName, encryptType);
        // The domain id is resolved before the lock; that step already ran initKmc, so kmcApi is
        // current.
        Lock lock = CipherManager1.LOCK.readLock();
        try {
            // 调用KMC加密接口
            lock.lock();
            byte[] encrypted = kmcApi.encrypt(domainId, CipherUtil.encodeNoPadding(plaintext));
            return getChars(encrypted);
        } catch (AppException e) {
            LOGGER.error("CipherManager.encryptRemoteV2 len={}, KeyType={}, keyName={}, AppException={}",
                    plaintext.length, keyType, keyName, e.getMessage());
            throw new CipherException(e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * DEFAULT mode returns the environment type as is. KMC mode is accepted only in a KMC1 or KMC2
     * environment, and CLOUDSOP mode only in a CLOUDSOP environment.
     */
    private EncryptType getRemoteEncryptType(KeyMode keyMode, String keyName) throws CipherException {
        // 判断环境变量
        EncryptType encryptType = getEnviromentEncryptType();
        // 默认
        if (KeyMode.DEFAULT.equals(keyMode)) {
            return encryptType;
        }
        // KMC
        if (KeyMode.KMC.equals(keyMode) && EncryptType.KMC2.equals(encryptType)) {
            return EncryptType.KMC2;
        } else if (KeyMode.KMC.equals(keyMode) && EncryptType.KMC1.equals(encryptType)) {
            return EncryptType.KMC1;
        }
        // 云
        if (KeyMode.CLOUDSOP.equals(keyMode) && EncryptType.CLOUDSOP.equals(encryptType)) {
            return EncryptType.CLOUDSOP;
        }
        // Any other pairing, such as KeyMode.KMC in a CLOUDSOP environment, is refused.
        LOGGER.error("The encryption mode cannot be matched. KeyMode={}, keyName={}", keyMode, keyName);
        throw new CipherException("The encryption mode cannot be matched.");

    }

    /**
     * The KMC2 flag is checked first, so if both KMC flags are set the result is KMC2. With
     * neither flag set, local keys (CLOUDSOP) are used.
     */
    private EncryptType getEnviromentEncryptType() throws CipherException {
        // 判断环境变量
        if (CipherUtil.isKmc2Mode()) {
            return EncryptType.KMC2;
        } else {
            // 既非KMC2也非KMC1时使用本地密钥
            if (!CipherUtil.isKmc1Mode()) {
                return EncryptType.CLOUDSOP;
            }
            return EncryptType.KMC1;
        }
    }

    @Override
    public byte[] reEncryptV2(byte[] encrypted, KeyType keyType, String localKeyName) throws CipherException {
        // Decrypting routes by the ciphertext version, while encrypting follows the current
        // environment. This converts local ciphertext to KMC form, or the reverse, when the
        // environment has changed.
        byte[] plaintext = null;
        try {
            // 解密
            plaintext = decryptV2(encrypted, keyType, localKeyName);
            // 加密
            return encryptV2(plaintext, keyType, localKeyName);
        } finally {
            // The intermediate plaintext is wiped in finally, so it is cleared even when the
            // re-encryption throws.
            CipherUtil.clearArray(plaintext);
        }
    }

    @Override
    public char[] reEncryptV2(char[] encrypted, KeyType keyType, String localKeyName) throws CipherException {
        char[] plaintext = null;
        try {
            // 解密
            plaintext = decryptV2(encrypted, keyType, localKeyName);
            // 加密
            return encryptV2(plaintext, keyType, localKeyName);
        } finally {
            CipherUtil.clearArray(plaintext);
        }
    }

    @Override
    public byte[] decryptV2(byte[] encrypted, KeyType keyType, String localKeyName) throws CipherException {
        // 参数检查
        CipherUtil.checkParam(encrypted, keyType, localKeyName);
        // 并发调用
        Lock lock = CipherManager1.LOCK.readLock();
        // 密文前四个字节为算法版本号，1或2表示本地密钥格式的密文
        int keyVersion = CipherUtil.getKeyId(encrypted, 0, 4);
        // When the first four bytes read as 1 or 2, the data is treated as local-format
        // ciphertext. Anything else is handed to KMC.
        if (keyVersion == 1 || keyVersion == 2) {
            // The check uses the static rootKey directory, fixed when the class loaded. If the
            // named key file is missing there, the key with the header's key id is fetched from
            // KMC instead.
            try {
                // 判断密钥是否存在
                if (MaterialNameManager.getKeyFileByName(rootKey, CipherUtil.getLocalKeyName(localKeyName)).exists()) {
                    return decrypt(encrypted, CipherUtil.getKeyType(keyType), CipherUtil.getLocalKeyName(localKeyName));
                } else {
                    // 初始化KMC
                    initKmc();
                    // 获得domainId
                    int domainID = CipherUtil.getDecryptedLocalDomainId(localKeyName);
                    // 读取密文第5至8个字节的密钥ID
                    int keyId = CipherUtil.getKeyId(encrypted, 4, 4);
                    // 从KMC获取密钥后解密
                    try {
                        // getKeyByID returns raw AES key bytes. The private decrypt(byte[],
                        // byte[]) skips the 8-byte header and wipes those key bytes afterwards.
                        lock.lock();
                        byte[] key = kmcApi.getKeyByID(domainID, keyId);
                        return this.decrypt(encrypted, key);
                    } finally {
                        lock.unlock();
                    }
                }
            } catch (AppException e) {
                LOGGER.error("CipherManager.decryptV2 len={}, KeyType={}, keyName={}, AppException={}",
                        encrypted.length, keyType, localKeyName, e.getMessage());
                throw new CipherException(e.getMessage());
            }
        } else {
            // 初始化KMC
            initKmc();
            // 从密文中读取domainId
            int domainID = CipherUtil.getKmcEncryptedVersion(encrypted, 8, 4);
            // 调用KMC解密接口
            try {
                // For KMC ciphertext, the four bytes at offset 8 give the domain id, and the whole
                // array, header included, is passed to KMC.
                lock.lock();
                return kmcApi.decrypt(domainID, encrypted);
            } catch (AppException e) {
                LOGGER.error("CipherManager.decryptV2 len={}, KeyType={}, keyName={}, AppException={}",
                        encrypted.length, keyType, localKeyName, e.getMessage());
                throw new CipherException(e.getMessage());
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public char[] decryptV2(char[] encrypted, KeyType keyType, String localKeyName) throws CipherException {
        // 参数检查
        CipherUtil.checkParam(encrypted, keyType, localKeyName);
        // 并发调用
        Lock lock = CipherManager1.LOCK.readLock();
        // 兼容本地密钥格式的密文
        String encryptedText = String.valueOf(encrypted);
        // These UTF-8 bytes of the text are what the KMC branch sends. The local branch ignores
        // them and decodes the text separately.
        byte[] byteEncrypted = encryptedText.getBytes(StandardCharsets.UTF_8);
        // A text prefix of "00000001" or "00000002" marks local-format ciphertext. Any other text
        // is assumed to be KMC output in text form.
        if (encryptedText.startsWith(CLOUDSOP_VERSION1) || encryptedText.startsWith(CLOUDSOP_VERSION2)) {
            try {
                // 判断密钥是否存在
                if (MaterialNameManager.getKeyFileByName(rootKey, CipherUtil.getLocalKeyName(localKeyName)).exists()) {
                    return decrypt(encrypted, CipherUtil.getKeyType(keyType), CipherUtil.getLocalKeyName(localKeyName));
                } else {
                    // 初始化KMC
                    initKmc();
                    // 解码
                    byteEncrypted = CipherUtil.decodeEncryptedText(encrypted);
                    // 读取密文第5至8个字节的密钥ID
                    int keyId = CipherUtil.getKeyId(byteEncrypted, 4, 4);
                    // 获得domainId
                    int domainID = CipherUtil.getDecryptedLocalDomainId(localKeyName);
                    // 从KMC获取密钥后解密
                    try {
                        // byteEncrypted now holds the decoded local ciphertext, whose bytes 4–7
                        // gave the key id used for the lookup.
                        lock.lock();
                        byte[] key = kmcApi.getKeyByID(domainID, keyId);
                        byte[] decrypted = this.decrypt(byteEncrypted, key);
                        // The plaintext is turned into chars by UTF-8 decoding, matching how
                        // encryptV2 produced its input bytes.
                        return getChars(decrypted);
                    } finally {
                        lock.unlock();
                    }
                }
            } catch (AppException e) {
                LOGGER.error("CipherManager.decryptV2 len={}, KeyType={}, keyName={}, AppException={}",
                        encrypted.length, keyType, localKeyName, e.getMessage());
                throw new CipherException(e.getMessage());
            }
        } else {
            // 初始化KMC
            initKmc();
            // 从密文中读取domainId
            int domainID = CipherUtil.getKmcEncryptedVersion(byteEncrypted, 8, 4);
            // 调用KMC解密接口
            try {
                lock.lock();
                byte[] decrypted = kmcApi.decrypt(domainID, byteEncrypted);
                // The KMC plaintext is decoded as UTF-8, reversing the encodeNoPadding step used
                // by the char encryptV2.
                String plainText = new String(decrypted, StandardCharsets.UTF_8);
                return plainText.toCharArray();
            } catch (AppException e) {
                LOGGER.error("CipherManager.decryptV2 len={}, KeyType={}, keyName={}, AppException={}",
                        encrypted.length, keyType, localKeyName, e.getMessage());
                throw new CipherException(e.getMessage());
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public byte[] hmacByteV2(char[] plaintext, String localKeyName) throws CipherException {
        // 参数检查
        CipherUtil.checkParam(plaintext, localKeyName);
        // 判断环境变量
        EncryptType encryptType = getEnviromentEncryptType();
        // 云-本地
        if (EncryptType.CLOUDSOP.equals(encryptType)) {
            // With local keys there is no HMAC key, so a salted password hash stands in.
            // hmacVerifyV2 recognises it by its version prefix and checks it with
            // matchPasswordByte.
            return encodePasswordByte(plaintext);
        }
        // KMC
        Lock lock = CipherManager1.LOCK.readLock();
        try {
            // THE KEY NAME IS ILLEGAL, THE LOCALKEY MUST NOT CONTAIN KEYWORD “REMOTE”
            if (localKeyName.toUpperCase(Locale.ENGLISH).contains("REMOTE")) {
                LOGGER.error("keyName is error, Please use a correct keyName");
                throw new AppException("keyName is error, Please use a correct keyName");
            }
            // 映射
            int domainId = getDomainId(localKeyName);
            // 调用KMC HMAC接口
            try {
                lock.lock();

                // The configured cipher type selects the KMC HMAC variant; see
                // chooseHmacByCipherType.
                return chooseHmacByCipherType(CipherUtil.getCipherType(), domainId, plaintext);
            } finally {
                lock.unlock();
            }
        } catch (AppException e) {
            LOGGER.error("CipherManager.hmacByteV2 len={}, keyName={}, AppException={}", plaintext.length, localKeyName,
                    e.getMessage());
            throw new CipherException(e.getMessage());
        }
    }

    /**
     * 根据cipher类型选取算法计算HMAC
     * 配置文件选项 值SMCompatible请求sm算法 其他值为哈希算法
     * @param cipherType 密钥类型
     * @param domainId 密钥ID
     * @param plainText 原文
     * @return 选取算法计算的结果
     * @throws AppException
     */
    private byte[] chooseHmacByCipherType(String cipherType, int domainId, char[] plainText) throws AppException {
        // The comparison ignores case, so "smcompatible" also selects hmacV2. Any other value,
        // including null, uses hmac.
        if (GUOMI_CIPHER_TYPE.equalsIgnoreCase(cipherType)) {
            return kmcApi.hmacV2(domainId, CipherUtil.encodeNoPadding(plainText));
        } else {
            return kmcApi.hmac(domainId, CipherUtil.encodeNoPadding(plainText));
        }
    }

    @Override
    public char[] hmacCharV2(char[] plaintext, String localKeyName) throws CipherException {
        // 参数检查
        CipherUtil.checkParam(plaintext, localKeyName);
        // 判断环境变量
        EncryptType encryptType = getEnviromentEncryptType();
        // 云-本地
        if (EncryptType.CLOUDSOP.equals(encryptType)) {
            // The text form of the salted hash, verified later by the char hmacVerifyV2 through
            // its "00000001"/"00000002" prefix test.
            return encodePasswordChar(plaintext);
        }
        // KMC
        Lock lock = CipherManager1.LOCK.readLock();
        try {
            // THE KEY NAME IS ILLEGAL, THE LOCALKEY MUST NOT CONTAIN KEYWORD “REMOTE”
            if (localKeyName.toUpperCase(Locale.ENGLISH).contains("REMOTE")) {
                LOGGER.error("keyName is error, Please use a correct keyName");
                throw new AppException("keyName is error, Please use a correct keyName");
            }
            // 映射
            int domainId = getDomainId(localKeyName);
            // 调用KMC HMAC接口
            try {
                lock.lock();

                byte[] hmac = chooseHmacByCipherType(CipherUtil.getCipherType(), domainId, plaintext);
                // The KMC HMAC bytes are turned into chars by UTF-8 decoding. The char
                // hmacVerifyV2 turns them back with getBytes before verifying.
                return getChars(hmac);
            } finally {
                lock.unlock();
            }
        } catch (AppException e) {
            LOGGER.error("CipherManager.hmacCharV2 len={}, keyName={}, AppException={}", plaintext.length, localKeyName,
                    e.getMessage());
            throw new CipherException(e.getMessage());
        }
    }

    @Override
    public boolean hmacVerifyV2(byte[] hmacByte, char[] plaintext, String localKeyName) throws CipherException {
        // 参数检查
        CipherUtil.checkParam(hmacByte, plaintext, localKeyName);
        // 并发调用
        Lock lock = CipherManager1.LOCK.readLock();
        try {
            // 前四个字节为哈希版本号，1或2表示本地口令哈希
            int keyVersion = CipherUtil.getKeyId(hmacByte, 0, 4);
            // A leading version of 1 or 2 marks a local password hash and takes the local path.
            // Any other value is verified by KMC under the domain mapped from the key name.
            if (keyVersion == 1 || keyVersion == 2) {
                return matchPasswordByte(hmacByte, plaintext);
            } else {
                // 本地映射
                int domainId = getDomainId(localKeyName);
                // 调用KMC HMAC校验接口
                try {
                    lock.lock();
                    // KMC recomputes the HMAC over the UTF-8 plaintext and compares it with the
                    // supplied value.
                    return kmcApi.hmacVerify(domainId, CipherUtil.encodeNoPadding(plaintext), hmacByte);
                } finally {
                    lock.unlock();
                }
            }
        } catch (AppException e) {
            LOGGER.error("CipherManager.hmacVerifyV2 hmacData={} len={}, keyName={}, AppException={}", hmacByte.length,
                    plaintext.length, localKeyName, e.getMessage());
            throw new CipherException(e.getMessage());
        }
    }

    @Override
    public boolean hmacVerifyV2(char[] hmacChar, char[] plaintext, String localKeyName) throws CipherException {
        // 参数检查
        CipherUtil.checkParam(hmacChar, plaintext, localKeyName);
        // 并发调用
        Lock lock = CipherManager1.LOCK.readLock();
        try {
            // The HMAC text is converted to UTF-8 bytes up front. Those bytes are used only by the
            // KMC branch.
            String encryptedText = String.valueOf(hmacChar);
            // 以版本号前缀区分本地口令哈希与KMC HMAC
            byte[] byteEncrypted = encryptedText.getBytes(StandardCharsets.UTF_8);
            // Text starting with either local version string is checked as a password hash. All
            // other text is passed to KMC as an HMAC.
            if (encryptedText.startsWith(CLOUDSOP_VERSION1) || encryptedText.startsWith(CLOUDSOP_VERSION2)) {
                return matchPasswordChar(hmacChar, plaintext);
            } else {
                // 本地映射
                int domainId = getDomainId(localKeyName);
                // 调用KMC HMAC校验接口
                try {
                    lock.lock();
                    return kmcApi.hmacVerify(domainId, CipherUtil.encodeNoPadding(plaintext), byteEncrypted);
                } finally {
                    lock.unlock();
                }
            }
        } catch (AppException e) {
            LOGGER.error("CipherManager.hmacVerifyV2 hmacData={} len={}, keyName={}, AppException={}", hmacChar.length,
                    plaintext.length, localKeyName, e.getMessage());
            throw new CipherException(e.getMessage());
        }
    }

    /**
     * Assumes the local 8-byte header without checking it and decrypts the rest with raw AES key
     * bytes. The caller's key array is wiped in finally, so it cannot be reused afterwards.
     */
    private byte[] decrypt(byte[] encrypted, byte[] key) throws CipherException {
        byte[] encryptedtext = new byte[encrypted.length - 4 - 4];

        // 分离密文
        System.arraycopy(encrypted, 4 + 4, encryptedtext, 0,
                encryptedtext.length);

        // The raw bytes become an AES key object. Both that object and the source array are
        // cleared whether or not decryption succeeds.
        Key aeskey = new SecretKeySpec(key, "AES");
        try {
            // 解密
            return AESCipherCBC.decrypt(encryptedtext, aeskey);
        } finally {
            CommonUtil.clearSecret(aeskey);
            CipherUtil.clearArray(key);
            CipherUtil.clearArray(encryptedtext);
        }
    }

    /**
     * Runs before each KMC use. It fetches the singleton into kmcApi, then passes it to
     * CipherUtil.initKmc and resetKmc in that order. AppException from either step becomes
     * CipherException.
     */
    private void initKmc() throws CipherException {
        try {
            kmcApi = getCryptoAPIExInstance();
            CipherUtil.initKmc(kmcApi);
            CipherUtil.resetKmc(kmcApi);
        } catch (AppException e) {
            LOGGER.warn("initkmc AppException : {}", e.getMessage());
            throw new CipherException(e.getMessage());
        }
    }

    /**
     * 单例调KMC加解密接口
     *
     * @return kmcApi实例
     */
    public static CryptoAPIEx getCryptoAPIExInstance() {
        // Double-checked locking. The volatile field ensures a thread that skips the synchronized
        // block still sees a fully built instance.
        if (instance == null) {
            // 保证线程安全
            synchronized (CryptoAPIEx.class) {
                if (instance == null) {
                    instance = new CryptoAPIEx();
                }
            }
        }
        return instance;
    }

    /**
     * 重置kmc调用实例
     */
    public static void setCryptoAPIExInstance() {
        // Only clears the singleton. The next getCryptoAPIExInstance call builds a new one, and
        // kmcApi keeps the old handle until initKmc runs again.
        instance = null;
    }

    /**
     * 设置kmcApi实例
     *
     * @param cryptoApi kmcApi实例对象
     */
    public static void setKmcApiInstance(CryptoAPIEx cryptoApi) {
        // Replaces the handle directly. Any path that calls initKmc afterwards swaps it back to
        // the singleton.
        kmcApi = cryptoApi;
    }

    
    // KMC API 本地密钥映射 远程映射
    private int getDomainId(String localKeyName) throws CipherException {
        // initKmc runs first so the mapping and any later kmcApi call see an initialised handle.
        initKmc();
        return CipherUtil.getLocalDomainId(localKeyName);
    }

    private int getRemoteDomainId(String remoteKeyName, String tenantName) throws CipherException {
        initKmc();
        // Callers pass a tenant already defaulted by getEncryptRemoteDomainId. The joined
        // "tenant&key" string is the lookup key for the remote domain.
        return CipherUtil.getRomoteDomainId(tenantName + "&" + remoteKeyName);
    }

    private char[] getChars(byte[] bytes) {
        // Decodes the bytes as UTF-8. Input that is not valid UTF-8 is replaced character by
        // character, following String's decoding rules.
        return new String(bytes, StandardCharsets.UTF_8).toCharArray();
    }

}
