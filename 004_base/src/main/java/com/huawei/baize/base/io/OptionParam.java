/*
 * Holds the settings that decide which paths a file operation selects: a regex pattern, recursion
 * and file-or-directory flags, overwrite, a structural filter and a caller predicate. Each of the
 * three of factories first applies the FileOption flags. It then sets a pattern built from a regex
 * or a wildcard rooted at the input directory's canonical URI path, or else a user filter. The
 * builder supplies a default filter unless filter() was called. match tests candidates in the same
 * canonical URI form as the pattern's prefix, so both sides compare alike.
 */
package com.huawei.baize.base.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import lombok.Getter;

@Getter
class OptionParam {

    /**
     * Each predicate checks with NOFOLLOW_LINKS, so a symbolic link is rejected itself rather than
     * judged by its target.
     */
    private static final Predicate<Path> FILE_NO_INCLUDE_SYMLINK = (file) ->
        Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS);
    private static final Predicate<Path> DIR_NO_INCLUDE_SYMLINK = (file) ->
        Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS);
    private static final Predicate<Path> FILEDIR_NO_INCLUDE_SYMLINK = (subPath) ->
        Files.isDirectory(subPath, LinkOption.NOFOLLOW_LINKS)
            || Files.isRegularFile(subPath, LinkOption.NOFOLLOW_LINKS);

    private Pattern pattern;

    private boolean allFileAndDir;

    private boolean recursive;

    private boolean onlyFile;

    private boolean onlyEmptyDir;

    private boolean followLink;

    private boolean overwrite;

    private Predicate<Path> filter;

    private Predicate<Path> userFilter;

    OptionParam(Pattern pattern, boolean allFileAndDir, boolean recursive, boolean onlyFile,
        boolean onlyEmptyDir, boolean followLink, boolean overwrite, Predicate<Path> filter,
        Predicate<Path> userFilter) {
        this.pattern = pattern;
        this.allFileAndDir = allFileAndDir;
        this.recursive = recursive;
        this.onlyFile = onlyFile;
        this.onlyEmptyDir = onlyEmptyDir;
        this.followLink = followLink;
        this.overwrite = overwrite;
        this.filter = filter;
        this.userFilter = userFilter;
    }

    public static OptionParamBuilder builder() {
        return new OptionParamBuilder();
    }

    /**
     * A null pattern accepts every path, null included. Otherwise the candidate's canonical file
     * is turned into its raw URI path, which keeps percent-escapes as the pattern prefix does, and
     * the whole string must match. A canonicalization failure counts as no match.
     */
    boolean match(Path file) {
        if (this.pattern == null) {
            return true;
        } else {
            if (file == null) {
                return false;
            }
            try {
                return this.pattern.matcher(
                    file.toFile().getCanonicalFile().toURI().getRawPath()).matches();
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * The caller chooses recursion and allFileAndDir directly; the pattern is the escaped
     * canonical directory, an optional "/", then the regex as given.
     */
    static OptionParam of(Path inDir, String regex, boolean isRecursive, boolean isAllFileAndDir,
        FileOption... fileOptions) throws IOException {
        OptionParamBuilder builder = OptionParam.builder();
        buildFromFileOptions(builder, fileOptions);
        builder.pattern(Pattern.compile(PathUtils.regexPath2Regex(
            inDir.toFile().getCanonicalFile().toURI().getRawPath(), regex)));
        builder.recursive(isRecursive);
        builder.allFileAndDir(isAllFileAndDir);
        return builder.build();
    }

    static OptionParam of(Path inDir, String wildcard, FileOption... fileOptions)
        throws IOException {
        OptionParamBuilder builder = OptionParam.builder();
        buildFromFileOptions(builder, fileOptions);
        // A null wildcard leaves the pattern null, so match accepts every path.
        if (wildcard != null) {
            parseWildcard(inDir, wildcard, builder);
        }
        return builder.build();
    }

    static OptionParam of(Path inDir, Predicate<Path> userFilter, FileOption... fileOptions)
        throws IOException {
        OptionParamBuilder builder = OptionParam.builder();
        buildFromFileOptions(builder, fileOptions);
        builder.userFilter(userFilter);
        return builder.build();
    }

    /**
     * Options apply in order, and ONLY_FILE or ONLY_EMPTY_DIR each install a filter. Asking for
     * both fails only after the loop, once both flags are set. Options other than these three
     * change nothing here.
     */
    private static void buildFromFileOptions(OptionParamBuilder builder, FileOption[] fileOptions) {
        for (FileOption option : fileOptions) {
            if (option == FileOption.COPY_OVERWRITE) {
                builder.overwrite(true);
            } else if (option == FileOption.ONLY_FILE) {
                builder.onlyFile(true);
                builder.filter(FILE_NO_INCLUDE_SYMLINK);
            } else if (option == FileOption.ONLY_EMPTY_DIR) {
                builder.onlyEmptyDir(true);
                builder.filter(DIR_NO_INCLUDE_SYMLINK);
            }
        }
        if (builder.onlyEmptyDir && builder.onlyFile) {
            throw new IllegalArgumentException(
                "Can't not use ONLY_FILE and ONLY_EMPTY_DIR same times");
        }
    }

    private static void parseWildcard(Path inDir, String wildcard, OptionParamBuilder builder)
        throws IOException {
        // Backslashes are rejected before the pattern is built, so "/" is the only separator a
        // wildcard can use.
        if (wildcard.contains("\\")) {
            throw new IllegalArgumentException("wildcard can't contains char: \\");
        }
        builder.pattern(Pattern.compile(
            PathUtils.wildcardPath2Regex(inDir.toFile().getCanonicalFile().toURI().getRawPath(),
                wildcard)));
        for (String part : wildcard.split(";")) {
            if (part.contains("/") && part.lastIndexOf('/') != 0) {
                builder.recursive(true);
                break;
            }
            if (countMatches(wildcard, "*") == wildcard.length() && wildcard.length() > 1) {
                builder.recursive(true);
                builder.allFileAndDir(true);
                break;
            }
        }
    }

    /**
     * Counts non-overlapping occurrences, stepping past each hit by the target's length; "***"
     * with "*" gives 3. Null or empty input on either side gives 0.
     */
    private static int countMatches(String str, String target) {
        if (str == null || str.length() == 0 || target == null || target.length() == 0) {
            return 0;
        }
        int count = 0;
        for (int idx = str.indexOf(target, 0); idx != -1; idx = str
            .indexOf(target, idx + target.length())) {
            count++;
        }
        return count;
    }

    private static Predicate<Path> defaultFilter() {
        return FILEDIR_NO_INCLUDE_SYMLINK;
    }

    public static class OptionParamBuilder {

        private Pattern pattern;

        private boolean allFileAndDir;

        private boolean recursive;

        private boolean onlyFile;

        private boolean onlyEmptyDir;

        private boolean followLink;

        private boolean overwrite;

        /**
         * Marks that filter() was called, even with null, so build falls back to the default only
         * when no filter was ever given.
         */
        private boolean filterSet;

        private Predicate<Path> filterValue;

        private Predicate<Path> userFilter;

        OptionParamBuilder() {
        }

        public OptionParamBuilder pattern(Pattern pattern) {
            this.pattern = pattern;
            return this;
        }

        public OptionParamBuilder allFileAndDir(boolean allFileAndDir) {
            this.allFileAndDir = allFileAndDir;
            return this;
        }

        public OptionParamBuilder recursive(boolean recursive) {
            this.recursive = recursive;
            return this;
        }

        public OptionParamBuilder onlyFile(boolean onlyFile) {
            this.onlyFile = onlyFile;
            return this;
        }

        public OptionParamBuilder onlyEmptyDir(boolean onlyEmptyDir) {
            this.onlyEmptyDir = onlyEmptyDir;
            return this;
        }

        public OptionParamBuilder followLink(boolean followLink) {
            this.followLink = followLink;
            return this;
        }

        public OptionParamBuilder overwrite(boolean overwrite) {
            this.overwrite = overwrite;
            return this;
        }

        public OptionParamBuilder filter(Predicate<Path> filter) {
            this.filterValue = filter;
            this.filterSet = true;
            return this;
        }

        public OptionParamBuilder userFilter(Predicate<Path> userFilter) {
            this.userFilter = userFilter;
            return this;
        }

        /**
         * Without an explicit filter the result accepts only non-link regular files and
         * directories; ONLY_FILE and ONLY_EMPTY_DIR narrow this to one kind.
         */
        public OptionParam build() {
            Predicate<Path> filterValue = this.filterValue;
            if (!this.filterSet) {
                filterValue = defaultFilter();
            }
            return new OptionParam(pattern, allFileAndDir, recursive, onlyFile, onlyEmptyDir,
                followLink, overwrite, filterValue, userFilter);
        }

        @Override
        public String toString() {
            return "OptionParam.OptionParamBuilder(pattern=" + this.pattern + ", allFileAndDir=" +
                this.allFileAndDir + ", recursive=" + this.recursive + ", onlyFile=" +
                this.onlyFile + ", onlyEmptyDir=" + this.onlyEmptyDir + ", followLink=" +
                this.followLink + ", overwrite=" + this.overwrite + ", filter$value=" +
                this.filterValue + ", userFilter=" + this.userFilter + ")";
        }
    }
}
