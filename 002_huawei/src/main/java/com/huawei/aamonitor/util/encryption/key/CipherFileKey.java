/*
 * Manages a three-level key chain stored as Base64 files. A random component and a salt feed
 * PBKDF2 to derive the root key; a random master key is AES-GCM encrypted under the root key, and
 * a random work key is encrypted under the master key. Keys must be generated in that order, since
 * each step decrypts its parent from disk, and regenerating a parent makes the child files
 * unreadable. No key is cached: every call re-derives the chain from the files and zeroes the
 * intermediate keys.
 */
package com.huawei.aamonitor.util.encryption.key;

import com.huawei.aamonitor.util.encryption.base.CipherResult;
import com.huawei.aamonitor.util.encryption.base.CryptException;
import com.huawei.aamonitor.util.encryption.base.CryptUtil;
import com.huawei.baize.security.misc.io.PermissionType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * 文件密钥链：根密钥由材料与盐经PBKDF2派生，主密钥由根密钥加密保存，工作密钥由主密钥加密保存。
 * 实例只记录文件路径，文件在生成时写入，使用时读取。
 *
 */
public final class CipherFileKey {
    /**
     * 32 bytes gives AES-256 keys, and getRootKey asks PBKDF2 for 32 * 8 = 256 bits to match.
     */
    private static final int KEY_LENGTH = 32;

    private static final int SALT_LENGTH = 16;

    private static final int PBKDF2_ITERATIONS = 10000;

    private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final CipherKeyFileSpecConfig fileSpecConfig;

    private CipherFileKey(CipherKeyFileSpecConfig fileSpecConfig) {
        this.fileSpecConfig = fileSpecConfig;
    }

    /**
     * 按密钥文件配置创建实例，密钥文件可以尚未生成
     *
     * @param fileSpecConfig 密钥文件路径配置
     * @return 文件密钥
     * @throws CryptException 配置不完整
     */
    public static CipherFileKey getFileSpecInstance(CipherKeyFileSpecConfig fileSpecConfig) throws CryptException {
        // All four paths must be set, even for callers that only read the work key.
        if (fileSpecConfig == null || fileSpecConfig.getMaterialComponentPath() == null
                || fileSpecConfig.getRootSaltPath() == null || fileSpecConfig.getMasterKeyCipherPath() == null
                || fileSpecConfig.getWorkKeyCipherPath() == null) {
            throw new CryptException("cipher key file spec config is incomplete.");
        }
        return new CipherFileKey(fileSpecConfig);
    }

    public CipherKeyFileSpecConfig getFileSpecConfig() {
        return fileSpecConfig;
    }

    /**
     * 生成新的根密钥材料与盐
     *
     * @throws CryptException 写文件失败
     */
    public void generateRootKey() throws CryptException {
        byte[] component = randomBytes(KEY_LENGTH);
        byte[] salt = randomBytes(SALT_LENGTH);
        try {
            writeKeyFile(fileSpecConfig.getMaterialComponentPath(), component);
            writeKeyFile(fileSpecConfig.getRootSaltPath(), salt);
        } finally {
            CryptUtil.fillZero(component);
        }
    }

    /**
     * 生成新的主密钥，以根密钥加密保存
     *
     * @throws CryptException 根密钥读取或写文件失败
     */
    public void generateMasterKeyCipher() throws CryptException {
        // The derived root key is handed over, and generateKeyCipher zeroes it.
        generateKeyCipher(getRootKey(), fileSpecConfig.getMasterKeyCipherPath());
    }

    /**
     * 生成新的工作密钥，以主密钥加密保存
     *
     * @throws CryptException 主密钥读取或写文件失败
     */
    public void generateWorkKeyCipher() throws CryptException {
        generateKeyCipher(getMasterKey(), fileSpecConfig.getWorkKeyCipherPath());
    }

    /**
     * 解出工作密钥，调用者使用后清零
     *
     * @return 工作密钥
     * @throws CryptException 密钥文件缺失或损坏
     */
    public byte[] getWorkKey() throws CryptException {
        // Every key file in the chain must be readable; a wrong parent key or an altered file
        // fails GCM authentication and raises CryptException.
        return decryptKeyCipher(getMasterKey(), fileSpecConfig.getWorkKeyCipherPath());
    }

    private byte[] getMasterKey() throws CryptException {
        return decryptKeyCipher(getRootKey(), fileSpecConfig.getMasterKeyCipherPath());
    }

    private byte[] getRootKey() throws CryptException {
        byte[] component = readKeyFile(fileSpecConfig.getMaterialComponentPath());
        byte[] salt = readKeyFile(fileSpecConfig.getRootSaltPath());
        // PBEKeySpec needs chars, so the component's Base64 text serves as the password; 32 bytes
        // become 44 characters.
        char[] material = Base64.getEncoder().encodeToString(component).toCharArray();
        PBEKeySpec spec = new PBEKeySpec(material, salt, PBKDF2_ITERATIONS, KEY_LENGTH * Byte.SIZE);
        try {
            return SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new CryptException("derive root key failed.", e);
        } finally {
            // The spec's copy of the password, the char array and the component bytes are all
            // wiped whether or not derivation succeeds.
            spec.clearPassword();
            CryptUtil.fillZero(material);
            CryptUtil.fillZero(component);
        }
    }

    private void generateKeyCipher(byte[] parentKey, Path keyCipherPath) throws CryptException {
        byte[] newKey = randomBytes(KEY_LENGTH);
        try {
            CipherResult result = CryptUtil.aes256gcmEncrypt(parentKey, newKey);
            // The encrypted result is stored in its text form, and writeKeyFile Base64-encodes
            // those bytes again.
            writeKeyFile(keyCipherPath, result.getText().getBytes(StandardCharsets.UTF_8));
        } finally {
            CryptUtil.fillZero(newKey);
            // The parent key is wiped here, so callers must pass a key they no longer need.
            CryptUtil.fillZero(parentKey);
        }
    }

    private byte[] decryptKeyCipher(byte[] parentKey, Path keyCipherPath) throws CryptException {
        try {
            byte[] text = readKeyFile(keyCipherPath);
            // readKeyFile has already removed the outer Base64 layer; the remaining text is parsed
            // back into cipher bytes and an IV.
            CipherResult result = CipherResult.parseOf(new String(text, StandardCharsets.UTF_8));
            return CryptUtil.aes256gcmDecrypt(parentKey, result.getCipher(), result.getIv());
        } finally {
            CryptUtil.fillZero(parentKey);
        }
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] readKeyFile(Path path) throws CryptException {
        // A missing file is reported by its file name only, not the full path.
        if (!Files.isRegularFile(path)) {
            throw new CryptException("cipher key file not exist: " + path.getFileName());
        }
        try {
            // Malformed Base64 throws IllegalArgumentException, which is reported like an I/O
            // failure.
            return Base64.getDecoder().decode(Files.readAllBytes(path));
        } catch (IOException | IllegalArgumentException e) {
            throw new CryptException("read cipher key file failed: " + path.getFileName(), e);
        }
    }

    private static void writeKeyFile(Path path, byte[] content) throws CryptException {
        try {
            Path dir = path.toAbsolutePath().getParent();
            // Permissions are set only on a directory that this call creates; an existing
            // directory keeps its own, and any intermediate parents created along with it keep the
            // defaults.
            if (!Files.exists(dir)) {
                Files.createDirectories(dir);
                PermissionType.SENSITIVE_DIR.setFilePermissions(dir);
            }
            // Existing files are overwritten, and the permission change follows the write.
            Files.write(path, Base64.getEncoder().encode(content));
            PermissionType.SENSITIVE_FILE.setFilePermissions(path);
        } catch (IOException e) {
            throw new CryptException("write cipher key file failed: " + path.getFileName(), e);
        }
    }
}
