/*
 * Checks the version tag at the head of an audit file against the two supported tags and passes
 * the rest of the file to FileLoader for consumption.
 */
package com.huawei.bsp.biz.audit.gapi.local;

import com.huawei.bsp.encrypt.cbb.CipherException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class VersionFileReader {
    private static final byte[] OLD_SUPPORT_VERSION = "@1.0".getBytes(StandardCharsets.UTF_8);
    private static final byte[] NEW_SUPPORT_VERSION = "@2.0".getBytes(StandardCharsets.UTF_8);

    byte[] getFileVersion(FileInputStream inputStream) {
        return FileLoader.readVersion(inputStream);
    }

    boolean isVersionCompatible(byte[] fileVersion) {
        // Exact byte match only; any other tag, or a null one, is incompatible.
        return Arrays.equals(OLD_SUPPORT_VERSION, fileVersion) || Arrays.equals(NEW_SUPPORT_VERSION, fileVersion);

    }

    void loadRecord(FileInputStream inputStream,
            long fileLength,
            File file,
            FileObjectReader.RecordConsumer consumer,
            byte[] fileVersion) throws IOException, CipherException {
        // The length passed on excludes the version tag's bytes, for example a 1004-byte file with
        // a 4-byte tag leaves 1000.
        FileLoader.readForConsume(inputStream, fileLength - fileVersion.length, file, consumer, fileVersion);
    }
}
