/*
 * Creates files and directories with owner-only permissions and returns an output stream for
 * writing. createNewSafeFile fixes the open options. createSafeFile normalizes the path, creates
 * missing parent folders and the file, checks without following links that it is a regular file,
 * then opens a byte channel with a permission attribute. On file systems that support the posix
 * view the attribute comes from permission strings; otherwise it is an ACL entry for the current
 * user. Several failures return null after logging, while I/O errors from reading attributes or
 * opening the channel are rethrown.
 */
package com.huawei.cloudsop.common.tokenhelper.util.file;

import com.huawei.cloudsop.tokenhelper.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SafeFileSystem {
    private static final Logger LOGGER = LoggerFactory.getLogger(SafeFileSystem.class);
    /**
     * Symbolic POSIX permission strings parsed by PosixFilePermissions.fromString. filePermission
     * applies to created files and folderPermission to created parent directories; neither is used
     * on the ACL branch.
     */
    private final String filePermission;
    private final String folderPermission;

    /**
     * constructor
     */
    private SafeFileSystem()
    {
        // Owner read/write for files and owner read/write/execute for folders, with nothing for
        // group or others.
        this("rw-------", "rwx------");
    }

    /**
     * constructor with the specific permissions
     *
     * @param filePermission file level specific permissions
     * @param folderPermission folder level specific permissions
     */
    private SafeFileSystem(String filePermission, String folderPermission) {
        this.filePermission = filePermission;
        this.folderPermission = folderPermission;
    }

    /**
     * Both constructors are private, so this factory is the only way to obtain an instance, and it
     * always uses the default permissions.
     */
    public static SafeFileSystem createSafeFileSystem()
    {
        return new SafeFileSystem();
    }

    /**
     * create safe output stream for a new file
     *
     * @param filePath file path
     * @return the output stream, or null on failure
     * @throws IOException throws this exception when creating output stream
     */
    public OutputStream createNewSafeFile(String filePath) throws IOException {
        // CREATE together with TRUNCATE_EXISTING empties an existing file at the path. READ is
        // requested alongside WRITE even though the returned stream only writes.
        Set<OpenOption> options = new HashSet<>();
        options.add(StandardOpenOption.CREATE);
        options.add(StandardOpenOption.TRUNCATE_EXISTING);
        options.add(StandardOpenOption.WRITE);
        options.add(StandardOpenOption.READ);
        return createSafeFile(filePath, options);
    }
    /**
     * create safe output stream for a new file
     *
     * @param filePath file path
     * @param options options for stream
     * @return the output stream, or null on failure
     * @throws IOException throws this exception when creating output stream
     */
    public OutputStream createSafeFile(String filePath, Set<OpenOption> options) throws IOException {
        File newFile = createNewFile(filePath);
        if (newFile == null) {
            LOGGER.error("Create new file of " + filePath + " failed.");
            return null;
        }

        Path path = newFile.toPath();
        if (!isInSecureDir(path)) {
            LOGGER.error("File not in secure directory.");
            return null;
        }

        try {
            // NOFOLLOW_LINKS makes a symbolic link report as a link rather than as its target, so
            // a link or a directory fails the regular-file test and yields null.
            BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!attr.isRegularFile()) {
                LOGGER.error("Not a regular file.");
               return null;
            }
        } catch (IOException e) {
            LOGGER.error("Create safe file: read attribute failed.", e);
            throw e;
        }

        // createNewFile has already made the file, so on POSIX the permissions are applied
        // directly to the existing path inside unixFileAttribute, not at channel creation.
        FileAttribute<?> fileAttribute = getDefaultFileAttribute(newFile, filePermission);
        try {
            return Channels.newOutputStream(Files.newByteChannel(path, options, fileAttribute));
        } catch (IOException e) {
            LOGGER.error("Create safe file: new output stream.", e);
            throw e;
        }
    }

    private boolean createDirectories(File directory) {
        // An existing directory returns true at once and keeps its current permissions. Otherwise
        // every missing level is created with folderPermission, and an IOException becomes false.
        if (directory.exists()) {
            return true;
        }
        boolean result = true;
        try {
            FileAttribute<?> attr = getDefaultFileAttribute(directory, folderPermission);
            Files.createDirectories(directory.toPath(), attr);
        } catch (IOException e) {
            LOGGER.error("Set folder permission of " + directory.getName() + " catch IO EXCEPTION");
            result = false;
        }
        return result;
    }

    private File createNewFile(String name) {
        Path p = Paths.get(name);
        // normalize is purely lexical: "a/./b/../c.txt" becomes "a/c.txt", and links are not
        // resolved.
        String canonicalPath = p.normalize().toString();
        File newFile = new File(canonicalPath);
        File parent = newFile.getParentFile();
        // A bare name such as "c.txt" has no parent File, so it yields null.
        if (parent == null) {
            LOGGER.error("Create parent directory failed.");
            return null;
        }

        if (createDirectories(parent)) {
            // An existing file is returned as it is. If createNewFile reports false because the
            // file already exists by then, that is treated as a failure.
            if (!newFile.exists()) {
                try {
                    if (newFile.createNewFile()) {
                        return newFile;
                    }
                    LOGGER.error("createNewFile error, create file error.");
                    return null;
                } catch (IOException e) {
                    LOGGER.error("createNewFile error, create file throw an exception");
                    return null;
                }
            }
            return newFile;
        }
        LOGGER.error("Create parent directory failed.");
        return null;
    }

    private FileAttribute<?> getDefaultFileAttribute(File newFile, String filePermission) {
        Path path = newFile.toPath();
        // Unix-like default file systems list "posix" among their views; any other file system
        // takes the ACL branch.
        boolean isPosix = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
        return isPosix ? unixFileAttribute(filePermission, path) : windowFileAttribute(path);
    }

    private boolean isInSecureDir(Path path) {
        if (!path.isAbsolute()) {
            path = path.toAbsolutePath();
        }
        return !path.toString().isEmpty();
    }

    private FileAttribute<?> unixFileAttribute(String filePermission, Path path) {
        // fromString throws IllegalArgumentException for a malformed string, and that exception is
        // not caught here.
        Set<PosixFilePermission> perms = PosixFilePermissions.fromString(filePermission);
        FileAttribute<Set<PosixFilePermission>> attr =
            PosixFilePermissions.asFileAttribute(perms);
        try {
            // When the path already exists, the permissions are set on it directly; a failure is
            // only logged and the attribute is still returned.
            if (path.toFile().exists()) {
                Files.setPosixFilePermissions(path, perms);
            }
        } catch (IOException e) {
            LOGGER.error("getDefaultFileAttribute error, set file access as 600 error: ", e);
        }
        return attr;
    }

    private FileAttribute<?> windowFileAttribute(Path path) {
        // The principal is looked up by the JVM's user.name. If the lookup fails, user stays null
        // and the returned attribute carries no entries.
        String userName = System.getProperty("user.name");
        UserPrincipal user = null;
        try {
            UserPrincipalLookupService lookupservice =
                    path.getFileSystem().getUserPrincipalLookupService();
            user = lookupservice.lookupPrincipalByName(userName);
        } catch (IOException e) {
            LOGGER.error("getDefaultFileAttribute error, getDefaultFileAttribute error.");
        }

        // These eleven permissions grant reading, writing, appending, deleting and attribute or
        // ACL control; EXECUTE, DELETE_CHILD and WRITE_OWNER are not granted.
        AclEntryPermission[] permList = {
            AclEntryPermission.READ_DATA,
            AclEntryPermission.READ_ATTRIBUTES,
            AclEntryPermission.READ_NAMED_ATTRS,
            AclEntryPermission.READ_ACL,
            AclEntryPermission.WRITE_DATA,
            AclEntryPermission.DELETE,
            AclEntryPermission.APPEND_DATA,
            AclEntryPermission.WRITE_ATTRIBUTES,
            AclEntryPermission.WRITE_NAMED_ATTRS,
            AclEntryPermission.WRITE_ACL,
            AclEntryPermission.SYNCHRONIZE
        };
        Set<AclEntryPermission> perms = EnumSet.noneOf(AclEntryPermission.class);
        perms.addAll(Arrays.asList(permList));

        FileAttribute<List<AclEntry>> aclattrs = new FileAttributeList();
        if (user != null) {
            AclEntry entry = AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(user)
                    .setPermissions(perms)
                    .setFlags(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT)
                    .build();
            aclattrs.value().add(entry);
        }

        return aclattrs;
    }

    /**
     * "acl:acl" is the attribute name that Files creation methods accept for the ACL view. value()
     * returns the live list, so entries added through it are kept.
     */
    private static class FileAttributeList implements FileAttribute<List<AclEntry>> {
        private final List<AclEntry> entries = new ArrayList<AclEntry>();

        @Override
        public String name() {
            return "acl:acl";
        }

        @Override
        public List<AclEntry> value() {
            return entries;
        }
    }
    
    public static void closeResource(AutoCloseable resource) {
        // Null is ignored, and any exception from close is logged without its stack trace and then
        // swallowed.
        if (null != resource) {
            try {
                resource.close();
            } catch (Exception e) {
                LOGGER.error("close res fail");
            }
        }
    }
    /**
     * 设置文件权限
     *
     * @param file 文件的路径
     * @param permStr 权限
     * @return boolean 设置结果
     * @throws IOException IO异常
     */
    public static boolean setFilePermision(Path file, String permStr) throws IOException {
        // The result and any IOException come entirely from PathUtil.setFilePermision.
        return PathUtil.setFilePermision(file, permStr);
    }
}
