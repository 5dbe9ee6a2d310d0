package com.huawei.talc.save.utils;

import com.huawei.bsp.deploy.util.StringUtil;
import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.talc.save.FileSave;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.Set;

public class FileCheckUtils {

    /**
     * check whether the file is secure
     *
     * @param fileName: file
     * @return: whether the file is secure
     * <p>
     * <p>1> check if path is an absolute path. If not then convert to absolute path</p>
     * <p>
     * 2> check whether path is symbol link.<br />
     * a> if it is, the link target is checked recursively (at most 5 levels of links).<br />
     * b> otherwise the file should belong to user or root and not be writable by group or other users <br />
     * <p/>
     * 3> it is secure If all the condition are ok
     */
    public static boolean isInSecureDir(Path fileName) {
        return isInSecureDir(fileName, null);
    }

    public static boolean isInSecureDir(Path fileName, UserPrincipal userPrincipal) {
        return isInSecureDir(fileName, userPrincipal, 5);
    }

    /**
     * symlinkDepth counts the hops left; each followed link lowers it by one, and 0 rejects. With
     * the default 5, a chain of four links ending at a non-link passes, but a fifth link returns
     * false.
     */
    public static boolean isInSecureDir(Path fileParam, UserPrincipal paramUser, int symlinkDepth) {
        Path file = fileParam;
        if (!file.isAbsolute()) {
            // A relative path is resolved against the process working directory.
            file = file.toAbsolutePath();
        }
        if (symlinkDepth <= 0) {
            //  Too many levels of symbolic links or Linking Loop
            return false;
        }

        /*
         * 比如file最后是： /opt/app/etc/spring-conf则root=/
         */
        Path fileRoot = file.getRoot();
        if (fileRoot == null) {
            FileSave.CbbSaveLogger.logger().error("file has no root");
            return false;
        }
        Path filePath = Paths.get(fileRoot.toString());
        if (filePath == null) {
            FileSave.CbbSaveLogger.logger().error("file path is null");
            return false;
        }

        FileSystem fileSys = filePath.getFileSystem();
        UserPrincipalLookupService upls = fileSys.getUserPrincipalLookupService();

        UserPrincipal rootUserPrincipal = null;
        UserPrincipal user = paramUser;
        try {
            // get the root user principal.  always superuser
            rootUserPrincipal = upls.lookupPrincipalByName("root");
            //If paramUser is null...then use the current user
            if (user == null) {
                user = upls.lookupPrincipalByName(System.getProperty("user.name"));
            }
            if (rootUserPrincipal == null || user == null) {
                return false;
            }
        } catch (IOException x) {
            return false;
        }

        // Only the final path is checked; its parent directories are not.
        return isFileSecure(file, user, symlinkDepth, rootUserPrincipal);
    }

    /**
     * 检查用户传入的文件路径是否合法，需要保证不能对路径进行篡改。
     *
     * @return 文件的规范路径，不合法时返回空字符串
     */
    public static String checkFilePath(String file) {
        // Callers must treat "" as a rejection. A non-empty result is always the canonical path.
        File doc = new File(file);
        String os = SystemUtil.getProperty("os.name");
        // On Windows a missing file is rejected before any I/O. Elsewhere it is rejected later,
        // because reading its owner fails.
        if (!doc.exists() && os != null && StringUtil.startWith(os, "Windows")) {
            return "";
        }
        Path path = null;
        BasicFileAttributes attr = null;
        try {
            // Removes "." and ".." and resolves links, so the checks below see the real target.
            String canonicalPath = doc.getCanonicalPath();
            path = Paths.get(canonicalPath);
            if (!isInSecureDir(path)) {
                return "";
            }
            // NOFOLLOW_LINKS requires the canonical path itself to be a regular file, so
            // directories and devices return "".
            attr = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!attr.isRegularFile()) {
                return "";
            } else {
                return path.toString();
            }
        } catch (IOException e) {
            return "";
        }
    }

    /*
     * Check whether the file itself is secure (its parent directories are not checked)
     * it should satisfy that
     * the file belong to user or root and not be writable by other user
     */
    private static boolean isFileSecure(Path file, UserPrincipal user, int symlinkDepth,
        UserPrincipal root) {
        Path rootPath = file.getRoot();
        if (rootPath == null) {
            FileSave.CbbSaveLogger.logger().error("file has no root");
            return false;
        }

        Path subPath = file.subpath(0, file.getNameCount());
        if (subPath == null) {
            FileSave.CbbSaveLogger.logger().error("file has no sub");
            return false;
        }

        // Root plus every name element rebuilds the same absolute path.
        Path partialPath = Paths.get(rootPath.toString(), subPath.toString());
        if (!checkSecure(partialPath, user, symlinkDepth, root)) {
            return false;
        }

        return true;
    }

    /*
     * Helper method to check whether the partial path is secure.
     * If the partial path is a symbolic link then recursively check that the linked item is secure.
     * Otherwise check if
     * the file belong to user or root and not be writable by other user
     * else the partial path is insecure
     */
    private static boolean checkSecure(Path partialPath, UserPrincipal user, int symlinkDepth,
        UserPrincipal root) {
        try {
            if (Files.isSymbolicLink(partialPath)) {
                Path p = Files.readSymbolicLink(partialPath);
                // a relative link target is relative to the directory holding the link
                Path linkDir = partialPath.getParent();
                if (linkDir != null) {
                    p = linkDir.resolve(p);
                }
                // The target may itself be a link or relative. isInSecureDir makes it absolute and
                // repeats the whole check with one hop fewer.
                return isInSecureDir(p, user, symlinkDepth - 1);
            } else {
                //check if owner is user or root

                UserPrincipal userPrincipalOwner =
                    Files.getOwner(partialPath);
                // Only the given user (or the current user) or root may own it. Any other owner
                // fails even when permissions are tight.
                if (!user.equals(userPrincipalOwner) &&
                    !root.equals(userPrincipalOwner)) {
                    return false;
                }

                //check not writeable by group and other
                PosixFileAttributes attributes =
                    Files.readAttributes(partialPath, PosixFileAttributes.class);
                Set<PosixFilePermission> filePerms = attributes.permissions();
                // Group and others may still read; only their write bits cause a rejection.
                if (filePerms.contains(PosixFilePermission.GROUP_WRITE) ||
                    filePerms.contains(PosixFilePermission.OTHERS_WRITE)) {
                    return false;
                }
            }
            return true;
        } catch (IOException x) {
            return false;
        }
    }
}
