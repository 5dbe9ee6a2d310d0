package com.huawei.baize.base.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.apache.commons.io.IOUtils;

/**
 * Utils to read from bounded input stream.
 */
public final class BoundedInputStreamReaderUtils {
    /**
     * Static helper holder; it cannot be instantiated.
     */
    private BoundedInputStreamReaderUtils() {

    }

    /**
     * Reads the whole file into a new String. If the file size exceeds the limit, throws
     * BaizeSizeExceededIOException.
     *
     * @param path The path of the file to read.
     * @param maxSizeInByte The max size (in byte) of the file that can be read. If the size of the file exceeds
     *        the max size, throws BaizeSizeExceededIOException while reading
     * @return The String which contains the content of the file.
     * @throws IOException If open file or read error..
     */
    public static String readString(@NonNull Path path, long maxSizeInByte) throws IOException {
        // The stream opened here is closed by the delegate, because BoundedInputStream closes its
        // source by default.
        return readString(Files.newInputStream(path), maxSizeInByte);
    }

    /**
     * Reads the whole InputStream into a new String. If the bytes been read exceed the limit,
     * throws IOException while reading.
     *
     * @param inputStream The InputStream to read.
     * @param maxSizeInByte The max size (in byte) of the stream that can be read. If the size of the stream exceeds
     *        the max size, throws BaizeSizeExceededIOException while reading
     * @return The String which contains the content of the stream.
     * @throws IOException If open file or read error..
     */
    public static String readString(@NonNull InputStream inputStream, long maxSizeInByte) throws IOException {
        // Closing bis also closes inputStream, so the caller's stream is closed on both return and
        // failure. The limit counts bytes, so a multi-byte UTF-8 character counts by its bytes.
        // Decoding is always UTF-8, whatever the platform charset.
        try (BoundedInputStream bis = new BoundedInputStream(inputStream, maxSizeInByte);
             InputStreamReader isr = new InputStreamReader(bis, StandardCharsets.UTF_8);
             StringWriter sw = new StringWriter()) {
            // An oversized input fails here with BaizeSizeExceededIOException, and nothing that
            // was read is returned.
            IOUtils.copy(isr, sw);
            return sw.toString();
        }
    }

    /**
     * Reads all lines of the file into a new list. If the file size exceeds the limit, throws
     * BaizeSizeExceededIOException.
     *
     * @param path The path of the file to read.
     * @param maxSizeInByte The max size (in byte) of the file that can be read. If the size of the file exceeds
     *        the max size, throws BaizeSizeExceededIOException while reading
     * @return The lines of the file.
     * @throws IOException If open file or read error..
     */
    public static List<String> readAllLines(@NonNull Path path, long maxSizeInByte) throws IOException {
        return readAllLines(Files.newInputStream(path), maxSizeInByte);
    }

    /**
     * Reads all lines of the InputStream into a new list. If the bytes been read exceed the limit,
     * throws IOException while reading.
     *
     * @param inputStream The InputStream to read.
     * @param maxSizeInByte The max size (in byte) of the stream that can be read. If the size of the stream exceeds
     *        the max size, throws BaizeSizeExceededIOException while reading
     * @return The lines of the stream.
     * @throws IOException If open file or read error..
     */
    public static List<String> readAllLines(@NonNull InputStream inputStream, long maxSizeInByte) throws IOException {
        // Same close and limit rules as readString: the caller's stream is closed, and the limit
        // is in bytes.
        try (BoundedInputStream bis = new BoundedInputStream(inputStream, maxSizeInByte);
             InputStreamReader isr = new InputStreamReader(bis, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(isr)) {
            List<String> lines = new ArrayList<>();
            // readLine strips line terminators. An empty stream gives an empty list, and a
            // trailing newline adds no empty last line.
            String line = reader.readLine();
            while (line != null) {
                lines.add(line);
                line = reader.readLine();
            }

            return lines;
        }
    }
}
