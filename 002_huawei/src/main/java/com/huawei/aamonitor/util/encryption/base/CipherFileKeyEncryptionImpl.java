/*
 * Encrypts passwords under a work key read from a CipherFileKey, using CryptUtil's aes256gcm
 * calls, and manages that key's files. Each instance is tied to one file layout through
 * getFileSpecInstance. A second instance over a backup layout lets updateCipherByEncryption
 * decrypt with old keys and encrypt with current ones. backupCipherKeys and revertCipherKeys copy
 * four key files (material component, root salt, master key cipher, work key cipher) between the
 * current and backup layouts. Key and plaintext bytes are zeroed in finally blocks after each use.
 */
package com.huawei.aamonitor.util.encryption.base;

import com.huawei.aamonitor.util.encryption.key.CipherFileKey;
import com.huawei.aamonitor.util.encryption.key.CipherKeyFileSpecConfig;
import com.huawei.baize.security.misc.io.PermissionType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * password encryption and decryption implementation.
 *
 */
public final class CipherFileKeyEncryptionImpl implements CipherEncryption {
    private static final Logger LOGGER = LogManager.getLogger(CipherFileKeyEncryptionImpl.class);

    /**
     * Set only by getFileSpecInstance, since the constructor is private.
     */
    private CipherFileKey key;

    private CipherFileKeyEncryptionImpl() {
    }

    /**
     * Only way to get an instance; a failure to load the layout surfaces as CryptException and no
     * instance is returned.
     */
    public static CipherFileKeyEncryptionImpl getFileSpecInstance(CipherKeyFileSpecConfig fileSpecConfig)
            throws CryptException {
        CipherFileKeyEncryptionImpl cipherFileKeyEncryptionImpl = new CipherFileKeyEncryptionImpl();
        cipherFileKeyEncryptionImpl.key = CipherFileKey.getFileSpecInstance(fileSpecConfig);
        return cipherFileKeyEncryptionImpl;
    }

    /**
     * Generate new root key, master key cipher and work key cipher.
     *
     * @throws CryptException if generate failed.
     */
    public void generateCipherKeys() throws CryptException {
        // Runs root, then master, then work key; a throw partway leaves the later keys not
        // regenerated.
        key.generateRootKey();
        key.generateMasterKeyCipher();
        key.generateWorkKeyCipher();
    }

    @Override
    public String encrypt(char[] passwd) throws CryptException {
        // workKey is declared outside try so finally can clear it. pwBytes is a byte form of the
        // password that is zeroed here, while the caller keeps and clears its own char array.
        byte[] workKey = null;
        byte[] pwBytes = CryptUtil.toByteArray(passwd);
        try {
            workKey = key.getWorkKey();
            CipherResult cipherResult = CryptUtil.aes256gcmEncrypt(workKey, pwBytes);
            // The text is the iv and the cipher, each Base64-encoded and joined by '$', as
            // CipherResult.getText builds it.
            return cipherResult.getText();
        } finally {
            CryptUtil.fillZero(pwBytes);
            CryptUtil.fillZero(workKey);
        }
    }

    @Override
    public char[] decrypt(char[] cipher) throws CryptException {
        byte[] resultBytes = null;
        // Unlike encrypt, the work key is read before the try, so a failure while reading it skips
        // the finally block.
        byte[] workKey = key.getWorkKey();
        try {
            // parseOf throws CryptException for empty input and for text that does not split on
            // '$' into exactly two parts.
            CipherResult result = CipherResult.parseOf(new String(cipher));
            resultBytes = CryptUtil.aes256gcmDecrypt(workKey, result.getCipher(), result.getIv());
            // The decrypted bytes are zeroed in finally once they have been turned into chars.
            return CryptUtil.toCharArray(resultBytes);
        } finally {
            CryptUtil.fillZero(workKey);
            CryptUtil.fillZero(resultBytes);
        }
    }

    /**
     * Update cipher map by encryption.
     *
     * @param encryption encryption used to decrypt
     * @param ciphers cipher map to be updated
     * @return cipher map after update
     * @throws CryptException if decrypt or encrypt failed
     */
    public Map<String, String> updateCipherByEncryption(CipherFileKeyEncryptionImpl encryption,
                                                        Map<String, String> ciphers)
            throws CryptException {
        // Builds a new map and leaves ciphers unchanged; the caller writes the results back.
        // Example: {A: oldText} becomes {A: newText}, where A's plaintext is decrypted by the
        // given engine (old keys) and encrypted by this one (current keys). The first failing
        // entry stops the loop with a new CryptException without its cause, and no partial map is
        // returned.
        Map<String, String> updateResult = new HashMap<>();
        for (Map.Entry<String, String> cipherEntry : ciphers.entrySet()) {
            // The cipher chars and the plaintext are zeroed after each entry, whether or not it
            // succeeded.
            char[] cipher = cipherEntry.getValue().toCharArray();
            char[] passwd = null;
            try {
                passwd = encryption.decrypt(cipher);
                updateResult.put(cipherEntry.getKey(), this.encrypt(passwd));
            } catch (CryptException e) {
                LOGGER.error("Update cipher error. {}", e.getMessage());
                throw new CryptException("Update cipher error.");
            } finally {
                CryptUtil.fillZero(cipher);
                CryptUtil.fillZero(passwd);
            }
        }
        return updateResult;
    }

    /**
     * Backup cipher keys before updating.
     *
     * @param backupConfig backup config
     * @throws CryptException if creating the backup directory or copying cipherKeyFiles failed
     */
    public void backupCipherKeys(CipherKeyFileSpecConfig backupConfig) throws CryptException {
        // An existing work key backup counts as a complete backup, so nothing is copied and the
        // earlier backup is kept.
        if (Files.exists(backupConfig.getWorkKeyCipherPath())) {
            LOGGER.info("cipher work key backup is exist.");
            return;
        }
        // create backup cipherKeyFiles directory
        try {
            Path basePath = backupConfig.getWorkKeyCipherPath().getParent();
            if (!Files.exists(basePath)) {
                Files.createDirectories(basePath);
                // Only a newly created directory gets the sensitive-directory permission; an
                // existing one keeps its permissions.
                PermissionType.SENSITIVE_DIR.setFilePermissions(basePath);
            }
        } catch (IOException e) {
            LOGGER.error("create backup directory error.");
            throw new CryptException("create backup directory error.", e);
        }

        // copy cipherKeyFiles to backup directory
        CipherKeyFileSpecConfig curConfig = key.getFileSpecConfig();
        try {
            // The work key file is copied last, so the check above finds it only after all four
            // copies succeeded. A failure partway throws, and the next run redoes every copy, with
            // REPLACE_EXISTING overwriting leftovers.
            Files.copy(curConfig.getMaterialComponentPath(), backupConfig.getMaterialComponentPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            Files.copy(curConfig.getRootSaltPath(), backupConfig.getRootSaltPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.copy(curConfig.getMasterKeyCipherPath(), backupConfig.getMasterKeyCipherPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            Files.copy(curConfig.getWorkKeyCipherPath(), backupConfig.getWorkKeyCipherPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.error("copy cipher keys error.");
            throw new CryptException("copy cipher keys error.", e);
        }
    }

    /**
     * Revert from backup.
     *
     * @param backupConfig backup config
     * @throws CryptException if revert failed
     */
    public void revertCipherKeys(CipherKeyFileSpecConfig backupConfig) throws CryptException {
        CipherKeyFileSpecConfig srcConfig = key.getFileSpecConfig();
        // Restores in the same order as the backup; the first missing or failed file throws, and
        // the later files are not restored.
        revertCipherKey(backupConfig.getMaterialComponentPath(), srcConfig.getMaterialComponentPath());
        revertCipherKey(backupConfig.getRootSaltPath(), srcConfig.getRootSaltPath());
        revertCipherKey(backupConfig.getMasterKeyCipherPath(), srcConfig.getMasterKeyCipherPath());
        revertCipherKey(backupConfig.getWorkKeyCipherPath(), srcConfig.getWorkKeyCipherPath());
    }

    private void revertCipherKey(Path backupPath, Path srcPath) throws CryptException {
        // A missing backup file throws instead of being skipped, so the caller learns the key set
        // could not be fully restored.
        if (!Files.exists(backupPath)) {
            throw new CryptException("backup file not exits.");
        }
        try {
            Files.copy(backupPath, srcPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CryptException("revert file failed.", e);
        }
    }
}
