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
    USER_HOME_DIR("rwxr-x---"),

    /**
     * Program file
     */
    PROGRAM_FILE("r-xr-x---"),

    /**
     * Program directory
     */
    PROGRAM_DIR("r-xr-x---"),

    /**
     * Config file
     */
    PROFILE_WITHOUT_SENSITIVE("rw-r-----"),

    /**
     * Config file in Config File Directory
     */
    PROFILE_DIR_WITHOUT_SENSITIVE("rwxr-x---"),

    /**
     * Log archived file
     */
    LOG_ARCHIVED_FILE("r--r-----"),

    /**
     * Log file
     */
    LOG_FILE("rw-r-----"),

    /**
     * Log file directory
     */
    LOG_DIR("rwxr-x---"),

    /**
     * Debug files
     */
    DEBUG_FILE("rw-r-----"),

    /**
     * Debug file directories
     */
    DEBUG_DIR("rwxr-x---"),

    /**
     * Temporary working directory
     */
    TEMP_DIR("rwxr-x---"),

    /**
     * Upgrade directory
     */
    UPGRADE_DIR("rwxrwx---"),

    /**
     * Data Files
     */
    DATA_FILE("rw-r-----"),

    /**
     * Data File Directory
     */
    DATA_DIR("rwxr-x---"),

    /**
     * Sensitive file
     */
    SENSITIVE_FILE("rw-------"),

    /**
     * Sensitive directory
     */
    SENSITIVE_DIR("rwx------"),

    /**
     * Encryption interface files
     */
    ENCRYPTION_API_FILE("r-x------");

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
