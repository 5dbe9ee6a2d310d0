/*
 * Wraps one file-key cipher engine in a lazily built singleton and offers password operations to
 * the command tasks: encrypt, decrypt, key generation, key rotation and updates of one stored
 * cipher. Failures become log lines, console messages, return codes (0 success, 1 failure) or
 * null, instead of being thrown. Key rotation runs in a fixed order: back up all stored ciphers
 * and the key files, generate new keys, re-encrypt each stored cipher from its plaintext under the
 * old keys, then clear the backup or restore from it. Stored ciphers live in the ArbCipher enum
 * and are addressed by constant name.
 */
package com.huawei.aamonitor.util.encryption;

import com.huawei.aamonitor.util.StringUtils;
import com.huawei.aamonitor.util.SystemToolUtil;
import com.huawei.aamonitor.util.encryption.base.CipherBase;
import com.huawei.aamonitor.util.encryption.base.CipherException;
import com.huawei.aamonitor.util.encryption.base.CipherFileKeyEncryptionImpl;
import com.huawei.aamonitor.util.encryption.base.CryptException;
import com.huawei.aamonitor.util.encryption.base.CryptUtil;
import com.huawei.aamonitor.util.encryption.key.CipherKeyFileSpecConfig;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * APP本地密码加密解密工具类
 *
 */
public final class ArbEncryption {
    private static final Logger LOGGER = LogManager.getLogger(ArbEncryption.class);

    /**
     * A stored cipher that starts with this prefix is the only kind updateCipherFromKMC1
     * re-encrypts; any other cipher is left as it is.
     */
    private static final String CLOUD_SOP_KMC1_ENCRYPT_PREFIX = "0000";

    /**
     * Engine bound to the main key file layout from ArbCipherKeyFileSpecConfig; every public
     * operation here goes through it.
     */
    private CipherFileKeyEncryptionImpl encryption;

    /**
     * Runs once, from the holder class; a CryptException is logged and printed but not rethrown,
     * so getInstance still returns an instance.
     */
    private ArbEncryption() {
        CipherKeyFileSpecConfig config = ArbCipherKeyFileSpecConfig.getArbConfig();
        try {
            encryption = CipherFileKeyEncryptionImpl.getFileSpecInstance(config);
        } catch (CryptException e) {
            LOGGER.error("AAMonitor cipher encryption init error. {}", e.getMessage());
            SystemToolUtil.println("AAMonitor cipher encryption init error.");
        }
    }

    public static ArbEncryption getInstance() {
        return ArbEncryptionHolder.INSTANCE;
    }

    /**
     * Initialization-on-demand holder: INSTANCE is built on first access to this nested class, and
     * class initialization runs once even with concurrent callers.
     */
    static class ArbEncryptionHolder {
        static final ArbEncryption INSTANCE = new ArbEncryption();
    }

    /**
     * Encrypt password.
     *
     * @param passwd to-be-encrypted password.
     * @return encrypted password.
     */
    public String encrypt(char[] passwd) {
        // Returns the Base64 iv$cipher text from the engine, or null after logging; the private
        // updateCipher checks for that null.
        try {
            return encryption.encrypt(passwd);
        } catch (CryptException e) {
            LOGGER.error("AAMonitor cipher encrypt error. {}", e.getMessage());
            SystemToolUtil.println("AAMonitor cipher encrypt error.");
            return null;
        }
    }

    /**
     * Decrypt password.
     *
     * @param cipher to-be-decrypted cipher.
     * @return decrypted cipher.
     */
    public char[] decrypt(char[] cipher) {
        // Returns plaintext chars, or null on failure; the array is the caller's to clear, as the
        // other methods here do with CryptUtil.fillZero.
        try {
            return encryption.decrypt(cipher);
        } catch (CryptException e) {
            LOGGER.error("AAMonitor cipher decrypt error. {}", e.getMessage());
            SystemToolUtil.println("AAMonitor cipher decrypt error.");
            return null;
        }
    }

    /**
     * Generate cipher keys used to encrypt.
     *
     * @return result code.
     */
    public int generateCipherKeys() {
        // Writes a new root key, master key cipher and work key cipher; 1 means one of them threw.
        // Unlike updateCipherKeys, stored ciphers are not re-encrypted under the new keys.
        try {
            encryption.generateCipherKeys();
            return 0;
        } catch (CryptException e) {
            LOGGER.error("AAMonitor cipher keys generate error. {}", e.getMessage());
            SystemToolUtil.println("AAMonitor cipher keys generate error.");
            return 1;
        }
    }

    /**
     * Update cipher keys used to encrypt.
     *
     * @return result code.
     */
    public int updateCipherKeys() {
        // init backup config
        CipherKeyFileSpecConfig backupConfig = ArbCipherKeyFileSpecConfig.getBackupCipherKeysConfig();

        // backup cipher file and keys file
        try {
            // The backup must finish before any key changes; if it fails no key or stored cipher
            // has been changed yet, so 1 is returned without a revert.
            backupBeforeUpdateCipherKeys(backupConfig);
        } catch (CipherException | CryptException e) {
            LOGGER.error("backup error. {}", e.getMessage());
            SystemToolUtil.println("backup error.");
            return 1;
        }

        try {
            SystemToolUtil.println("generate new cipher keys.");

            // generate new cipher keys
            encryption.generateCipherKeys();

            // get all cipher
            Map<String, String> allCipher = ArbCipher.getAllCipher();

            // decrypt by backup config
            CipherFileKeyEncryptionImpl backupEncryption = CipherFileKeyEncryptionImpl.getFileSpecInstance(backupConfig);
            // The backup engine reads the old keys from the backup copies, so each cipher is
            // decrypted with the old work key and re-encrypted with the new one. The map is keyed
            // by ArbCipher constant names. Ciphers are written back only after the whole map is
            // built, so a decryption failure leaves every stored cipher unchanged.
            Map<String, String> updateCipherMap = encryption.updateCipherByEncryption(backupEncryption, allCipher);
            for (Map.Entry<String, String> cipherEntry : updateCipherMap.entrySet()) {
                // A CipherException while saving one entry may leave earlier entries rewritten;
                // the catch below then restores all ciphers and keys from the backup.
                ArbCipher.valueOf(cipherEntry.getKey()).setCipher(cipherEntry.getValue());
            }
        } catch (CryptException | CipherException e) {
            LOGGER.error("AAMonitor cipher keys update error. {}", e.getMessage());
            SystemToolUtil.println("AAMonitor cipher keys update error.");
            // revert before update
            revertOnUpdateFailed(backupConfig);
            return 1;
        }
        // The backup is removed only after full success, because on failure it is the source for
        // revertOnUpdateFailed. A kept backup would be reused by the next rotation, since
        // backupCipherKeys copies nothing when the work key backup already exists.
        clearBackup();
        SystemToolUtil.println("update arbitration cipher keys success.");
        return 0;
    }

    /**
     * Errors are printed but do not change the result of updateCipherKeys, which has already
     * succeeded by this point.
     */
    private void clearBackup() {
        try {
            // clear backup cipher file
            ArbCipher.clearCipherBackup();
            // clear backup cipher keys
            ArbCipherKeyFileSpecConfig.clearBackupCipherKeysDirectory();
            SystemToolUtil.println("clear backup success.");
        } catch (CipherException | IOException e) {
            SystemToolUtil.println("clear backup error.");
        }
    }

    /**
     * Cipher files are restored before key files; if the cipher restore throws, the key files are
     * not reverted.
     */
    private void revertOnUpdateFailed(CipherKeyFileSpecConfig backupConfig) {
        try {
            ArbCipher.revertAllCiphers();
            encryption.revertCipherKeys(backupConfig);
            SystemToolUtil.println("revert ciphers and cipher keys success.");
        } catch (CipherException | CryptException cipherException) {
            LOGGER.error("revert ciphers or cipher keys error. {}", cipherException.getMessage());
            SystemToolUtil.println("revert ciphers or cipher keys error.");
        }
    }

    /**
     * Ciphers are backed up before keys; an exception from either goes up to updateCipherKeys,
     * which returns 1.
     */
    private void backupBeforeUpdateCipherKeys(CipherKeyFileSpecConfig backupConfig)
            throws CipherException, CryptException {
        SystemToolUtil.println("start backup ciphers and cipher keys.");
        // backup all cipher file
        ArbCipher.backupAllCiphers();
        SystemToolUtil.println("backup ciphers success.");
        // backup cipher keys file
        encryption.backupCipherKeys(backupConfig);
        SystemToolUtil.println("backup cipher keys success.");
    }

    /**
     * Framework update cipher of target.
     *
     * @param target to-be-updated cipher type.
     * @param pwd    new cipher.
     * @return result code.
     */
    public int updateCipher(String target, String pwd) {
        // Works on a char copy of the string so that copy can be zeroed in finally whatever the
        // outcome; the String itself cannot be cleared.
        char[] pwdChars = pwd.toCharArray();
        try {
            return updateCipher(target, pwdChars);
        } finally {
            // fill 0
            CryptUtil.fillZero(pwdChars);
        }
    }

    /**
     * Encrypts first, then looks up the target; a name that matches no ArbCipher constant makes
     * valueOf throw IllegalArgumentException, and 1 is returned with nothing saved.
     */
    private int updateCipher(String target, char[] pwd) {
        try {
            String cipher = encrypt(pwd);
            if (cipher == null) {
                SystemToolUtil.println("failed encrypt ca password.");
                return 1;
            }
            ArbCipher.valueOf(target).setCipher(cipher);
        } catch (IllegalArgumentException e) {
            SystemToolUtil.println("No match this cipher. please check your target.");
            return 1;
        } catch (CipherException e) {
            SystemToolUtil.println("save cipher error.");
            return 1;
        }
        return 0;
    }

    /**
     * Update cipher of target from KMC1.0 to KMC2.0.
     *
     * @param target target of cipher
     * @return result code
     */
    public int updateCipherFromKMC1(String target) {
        // An unknown target and an empty stored cipher both end with code 1.
        Optional<ArbCipher> targetCipher = Optional.ofNullable(getTargetCipher(target));
        String curCipher = targetCipher.map(CipherBase::getCipher).orElse(null);
        if (StringUtils.isEmpty(curCipher)) {
            SystemToolUtil.println("get cipher error.");
            return 1;
        }

        // 判断是否为kmc1密文
        if (!curCipher.startsWith(CLOUD_SOP_KMC1_ENCRYPT_PREFIX)) {
            // A cipher without the prefix counts as already migrated and yields 0, so the command
            // can be run again on the same target.
            SystemToolUtil.println("not need update.");
            return 0;
        }

        // 密文解密和更新时极小的时间点有明文在内存中，尽快使用后填0
        char[] pwd = CloudSOPEncryptionImpl.decode(curCipher.toCharArray());
        // decode returns null when it fails; an empty result is rejected as well, so no empty
        // password is encrypted and stored.
        if (pwd == null || pwd.length == 0) {
            SystemToolUtil.println("encrypt cipher error. not update.");
            return 1;
        }
        try {
            // update
            return updateCipher(target, pwd);
        } finally {
            // Clears the decrypted plaintext even when updateCipher returns an error code.
            CryptUtil.fillZero(pwd);
        }
    }

    private ArbCipher getTargetCipher(String targetCipherName) {
        try {
            return ArbCipher.valueOf(targetCipherName);
        } catch (IllegalArgumentException e) {
            SystemToolUtil.println("No match this cipher. please check your target.");
            return null;
        }
    }
}
