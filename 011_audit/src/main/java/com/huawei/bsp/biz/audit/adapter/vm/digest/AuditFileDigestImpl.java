/*
 * Computes and checks HMAC digests over batches of audit records, using the key named
 * datasign_local through CipherManager. getRecordByte joins a batch into one buffer. digestData
 * produces the HMAC over that buffer. checkDigestLength reads the stored digest that follows a
 * batch from the stream, choosing the layout by file version, checks it, and returns how many
 * bytes it consumed.
 */
package com.huawei.bsp.biz.audit.adapter.vm.digest;

import com.huawei.bsp.biz.audit.api.AuditFileDigest;
import com.huawei.bsp.biz.audit.gapi.local.Utils;
import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.CipherUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class AuditFileDigestImpl implements AuditFileDigest {
    private static final OssLog LOGGER = OssLogFactory.getLogger(AuditFileDigestImpl.class);

    /**
     * The same key name is used to produce and to verify, so digests written under one name verify
     * only under that name.
     */
    private static final String SECRET_NAME = "datasign_local";

    @Override
    public byte[] digestData(List<byte[]> recordList, int byteCount) throws IOException {
        try {
            byte[] recordByte = getRecordByte(recordList, byteCount);
            // CipherException is wrapped, so callers of this method see only IOException.
            return CipherManager.getInstance().hmacByteV2(CipherUtil.decodePlainText(recordByte), SECRET_NAME);
        } catch (CipherException e) {
            throw new IOException("datasign encrypt failed.", e);
        }
    }

    @Override
    public int checkDigestLength(FileInputStream inputStream, List<byte[]> recordList, int byteCount, int counter,
                                 byte[] fileVersion) throws CipherException, IOException {
        int totalDigestLength;
        // The return value is the number of stream bytes this digest occupied: the fixed old
        // length, 136 in the KMC fallback, or the stored length plus the 4-byte prefix (a stored
        // length of 64 gives 68).
        byte[] recordByte = getRecordByte(recordList, byteCount);
        // Versions are compared by content; a version matching neither throws before anything is
        // read from the stream.
        if (Arrays.equals(Utils.getOldSupportVersion(), fileVersion)) {
            totalDigestLength = readAndCheckOldVersionDigest(inputStream, recordByte, counter);
        } else if (Arrays.equals(Utils.getNewSupportVersion(), fileVersion)) {
            // the new version stores a 4-byte length prefix before the digest
            totalDigestLength = readAndCheckNewVersionDigest(inputStream, recordByte, counter) + 4;
        } else {
            throw new IOException("file version is not correct");
        }
        return totalDigestLength;

    }

    private byte[] getRecordByte(List<byte[]> recordList, int byteCount) {
        // A zero count or an empty list yields null, which isPassCheckDigest later rejects with an
        // exception.
        if (byteCount == 0 || recordList.isEmpty()) {
            return null;
        }
        int destPos = 0;
        // byteCount must be at least the sum of the record lengths: records of 3 and 5 bytes with
        // byteCount 8 fill one 8-byte array. A larger count leaves trailing zeros, and a smaller
        // one makes arraycopy throw.
        byte[] result = new byte[byteCount];
        for (byte[] record : recordList) {
            System.arraycopy(record, 0, result, destPos, record.length);
            destPos += record.length;
        }
        return result;
    }

    private int readAndCheckNewVersionDigest(FileInputStream inputStream, byte[] recordByte, int counter)
            throws CipherException, IOException {
        byte[] digestBuffer = new byte[4];
        if (inputStream.read(digestBuffer) != digestBuffer.length) {
            throw new CipherException("digest length is not enough");
        }
        int digestLength = Utils.byteArrayToInt(digestBuffer);
        // A negative prefix, or one larger than available() reports, is rejected before the array
        // is allocated.
        if (digestLength < 0 || digestLength > inputStream.available()) {
            throw new CipherException("digest length is not enough");
        }
        byte[] digestData = new byte[digestLength];
        // A single read that returns fewer bytes than requested is treated as a truncated digest.
        if (inputStream.read(digestData) != digestData.length) {
            throw new CipherException("digest length is not enough");
        }
        if (isPassCheckDigest(recordByte, digestData)) {
            return digestLength;
        }
        throw new CipherException("digest error in count:" + counter);
    }

    private int readAndCheckOldVersionDigest(FileInputStream inputStream, byte[] recordByte, int counter)
            throws CipherException, IOException {
        // The old layout has no length prefix; exactly getDigestLength bytes are read.
        int digestLength = Utils.getDigestLength();
        byte[] digestData = new byte[digestLength];
        if (inputStream.read(digestData) != digestData.length) {
            throw new CipherException("digest length is not enough");
        }
        if (isPassCheckDigest(recordByte, digestData)) {
            return digestLength;
        }
        // Outside KMC mode a mismatch fails at once; in KMC mode the stored digest may continue
        // for 32 more bytes.
        if (!Utils.isKmcMode()) {
            throw new CipherException("digest error in count:" + counter);
        }
        // in KMC mode the digest is longer; read the remaining bytes and retry
        digestLength = 136;
        byte[] kmcDigestData = new byte[136];
        // The candidate is the bytes already read followed by 32 more; it is filled exactly when
        // getDigestLength is 104, and the return of 136 then counts every byte consumed.
        System.arraycopy(digestData, 0, kmcDigestData, 0, digestData.length);
        int diffDigestLength = 32;
        byte[] diffDigestData = new byte[diffDigestLength];
        if (inputStream.read(diffDigestData) != diffDigestData.length) {
            throw new CipherException("digest length is not enough");
        }
        System.arraycopy(diffDigestData, 0, kmcDigestData, digestData.length, diffDigestData.length);
        if (isPassCheckDigest(recordByte, kmcDigestData)) {
            return digestLength;
        }
        throw new CipherException("digest error in count:" + counter);
    }

    /**
     * return true if pass check
     */
    private boolean isPassCheckDigest(byte[] recordByte, byte[] digestData) throws CipherException {
        if (recordByte == null) {
            // A missing record buffer is an error rather than a mismatch, so an empty batch never
            // passes the check.
            throw new CipherException("recordByte is empty");
        }
        try {
            return CipherManager.getInstance().hmacVerifyV2(digestData, CipherUtil.decodePlainText(recordByte),
                    SECRET_NAME);
        } catch (CipherException e) {
            // A CipherException during verification is logged and turned into false, so callers
            // report it with their own "digest error in count" message.
            LOGGER.error("digest exception", e.getClass().getName());
        }
        return false;
    }
}
