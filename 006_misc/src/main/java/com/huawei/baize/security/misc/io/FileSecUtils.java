package com.huawei.baize.security.misc.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File path security utilities
 *
 */
public final class FileSecUtils {
    public static final String PERM_750 = "rwxr-x---";

    public static final String PERM_640 = "rw-r-----";

    private static final Logger LOGGER = LoggerFactory.getLogger(FileSecUtils.class);

    private static final String UNSAFE_PATH_REGEX = "(\\.\\.[/\\\\])|([/\\\\]\\.\\.$)|(^\\.\\.$)|(%00)|(\\u0000)";

    private static final Pattern UNSAFE_SAFE_PATH_PATTERN = Pattern.compile(UNSAFE_PATH_REGEX);

    private FileSecUtils() {
    }

    private static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("windows");
    }

    /**
     * Path check
     *
     * @param path file Path
     * @return boolean
     */
    public static boolean checkPath(String path) {
        Objects.requireNonNull(path);
        String normalizePath = Normalizer.normalize(path, Normalizer.Form.NFKC);
        String tmpPath = normalizePath.toLowerCase(Locale.ENGLISH).replace("。", ".");
        Matcher matcher = UNSAFE_SAFE_PATH_PATTERN.matcher(tmpPath);
        if (matcher.find()) {
            LOGGER.info("Invalid path : {}", path);
            return false;
        }
        return true;
    }

    /**
     * Path check
     *
     * @param path    file Path
     * @param secPath Security Path
     * @return boolean
     */
    public static boolean checkPath(String path, String secPath) {
        Objects.requireNonNull(path);
        Objects.requireNonNull(secPath);
        try {
            String standardSecPath = new File(secPath).getCanonicalPath() + File.separator;
            String standardFilePath = new File(path).getCanonicalPath();
            if (isWindows()) {
                standardSecPath = standardSecPath.toLowerCase(Locale.ROOT);
                standardFilePath = standardFilePath.toLowerCase(Locale.ROOT);
            }
            return standardFilePath.startsWith(standardSecPath);
        } catch (IOException ex) {
            LOGGER.error("Invalid path", ex);
            return false;
        }
    }

    /**
     * Obtains a file instance based on the path.
     *
     * @param path file Path
     * @return file
     */
    public static File getFile(String path) {
        Objects.requireNonNull(path);
        if (!checkPath(path)) {
            LOGGER.error("Invalid path : {}", path);
            throw new InValidPathException("Invalid file path:" + path);
        }
        return new File(path);
    }

    /**
     * Obtains a file instance based on the path.
     *
     * @param parent file Path
     * @param child  file Path
     * @return file
     */
    public static File getFile(String parent, String child) {
        Objects.requireNonNull(parent);
        Objects.requireNonNull(child);
        if (!checkPath(parent) || !checkPath(child)) {
            throw new InValidPathException("Invalid file path");
        }
        return new File(parent, child);
    }

    /**
     * Obtains a file instance based on the path.
     *
     * @param parent parent file
     * @param path   file Path
     * @return file
     */
    public static File getFile(File parent, String path) {
        Objects.requireNonNull(path);
        if (checkPath(path)) {
            return new File(parent, path);
        }
        throw new InValidPathException("Invalid file path:" + path);
    }

    /**
     * Obtains a file instance based on the path.without validator
     *
     * @param path file Path
     * @return file
     */
    public static File getFileNoCheck(String path) {
        Objects.requireNonNull(path);
        return new File(path);
    }

    /**
     * Obtains a path instance based on the path.
     *
     * @param first file Path
     * @return Path
     */
    public static Path getPath(String first) {
        Objects.requireNonNull(first);
        if (checkPath(first)) {
            return Paths.get(first);
        }
        throw new InValidPathException("Invalid file path:" + first);
    }

    /**
     * Update permission
     *
     * @param path  file Path
     * @param perms permissions to set
     * @throws IOException io exception
     */
    public static void setPosixFilePermissions(Path path, Set<PosixFilePermission> perms) throws IOException {
        Files.setPosixFilePermissions(path, perms);
    }
}
