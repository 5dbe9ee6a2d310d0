/*
 * Decides whether a path lies under directories that pass a per-platform owner and permission
 * check, and can also require that the path is itself a regular file or directory. The public
 * checks canonicalize the path and look up the current user, plus root on POSIX. They then walk
 * every prefix from the filesystem root down to the full path and test each one. A prefix that is
 * a symbolic link also has its target checked by the same routine, with a hop budget that drops by
 * one per link. Lookup and I/O failures give false rather than an exception.
 */
package com.huawei.baize.base.io;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 判断文件是否安全.
 */
public final class SecurePathUtils {
    private static final Logger log = LoggerFactory.getLogger(SecurePathUtils.class);

    /**
     * Budget of nested symbolic-link hops; a chain of links deeper than this is rejected.
     */
    private static final int SYMLINK_DEPTH = 5;
    /**
     * 对应环境是否为POSIX.
     */
    private static final boolean IS_POSIX;

    static {
        final String posix = "posix";
        // Computed once at class load; for every later call it decides between the POSIX
        // owner/permission check and the ACL check.
        IS_POSIX = FileSystems.getDefault().supportedFileAttributeViews().contains(posix);
    }

    private SecurePathUtils() {
    }

    /**
     * 判断是否位于安全目录中的普通文件.
     *
     * @param path 普通文件路径
     * @return 普通文件返回true. 否则返回false
     */
    static boolean isSecureFile(String path) {
        return isSecureFile(Paths.get(path));
    }

    /**
     * 判断是否位于安全目录中的普通文件.
     *
     * @param path 普通文件路径
     * @return 普通文件返回true. 否则返回false
     */
    static boolean isSecureFile(Path path) {
        // The directory walk ends with the full path as its last prefix, so the file's own owner
        // and permissions are checked too, not only its parents.
        if (!isInSecureDir(path)) {
            log.info("File not in secure directory.");
            return false;
        }
        // NOFOLLOW_LINKS makes a symbolic link fail here even when it points to a regular file.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            log.info("Not a regular file.");
            return false;
        }
        return true;
    }

    /**
     * 判断是否位于安全目录中的普通目录.
     *
     * @param path 目录
     * @return 安全的普通目录返回true, 否则返回false
     */
    static boolean isSecureDir(String path) {
        return isSecureDir(Paths.get(path));
    }

    /**
     * 判断是否位于安全目录中的普通目录.
     *
     * @param path 目录
     * @return 安全的普通目录返回true, 否则返回false
     */
    static boolean isSecureDir(Path path) {
        if (!isInSecureDir(path)) {
            log.info("File not in secure directory.");
            return false;
        }
        // As for files, a link to a directory is not accepted because links are not followed.
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            log.info("Not a regular dir.");
            return false;
        }
        return true;
    }

    /**
     * 判断有效文件路径是否是安全的, 判断标准就是所在的每级目录都符合以下规则：
     * 如果是win操作系统, ACL中须有读、写、删除权限.
     * 如果是POSIX系统, 所属者须为当前用户或root, 且所属组和其他用户不可写.
     *
     * @param path 文件路径
     * @return 安全返回true, 不安全返回false
     */
    public static boolean isInSecureDir(String path) {
        return isInSecureDir(Paths.get(path));
    }

    /**
     * 判断有效文件路径是否是安全的, 判断标准就是所在的每级目录都符合以下规则：
     * 如果是win操作系统, ACL中须有读、写、删除权限.
     * 如果是POSIX系统, 所属者须为当前用户或root, 且所属组和其他用户不可写.
     *
     * @param path 文件路径
     * @return 安全返回true, 不安全返回false
     */
    public static boolean isInSecureDir(Path path) {
        // Each top-level call starts with the full hop budget.
        boolean inSecureDir = isInSecureDir(path, SYMLINK_DEPTH);
        log.info("Path: {} is in secure dir? {}", path.toString(), inSecureDir);
        return inSecureDir;
    }

    private static boolean isInSecureDir(Path path, int symlinkDepth) {
        Path canonicalPath;
        try {
            // Canonicalizing comes before the depth test, so a path that cannot be resolved fails
            // whatever the remaining budget.
            canonicalPath = Paths.get(path.toFile().getCanonicalPath());
        } catch (IOException e) {
            log.info("getCanonicalPath exception.");
            return false;
        }
        Path rootPath = canonicalPath.getRoot();
        if (rootPath == null) {
            log.info("rootPath is null.");
            return false;
        }
        // Zero means the recursion through isSymLinkTargetSecure has used up the budget: the top
        // call has 5, the first link target is checked with 4, and the fifth nested target arrives
        // with 0 and fails.
        if (symlinkDepth <= 0) {
            log.info("too many levels of symbolic links.");
            return false;
        }
        Path fileSystemPath = Paths.get(rootPath.toString());
        UserPrincipalLookupService upls = fileSystemPath.getFileSystem().getUserPrincipalLookupService();

        //获取root,user
        UserPrincipal root = null;
        UserPrincipal user;
        try {
            // root is looked up only on POSIX and stays null elsewhere, which holds up because
            // only the POSIX check reads it.
            if (IS_POSIX) {
                root = upls.lookupPrincipalByName("root");
                if (root == null) {
                    log.info("root == null");
                    return false;
                }
            }

            // The owner comparison is against the user named by the user.name system property.
            user = upls.lookupPrincipalByName(System.getProperty("user.name"));
            if (user == null) {
                log.info("root == null or user == null");
                return false;
            }
        } catch (IOException x) {
            log.info("Get IOException.");
            return false;
        }
        //获取判断文件路径是否安全
        return isParentDirSecure(canonicalPath, rootPath, symlinkDepth, root, user);
    }

    private static boolean isParentDirSecure(Path path, Path rootPath, int symlinkDepth,
                                             UserPrincipal root, UserPrincipal user)
    {
        Objects.requireNonNull(path);
        // Prefixes are rebuilt from the root, so for /a/b/c the loop checks /a, then /a/b, then
        // /a/b/c and stops at the first failure; the root itself is never tested because i starts
        // at 1.
        for (int i = 1; i <= path.getNameCount(); i++) {
            Path subPath = path.subpath(0, i);
            Path partialPath = Paths.get(rootPath.toString(), subPath.toString());

            // Only links get the target check, and a link whose target passes is still checked
            // itself by isPartialPathSecure below.
            if (Files.isSymbolicLink(partialPath) && !isSymLinkTargetSecure(partialPath, symlinkDepth)) {
                log.info("SymbolicLink is not secure.");
                return false;
            }

            if (!isPartialPathSecure(partialPath, root, user)) {
                log.info("PartialPathSecure is not secure.");
                return false;
            }
        }
        return true;
    }

    private static boolean isSymLinkTargetSecure(Path partialPath, int symlinkDepth) {
        try {
            // The target is checked as a whole path with one hop less, so it is re-canonicalized
            // and walked again from its own root.
            if (isInSecureDir(Files.readSymbolicLink(partialPath), symlinkDepth - 1)) {
                return true;
            } else {
                log.info("Symbolic link, linked to dir not secure.");
                return false;
            }
        } catch (IOException x) {
            log.info("readSymbolicLink fail.");
            return false;
        }
    }

    private static boolean isPartialPathSecure(Path partialPath, UserPrincipal root, UserPrincipal user) {
        return IS_POSIX ? isPosixPartPathSecure(partialPath, root, user) : isWinPartPathSecure(partialPath);
    }

    /**
     * Passes when read-data, write-data and delete permissions each appear in some entry of the
     * ACL; they may come from different entries and any principal.
     */
    private static boolean isWinPartPathSecure(Path partialPath) {
        AclFileAttributeView view = Files.getFileAttributeView(partialPath, AclFileAttributeView.class);
        List<AclEntry> aclEntryList;
        try {
            aclEntryList = view.getAcl();
        } catch (IOException e) {
            log.info("getAcl fail");
            return false;
        }
        boolean read = false;
        boolean write = false;
        boolean delete = false;
        for (AclEntry entry : aclEntryList) {
            if (entry.permissions().contains(AclEntryPermission.READ_DATA)) {
                read = true;
            }
            if (entry.permissions().contains(AclEntryPermission.WRITE_DATA)) {
                write = true;
            }
            if (entry.permissions().contains(AclEntryPermission.DELETE)) {
                delete = true;
            }
        }
        return read && write && delete;
    }

    /**
     * A prefix passes only when it is owned by the current user or root and neither group nor
     * others can write it; e.g. mode 755 owned by root passes, while 775 fails on group write.
     */
    private static boolean isPosixPartPathSecure(Path partialPath, UserPrincipal root, UserPrincipal user) {
        try {
            UserPrincipal owner = Files.getOwner(partialPath);
            if (!(user.equals(owner) || root.equals(owner))) {
                log.info("dir owned by someone else, not secure.");
                return false;
            }

            PosixFileAttributes attr = Files.readAttributes(partialPath, PosixFileAttributes.class);
            Set<PosixFilePermission> perms = attr.permissions();
            if (perms.contains(PosixFilePermission.GROUP_WRITE) || perms.contains(PosixFilePermission.OTHERS_WRITE)) {
                log.info("someone else can write files, not secure.");
                return false;
            }
            return true;
        } catch (IOException e) {
            // An owner or attributes that cannot be read count as failing.
            return false;
        }
    }
}
