/*
 * Each constant pairs a command string from getCmd with one call on the shared ArbEncryption
 * instance and returns that call's code (0 success, 1 failure). The key commands ignore the
 * parameter map; update_cipher reads "target" and "pwd", update_cipher_from_kmc1 reads "target".
 * Empty parameters throw CmdTaskException before any encryption work starts. A success line is
 * printed only for the two per-target updates.
 */
package com.huawei.aamonitor.util.encryption;

import com.huawei.aamonitor.util.StringUtils;
import com.huawei.aamonitor.util.SystemToolUtil;
import com.huawei.aamonitor.util.task.CmdTask;
import com.huawei.aamonitor.util.task.CmdTaskException;

import java.util.Map;

/**
 * aam encryption util task
 *
 */
public enum ArbEncryptionCmdTask implements CmdTask {
    GENERATE_CIPHER_KEYS {
        @Override
        public String getCmd() {
            return "generate_cipher_keys";
        }

        @Override
        public int execute(Map<String, String> params) throws CmdTaskException {
            return ArbEncryption.getInstance().generateCipherKeys();
        }
    },
    UPDATE_CIPHER_KEYS {
        @Override
        public String getCmd() {
            return "update_cipher_keys";
        }

        @Override
        public int execute(Map<String, String> params) throws CmdTaskException {
            return ArbEncryption.getInstance().updateCipherKeys();
        }
    },
    UPDATE_CIPHER {
        @Override
        public String getCmd() {
            return "update_cipher";
        }

        @Override
        public int execute(Map<String, String> params) throws CmdTaskException {
            // Both values are read from the caller's map under the keys declared at the end of the
            // enum and checked before the singleton is touched.
            String target = params.get(AAM_UPDATE_CIPHER_CMD_TARGET);
            String pwd = params.get(AAM_UPDATE_CIPHER_CMD_PWD);

            if (StringUtils.isEmpty(pwd) || StringUtils.isEmpty(target)) {
                throw new CmdTaskException("invalid params");
            }

            int result = ArbEncryption.getInstance().updateCipher(target, pwd);
            if (result == 0) {
                SystemToolUtil.println("update cipher success.");
            }
            return result;
        }
    },
    UPDATE_CIPHER_FROM_KMC1 {
        @Override
        public String getCmd() {
            return "update_cipher_from_kmc1";
        }

        @Override
        public int execute(Map<String, String> params) throws CmdTaskException {
            String target = params.get(AAM_UPDATE_CIPHER_CMD_TARGET);

            if (StringUtils.isEmpty(target)) {
                throw new CmdTaskException("invalid params");
            }

            int result = ArbEncryption.getInstance().updateCipherFromKMC1(target);
            if (result == 0) {
                SystemToolUtil.println("update cipher from KMC1.0 success.");
            }
            return result;
        }
    };

    /**
     * Map keys read by UPDATE_CIPHER and UPDATE_CIPHER_FROM_KMC1.
     */
    private static final String AAM_UPDATE_CIPHER_CMD_PWD = "pwd";
    private static final String AAM_UPDATE_CIPHER_CMD_TARGET = "target";
}
