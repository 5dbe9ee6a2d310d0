/*
 * Computes an HMAC over the start of a file through CipherManager, using the key name
 * "datasign_local".
 */
package com.huawei.bsp.biz.audit.gapi.local;

import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.CipherUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class DigestUtils {

    static byte[] getKmcDigest(String filePath) throws IOException {
        File file = new File(filePath);
        try (FileInputStream fileInputStream = new FileInputStream(file);) {
            byte[] buffer = new byte[1024];
            // A single read of at most 1024 bytes. The whole 1024-byte buffer is passed on, so for
            // shorter files the unused tail stays zero.
            int len = fileInputStream.read(buffer, 0, 1024);
            if (len <= 0) {
                // This IOException is caught by the generic handler below and wrapped again as
                // "hmac digest exception."
                throw new IOException("Has nothing is file:" + file.getName());
            }

            return CipherManager.getInstance().hmacByteV2(CipherUtil.decodePlainText(buffer),
                    "datasign_local");
        } catch (CipherException e) {
            throw new IOException("hmac digest failed.", e);
        } catch (Exception e) {
            throw new IOException("hmac digest exception.", e);
        }
    }
}
