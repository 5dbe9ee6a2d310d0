package com.huawei.baize.security.misc.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

/**
 * Permission type
 *
 */
public enum PermissionType {
    /**
     * User home dir
     */
    USER_HOME_DIR(""),

    /**
     * Program file
     */
    PROGRAM_FILE(""),

    /**
     * Program directory
     */
    PROGRAM_DIR(""),

    /**
     * Config file
     */
    PROFILE_WITHOUT_SENSITIVE(""),

    /**
     * Config file in Config File Directory
     */
    PROFILE_DIR_WITHOUT_SENSITIVE(""),

    /**
     * Log archived file
     */
    LOG_ARCHIVED_FILE(""),

    /**
     * Log file
     */
    LOG_FILE(""),

    /**
     * Log file directory
     */
    LOG_DIR(""),

    /**
     * Debug files
     */
    DEBUG_FILE(""),

    /**
     * Debug file directories
     */
    DEBUG_DIR(""),

    /**
     * Temporary working directory
     */
    TEMP_DIR(""),

    /**
     * Upgrade directory
     */
    UPGRADE_DIR(""),

    /**
     * Data Files
     */
    DATA_FILE(""),

    /**
     * Data File Directory
     */
    DATA_DIR(""),

    /**
     * Sensitive file
     */
    SENSITIVE_FILE(""),

    /**
     * Sensitive directory
     */
    SENSITIVE_DIR(""),

    /**
     * Encryption interface files
     */
    ENCRYPTION_API_FILE("");

    private final String permission;

    PermissionType(String permission) {
        this.permission = permission;
    }

    /**
     * Get permissions
     *
     * @return Set<PosixFilePermission>
     */
    public Set<PosixFilePermission> getPermissions() {
        return PosixFilePermissions.fromString(permission);
    }

    /**
     * Set file permission
     *
     * @param path file Path
     * @throws IOException io exception
     */
    public void setFilePermissions(Path path) throws IOException {
        Files.setPosixFilePermissions(path, getPermissions());
    }
}
