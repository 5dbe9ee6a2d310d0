package com.huawei.baize.base.io;

import com.huawei.baize.base.sys.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * path utils.
 */
public final class PathUtils {

    private static final String SEPA_REGEX = "/";

    private static final String UNIX_SEP = "/";

    /**
     * As a replacement string this produces one backslash.
     */
    private static final String WIN_SEP_SEP = "\\\\";

    /**
     * Regex for a run of one or more backslashes.
     */
    private static final String WIN_SEPA_MORE = "(\\\\)+";

    private static final String UNIX_SEPA_MORE = "(/)+";

    private static final String ALL_MATCH = "[^/]*";

    private static final String MORE_DIR_MATCH = "(.)*";

    private PathUtils() {
    }

    /**
     * format path to this operating system's path. if os is unix-like, use '/' to split
     * directories. if os is windows, use '\' to split directories.
     *
     * @param path input path
     * @return output path
     */
    public static String formatSeparator(String path) {
        // Runs of either separator collapse to one '/', and one trailing '/' is dropped, e.g.
        // a\\b//c/ becomes a/b/c. A lone "/" becomes "".
        if (!SystemUtils.isOsWin()) {
            String format = path.replaceAll(WIN_SEPA_MORE, UNIX_SEP).replaceAll(UNIX_SEPA_MORE,
                UNIX_SEP);
            return format.endsWith(UNIX_SEP) ? format.substring(0, format.length() - 1) : format;
        } else {
            // On Windows every separator run becomes a single backslash, e.g. a//b\c\ becomes
            // a\b\c.
            String format = path.replaceAll(UNIX_SEPA_MORE, WIN_SEP_SEP).replaceAll(WIN_SEPA_MORE,
                WIN_SEP_SEP);
            return format.endsWith("\\") ? format.substring(0, format.length() - 1) : format;
        }
    }

    /**
     * format path to unix-like path. use '/' to split directories.
     *
     * @param path input path
     * @return output path
     */
    public static String formatUnixSeparator(String path) {
        if (!SystemUtils.isOsWin()) {
            return path.replaceAll(WIN_SEPA_MORE, UNIX_SEP).replaceAll(UNIX_SEPA_MORE, UNIX_SEP);
        } else {
            // Every run ends as a single '/'. Unlike formatSeparator, a trailing separator is
            // kept.
            return path.replaceAll(UNIX_SEPA_MORE, WIN_SEP_SEP).replaceAll(WIN_SEPA_MORE,
                UNIX_SEP);
        }
    }

    /**
     * Return is file or dir, if it's symbolic link.
     *
     * @param path input path
     * @return true or false
     */
    public static boolean isSymLink(Path path) {
        return Files.isSymbolicLink(path);
    }

    /**
     * check whether the object is a directory symbolic link.
     *
     * @param path input path
     * @return true or false
     */
    public static boolean isDirSymLink(Path path) {
        if (path == null) {
            return false;
        }
        try {
            // toRealPath follows the link, so a dangling link throws and yields false.
            return Files.isSymbolicLink(path) && Files.isDirectory(path.toRealPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * check whether the object is a file symbolic link.
     *
     * @param path input path
     * @return true or false
     */
    public static boolean isFileSymLink(Path path) {
        if (path == null) {
            return false;
        }
        try {
            return Files.isSymbolicLink(path) && Files.isRegularFile(path.toRealPath(),
                LinkOption.NOFOLLOW_LINKS);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Check whether a folder is empty.
     *
     * @param directory input path
     * @return true or false
     * @throws IOException IOException
     */
    public static boolean isDirEmpty(final Path directory) throws IOException {
        // Throws if the path is not a directory, rather than returning false.
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(directory)) {
            return !dirStream.iterator().hasNext();
        }
    }

    /**
     * get the canonical path of the joined paths.
     *
     * @param firstPath first path string
     * @param morePaths remain paths string
     * @return canonical path
     * @throws IOException IOException
     */
    public static String getCanonicalPath(String firstPath, String... morePaths)
        throws IOException {
        return Paths.get(firstPath, morePaths).toFile().getCanonicalPath();
    }

    /**
     * checking relative paths.
     *
     * @param path input path
     * @return if contains relative paths, return true; if not contains relative paths,return false.
     */
    public static boolean hasRelativePath(String path) {
        // Only whole ".." segments count, e.g. "a/../b" is true but "a..b" is false.
        return Arrays.asList(StringUtils.split(Paths.get(path)
            .toString(), File.separator)).contains("..");
    }

    /**
     * sort files by last update time in ascending order.
     *
     * @param files file list to be sort
     */
    public static void sortFileByLastModified(List<Path> files) {
        Objects.requireNonNull(files, "files must not be null");
        files.sort(new Comparator<Path>() {
            @Override
            public int compare(Path file1, Path file2) {
                // Ascending, so the oldest file comes first. A missing file reports 0 and sorts
                // first.
                return Long.compare(file1.toFile().lastModified(), file2.toFile().lastModified());
            }
        });
    }

    /**
     * get the resource in classpath or file system by path.
     *
     * @param filePath file path
     * @param inClasspath whether to look the resource up in the classpath
     * @return resource URL, or null if not found
     * @throws MalformedURLException MalformedURLException
     */
    public static URL getURL(String filePath, boolean inClasspath)
        throws MalformedURLException {
        Objects.requireNonNull(filePath, "File path must not be null.");
        URL url = null;
        if (inClasspath) {
            // Returns null when the resource is not on the context class loader's path.
            url = Thread.currentThread().getContextClassLoader().getResource(filePath);
        } else {
            File file = new File(filePath);
            if (file.exists()) {
                url = file.toURI().toURL();
            }
        }
        return url;
    }


    /**
     * get the resource URL through the class loader of the given class.
     *
     * @param clazz class whose class loader is used
     * @param filePath resource path
     * @return URL
     */
    public static URL getURL(Class<?> clazz, String filePath) {
        Objects.requireNonNull(filePath);
        Objects.requireNonNull(clazz);
        return clazz.getClassLoader().getResource(filePath);
    }

    /**
     * extract the first URL contained in the string.
     *
     * @param url the string to be searched
     * @return the URL found, or an empty string
     */
    public static String getURL(String url) {
        Pattern pattern = Pattern.compile(
                "(https?|ftp|file)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]");
        Matcher matcher = pattern.matcher(url);

        return matcher.find() ? matcher.group() : "";
    }

    /**
     * check whether the whole string is a URL.
     *
     * @param url the string to be checked
     * @return true or false
     */
    public static boolean checkURL(String url) {
        // Unlike getURL(String), the whole string must match, so any surrounding text gives false.
        return Pattern.matches(
                "(https?|ftp|file)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]", url);
    }

    /**
     * parse wildcard and transform it to regex.
     *
     * @param workPath workspace
     * @param wildcard wildcard
     * @return regex
     */
    static String wildcardPath2Regex(String workPath, String wildcard) {
        // Builds a regex for canonical raw URI paths. Work path "/w" and wildcard "*.txt" give
        // (/w/)(([^/]*\.txt))/?
        Objects.requireNonNull(workPath);
        Objects.requireNonNull(wildcard);
        String unixWildcard = formatUnixSeparator(wildcard);
        String unixWorkPath = formatUnixSeparator(workPath + UNIX_SEP);
        StringBuilder sb = new StringBuilder();

        // add work path for relative wildcards
        if (!unixWildcard.startsWith(UNIX_SEP)) {
            String unixWorkPathRegex = path2Regex(unixWorkPath);
            String regexPrefix = "(" + (unixWorkPathRegex.endsWith(SEPA_REGEX)
                ? unixWorkPathRegex : unixWorkPathRegex + SEPA_REGEX) + ")";
            sb.append(regexPrefix);
        }

        sb.append("((");

        int starCnt = 0;
        for (char ch : unixWildcard.toCharArray()) {
            if (ch == '*') {
                // count consecutive '*'s
                starCnt++;
            } else {
                buildStartRegex(sb, starCnt);
                // Regex metacharacters are escaped. '*' and '?' are translated instead.
                if (".$|()[{^+\\".indexOf(ch) >= 0) {
                    sb.append('\\').append(ch);
                } else if (ch == '?') {
                    sb.append(".{1}");
                } else if (ch == ';') {
                    // Each ';' closes one alternative and opens the next inside the outer group.
                    sb.append(")|(");
                } else if (ch == '/') {
                    sb.append(starCnt > 1 ? "/?" : "/");
                } else {
                    sb.append(ch);
                }
                starCnt = 0;
            }
        }
        buildStartRegex(sb, starCnt);
        // The optional trailing '/' lets directory URIs match, since they end with a slash.
        sb.append("))/?");
        return sb.toString();
    }

    /**
     * prefix the regex with the escaped directory path.
     *
     * @param prefixDir workspace
     * @param regex matching file name
     * @return regex
     */
    static String regexPath2Regex(String prefixDir, String regex) {
        Objects.requireNonNull(prefixDir);
        Objects.requireNonNull(regex);
        // The optional '/' joins prefix and regex whether or not the prefix already ends with one.
        // Only the prefix is escaped.
        return path2Regex(prefixDir) + UNIX_SEP + "?" + regex;
    }

    private static void buildStartRegex(StringBuilder sb, int starNum) {
        if (starNum > 1) {
            // If there are many '*'s, it can represent any content in multiple levels of
            // directories.
            sb.append(MORE_DIR_MATCH);
        }
        if (starNum == 1) {
            // A single '*' matches within one directory level.
            sb.append(ALL_MATCH);
        }
    }

    /**
     * Backslashes are escaped first so the escapes added for '.', '(' and ')' are not doubled.
     */
    private static String path2Regex(String path) {
        return path.replaceAll("\\\\", "\\\\\\\\")
            .replaceAll("\\.", "\\\\.")
            .replaceAll("\\(", "\\\\(")
            .replaceAll("\\)", "\\\\)");
    }
}
