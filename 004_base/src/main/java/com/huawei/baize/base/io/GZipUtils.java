package com.huawei.baize.base.io;

import com.huawei.baize.base.common.Conditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.ArrayUtils;

/**
 * gzip compress utils.
 */
public final class GZipUtils {

    /**
     * Shared message for every null check on a source path argument.
     */
    private static final String SOURCE_PATH_TIP = "Source file path must not be null.";

    private static final String GZIP_SUFFIX = ".gz";

    /**
     * Copy buffer size in bytes, used by both the compress and the uncompress loop.
     */
    private static final int GZIP_BYTE_LEN = 1024;

    private GZipUtils() {
    }

    /**
     * use gzip to compress byte array.
     *
     * @param bytes input byte array
     * @return gzip byte array
     * @throws IOException IOException
     */
    public static byte[] compress(byte[] bytes) throws IOException {
        // Both null and zero-length arrays are rejected, so empty input never produces a gzip
        // stream.
        Conditions.requireArgument(ArrayUtils.isNotEmpty(bytes),
            "The byte array must not be empty.");
        try (ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doCompress(in, out);
            // doCompress has already closed out through the gzip wrapper. This call still works
            // because closing a ByteArrayOutputStream has no effect.
            return out.toByteArray();
        }
    }

    /**
     * use gzip to compress string.
     *
     * @param str input string
     * @return base64 encoded gzip string
     * @throws IOException IOException
     */
    public static String compress(String str) throws IOException {
        // An empty string passes this check. It is then rejected by compress(byte[]) because its
        // UTF-8 form has no bytes.
        Objects.requireNonNull(str, "The string must not be null.");
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        byte[] data = compress(bytes);
        // Base64 makes the binary gzip output usable as text. uncompress(String) reverses this
        // step.
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * use gzip to compress file.
     *
     * @param filePath input file path
     * @return gzip file path
     * @throws IOException IOException
     */
    public static Path gzip(String filePath) throws IOException {
        Objects.requireNonNull(filePath, SOURCE_PATH_TIP);
        Path sourcePath = Paths.get(filePath);
        return gzip(sourcePath);
    }

    /**
     * use gzip to compress file.
     *
     * @param filePath input file path
     * @return gzip file path
     * @throws IOException IOException
     */
    public static Path gzip(Path filePath) throws IOException {
        Objects.requireNonNull(filePath, SOURCE_PATH_TIP);
        File sourceFile = filePath.toFile();
        checkFile(sourceFile);
        // The output is placed beside the source with ".gz" appended, e.g. "a.log" becomes
        // "a.log.gz". newOutputStream with no options truncates an existing file of that name.
        Path gzipPath = Paths.get(sourceFile.toString() + GZIP_SUFFIX);
        try (InputStream in = Files.newInputStream(sourceFile.toPath());
            OutputStream out = Files.newOutputStream(gzipPath)) {
            doCompress(in, out);
            // The source is deleted only after all input was compressed. If compression throws,
            // the source is kept.
            Files.delete(sourceFile.toPath());
        }
        return gzipPath;
    }

    /**
     * use gzip to compress input stream data and output to output stream
     *
     * @param in input stream
     * @param out output stream
     * @throws IOException IOException
     */
    public static void doCompress(InputStream in, OutputStream out) throws IOException {
        // Closing the gzip stream also closes out, so callers cannot write to out after this
        // returns.
        try (GZIPOutputStream gzipOut = new GZIPOutputStream(out)) {
            byte[] buffer = new byte[GZIP_BYTE_LEN];
            int len = in.read(buffer);
            // The loop ends at -1 (end of stream). A read into this non-empty buffer does not
            // return 0.
            while (len > 0) {
                gzipOut.write(buffer, 0, len);
                len = in.read(buffer);
            }
            // finish writes the gzip trailer before the stream is closed.
            gzipOut.finish();
            gzipOut.flush();
        }
    }

    /**
     * use gzip to uncompress byte array.
     *
     * @param bytes input gzip byte array
     * @return uncompressed byte array
     * @throws IOException IOException
     */
    public static byte[] uncompress(byte[] bytes) throws IOException {
        Conditions.requireArgument(ArrayUtils.isNotEmpty(bytes),
            "The byte array must not be empty.");
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
                // Uses the default UnzipOption, so the default size limit also applies to
                // in-memory decompression.
                doUncompress(in, out, UnzipOption.builder().build());
                return out.toByteArray();
            }
        }
    }

    /**
     * use gzip to uncompress string.
     *
     * @param str base64 encoded gzip input string
     * @return unzip string
     * @throws IOException IOException
     */
    public static String uncompress(String str) throws IOException {
        Objects.requireNonNull(str, "The string must not be null.");
        // Reverses compress(String): Base64 text to gzip bytes, then to UTF-8. Malformed Base64
        // throws IllegalArgumentException, not IOException.
        byte[] bytes = Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8));
        byte[] data = uncompress(bytes);
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * use gzip to uncompress file.
     *
     * @param filePath input file path
     * @return unzip file path
     * @throws IOException IOException
     */
    public static Path unGzip(String filePath) throws IOException {
        Objects.requireNonNull(filePath, SOURCE_PATH_TIP);
        Path gzipPath = Paths.get(filePath);
        return unGzip(gzipPath);
    }

    /**
     * use gzip to uncompress file.
     *
     * @param filePath input file path
     * @return uncompressed file path
     * @throws IOException IOException
     */
    public static Path unGzip(Path filePath) throws IOException {
        // The output path is derived from the source, and the .gz file is deleted after success.
        return doUnGzip(filePath, null, true, UnzipOption.builder().build());
    }

    /**
     * use gzip to uncompress file.
     *
     * @param filePath input file path
     * @param option unzip option
     * @return uncompressed file path
     * @throws IOException IOException
     */
    public static Path unGzip(Path filePath, UnzipOption option) throws IOException {
        return doUnGzip(filePath, null, true, option);
    }

    /**
     * use gzip to uncompress file.
     *
     * @param filePath input file path
     * @param targetPath output unzip file path
     * @param ifDeleteSrc indicate that when the decompression is successful, whether the source
     *     file is deleted. if true, delete source file; if false, keep sourcefile;
     * @param option unzip option
     * @return uncompressed file path
     * @throws IOException IOException
     */
    public static Path unGzip(Path filePath, Path targetPath, boolean ifDeleteSrc,
        UnzipOption option) throws IOException {
        return doUnGzip(filePath, targetPath, ifDeleteSrc, option);
    }

    /**
     * use gzip to uncompress input stream data and output to output stream
     *
     * @param in input stream
     * @param out output stream
     * @param option unzip option
     * @throws IOException IOException
     */
    public static void doUncompress(InputStream in, OutputStream out, UnzipOption option)
        throws IOException {
        // Running total of uncompressed bytes, kept as a long so large streams do not overflow it.
        long tempSize = 0L;
        try (GZIPInputStream gzipIn = new GZIPInputStream(in)) {
            byte[] buffer = new byte[GZIP_BYTE_LEN];
            int len = gzipIn.read(buffer);
            while (len > 0) {
                tempSize += len;
                // The limit is checked before each write, so out never receives more than
                // getMaxSize() bytes. With a limit of 2048 and 1024-byte reads, a 3000-byte
                // payload writes two chunks; the third read brings the total to 3000 > 2048 and
                // throws.
                if (tempSize > option.getMaxSize()) {
                    throw new IOException("GUnzip file size error");
                }
                out.write(buffer, 0, len);
                len = gzipIn.read(buffer);
            }
        }
    }

    /**
     * Shared body of every file-based unGzip overload.
     */
    private static Path doUnGzip(Path filePath, Path targetPath, boolean ifDeleteSrc,
        UnzipOption option) throws IOException {
        Objects.requireNonNull(filePath, SOURCE_PATH_TIP);
        // A path with a ".." segment is refused before any file is opened.
        if (PathUtils.hasRelativePath(filePath.toString())) {
            throw new IOException("relative file path is forbidden.");
        }
        File gzipFile = filePath.toFile();
        // Only an existing regular file whose path ends in ".gz" is accepted.
        checkGzipFile(gzipFile);
        Path entryPath;
        if (targetPath == null) {
            // With no target, the output goes beside the input without the suffix, e.g.
            // "/d/a.log.gz" becomes "/d/a.log".
            entryPath = Paths.get(gzipFile.getPath().replace(GZIP_SUFFIX, ""));
        } else {
            // With a target, only the file name is kept, e.g. target "/out" and "a.log.gz" give
            // "/out/a.log".
            entryPath = Paths.get(targetPath + File.separator + gzipFile.getName()
                .replace(GZIP_SUFFIX, ""));
        }
        try (InputStream in = Files.newInputStream(gzipFile.toPath());
            OutputStream out = Files.newOutputStream(entryPath)) {
            doUncompress(in, out, option);
            // The source is removed only if doUncompress returned. A size-limit failure keeps the
            // source and leaves a partly written output file.
            if (ifDeleteSrc) {
                Files.delete(gzipFile.toPath());
            }
        }
        return entryPath;
    }

    private static void checkFile(File file) throws FileNotFoundException {
        // Directories are rejected as well. Files.exists follows links, so a link to a regular
        // file passes.
        if (!Files.exists(file.toPath()) || !file.isFile()) {
            throw new FileNotFoundException("File doesn't exist.");
        }
    }

    private static void checkGzipFile(File file) throws FileNotFoundException {
        if (!file.exists() || !file.isFile() || !file.getPath().endsWith(GZIP_SUFFIX)) {
            throw new FileNotFoundException("File doesn't exist or it isn't a gzip file.");
        }
    }
}
