/*
 * Command task "sync_dr_ha" that pushes the etcd keystore and truststore passwords to a DR/HA peer
 * by running a shell script. execute validates the four parameters, then syncDrHaCipher walks the
 * two targets in order. For each target, syncDrHaCipherByTarget decrypts the matching stored
 * cipher, and executorRemoteModifyHa runs bash modify_dr_ha.sh. The script gets the OMP IP, login
 * user and target name as arguments, and the two login passwords plus the decrypted password as
 * separate parameters. Each step returns 0 for success or 1 for failure, and the first failure
 * ends the run.
 */
package com.huawei.aamonitor.cert.executor;

import com.huawei.aamonitor.util.EnvsUtil;
import com.huawei.aamonitor.util.StringUtils;
import com.huawei.aamonitor.util.SystemToolUtil;
import com.huawei.aamonitor.util.cmd.impl.DefaultCmdExecutor;
import com.huawei.aamonitor.util.cmd.model.CmdResult;
import com.huawei.aamonitor.util.encryption.ArbCipher;
import com.huawei.aamonitor.util.encryption.ArbEncryption;
import com.huawei.aamonitor.util.encryption.base.CryptUtil;
import com.huawei.aamonitor.util.task.CmdTask;
import com.huawei.aamonitor.util.task.CmdTaskException;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

// sync_dr_ha <omp> <login> <pwd> <ossadmPwd>
public class SyncDRHaCmdTask implements CmdTask {
    /**
     * Passed as the timeout to executeShell for each script run.
     */
    private static final int CMD_TIMEOUT = 30000;

    private static final String CMD = "sync_dr_ha";
    private static final String CMD_KEY_OMP_IP = "omp";
    private static final String CMD_KEY_LOGIN_USER = "login";
    private static final String CMD_KEY_LOGIN_PWD = "pwd";
    private static final String CMD_KEY_LOGIN_OSSADM_PWD = "ossadmPwd";

    private static final String SYNC_TARGET_ETCD_PWD_OF_KS = "etcd_pwd_of_ks";
    private static final String SYNC_TARGET_ETCD_PWD_OF_TS = "etcd_pwd_of_ts";

    private static final String SHELL_RUN_PRE = "bash";
    /**
     * Evaluated once, when the class loads, from the monitor root at that time; it also serves as
     * the script's working directory.
     */
    private static final String WORK_PATH_NAME = EnvsUtil.getMonitorRoot() + "/script"; // 模块脚本路径
    private static final String MODIFY_SHELL_PATH_NAME =
        WORK_PATH_NAME + File.separator + "modify_dr_ha.sh"; // 更新DR HA的脚本

    @Override
    public String getCmd() {
        return CMD;
    }

    @Override
    public int execute(Map<String, String> params) throws CmdTaskException {
        String ompIp = params.get(CMD_KEY_OMP_IP);
        String loginUser = params.get(CMD_KEY_LOGIN_USER);
        String loginPwd = params.get(CMD_KEY_LOGIN_PWD);
        String ossadmPwd = params.get(CMD_KEY_LOGIN_OSSADM_PWD);
        // A missing key yields null from the map; all four values must pass the isEmpty check
        // before any script runs.
        if (StringUtils.isEmpty(ompIp) || StringUtils.isEmpty(loginUser)
            || StringUtils.isEmpty(loginPwd) || StringUtils.isEmpty(ossadmPwd)) {
            throw new CmdTaskException("invalid task params");
        }

        return syncDrHaCipher(ompIp, loginUser, loginPwd, ossadmPwd);
    }

    private int syncDrHaCipher(String ompIp, String loginUser, String loginPwd, String ossadmPwd) {
        // The two arrays are parallel: the target name at index i goes with the cipher at index i,
        // keystore first and truststore second.
        String[] targets = {SYNC_TARGET_ETCD_PWD_OF_KS, SYNC_TARGET_ETCD_PWD_OF_TS};
        ArbCipher[] ciphers = {ArbCipher.AAM_ETCD_KEYSTORE_PHASE, ArbCipher.AAM_ETCD_TRUSTSTORE_PHASE};
        // 按顺序逐个同步, 遇到失败立即返回
        for (int i = 0; i < targets.length; i++) {
            List<String> commands = Arrays.asList(SHELL_RUN_PRE, MODIFY_SHELL_PATH_NAME,
                ompIp, loginUser, targets[i]);

            int result = syncDrHaCipherByTarget(commands, ciphers[i], loginPwd, ossadmPwd);
            if (result != 0) {
                return result;
            }
        }

        return 0;
    }

    private int syncDrHaCipherByTarget(List<String> commands, ArbCipher arbCipher, String loginPwd, String ossadmPwd) {
        String cipher = arbCipher.getCipher();
        // A null from decrypt counts as failure with status 1, and the script is not run for this
        // target.
        char[] pwd = ArbEncryption.getInstance().decrypt(cipher.toCharArray());
        if (pwd == null) {
            SystemToolUtil.println("decrypt " + arbCipher.name() + " error.");
            return 1;
        }
        try {
            return executorRemoteModifyHa(commands, new String(pwd), loginPwd, ossadmPwd);
        } finally {
            // Runs even if the script call throws, so the decrypted char array is zeroed on every
            // path.
            CryptUtil.fillZero(pwd);
        }
    }

    private int executorRemoteModifyHa(List<String> commands, String pwd, String loginPwd, String ossadmPwd) {
        // executeShell receives these three values in this order, apart from the command-line
        // arguments held in commands.
        List<String> params = Arrays.asList(loginPwd, ossadmPwd, pwd);
        CmdResult cmdResult = DefaultCmdExecutor.instance()
            .executeShell(commands, params, "", CMD_TIMEOUT, WORK_PATH_NAME);
        // The return code is compared as the string "0"; any other code, including null, maps to
        // 1.
        if ("0".equals(cmdResult.getRetCode())) {
            return  0;
        } else {
            SystemToolUtil.println("execute modify ha failed.");
            return 1;
        }
    }
}
