/*
 * Gives every certificate handler one template. Each public lifecycle method is final and calls a
 * matching protected hook that the subclass implements. It turns the hook's FileException or
 * PwdException into a CertException naming the operation and the handler, and prints a success
 * line only when the hook returns. It also supplies helpers the hooks share: writing the handler's
 * fixed script text to a temporary .sh file, running it with a list of inputs, failing on a
 * non-zero return code, and encrypting or decrypting passwords with ArbEncryption. A typical
 * generate hook calls generateExecFile, then initShellInputParams, appends its own values, and
 * passes both to generate(String, List).
 */
package com.huawei.aamonitor.cert.mgmt;

import com.huawei.aamonitor.cert.constant.CertConstant;
import com.huawei.aamonitor.cert.util.CertPathUtil;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.exception.PwdException;
import com.huawei.aamonitor.util.EnvsUtil;
import com.huawei.aamonitor.util.ExceptionStackLogger;
import com.huawei.aamonitor.util.SystemToolUtil;
import com.huawei.aamonitor.util.cmd.CmdAgentUtil;
import com.huawei.aamonitor.util.cmd.model.CmdResult;
import com.huawei.aamonitor.util.encryption.ArbEncryption;
import com.huawei.aamonitor.util.file.AAMFileUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 证书管理基类，所有证书都要实现对应备份与替换的方法
 * 提供公共的工具方法供证书管理实现类使用
 *
 */
public abstract class CommonCertMgmt implements BaseCertMgmt {

    private static final String SUCCESS = "success";

    private static final String FAILED = "failed";

    /**
     * Handler label, such as "CA", used in every success line and exception message.
     */
    protected final String name;

    /**
     * Runs the script file with the given inputs through CmdAgentUtil, bounded by
     * CertConstant.CMD_TIME_OUT.
     */
    private CmdResult exec(String shellFilePath, List<String> pipInputs) {
        CmdAgentUtil execute = new CmdAgentUtil();
        return execute.executeScript(pipInputs, shellFilePath, CertConstant.CMD_TIME_OUT);
    }

    private void handleCmdResult(CmdResult result) throws CertException {
        // Only the exact return code "0" counts as success; any other code raises CertException.
        if (!"0".equals(result.getRetCode())) {
            throw new CertException("execute command ", FAILED);
        }
    }

    /**
     * 初始化命令参数，ETCD_ROOT和AAM_ROOT必须全部支持
     *
     * @return 参数列表
     */
    protected final List<String> initShellInputParams() {
        // Every script receives the ETCD root first and the monitor root second, and subclasses
        // append their own values after these two. A new mutable list is returned on each call, so
        // callers can add to it.
        return new ArrayList<>(Arrays.asList(EnvsUtil.getEtcdRoot(),
                EnvsUtil.getMonitorRoot()));
    }

    /**
     * 解密密码
     *
     * @param encryptedPwd 需要解密的加密密码
     * @return 返回解密后字符串
     * @throws PwdException 解密报错
     */
    protected final char[] getDecodePwd(String encryptedPwd) throws PwdException {
        // Null is rejected before decryption, and a null result from decrypt is reported as a
        // failed decrypt. The returned array holds the clear password; the callers shown wipe it
        // with Arrays.fill once it has been used.
        if (encryptedPwd == null) {
            throw new PwdException("encrypted pwd is null, decrypt failed");
        }
        char[] passwd = ArbEncryption.getInstance().decrypt(encryptedPwd.toCharArray());
        if (passwd == null) {
            throw new PwdException("decrypt", FAILED);
        }
        return passwd;
    }

    /**
     * 加密密码
     *
     * @param pwd 需要加密的原始密码
     * @return 返回加密后字符串
     * @throws PwdException 加密报错
     */
    protected final String getEncodePwd(char[] pwd) throws PwdException {
        String encryptedPwd = ArbEncryption.getInstance().encrypt(pwd);
        // A null result from the encryptor becomes PwdException, so callers never receive null.
        if (encryptedPwd == null) {
            throw new PwdException("encrypt", FAILED);
        }
        return encryptedPwd;
    }

    /**
     * 生成证书
     *
     * @param tmpExecFile shell脚本位置
     * @param list 命令参数列表
     * @throws CertException 证书管理报错
     */
    protected final void generate(String tmpExecFile, List<String> list) throws CertException {
        CmdResult result = exec(tmpExecFile, list);
        try {
            handleCmdResult(result);
        } finally {
            try {
                AAMFileUtil.delete(tmpExecFile);
            } catch (FileException e) {
                SystemToolUtil.println("delete execution filefailed");
            }
        }
    }

    /**
     * generate0 may also throw CertException, which generate passes on as it is instead of
     * wrapping it.
     */
    protected abstract void generate0() throws CertException, PwdException, FileException;

    /**
     * 创建临时命令执行文件
     *
     * @return 文件名称
     * @throws CertException 证书管理异常
     */
    protected final String generateExecFile() throws CertException {
        try {
            // The file name is the current time in milliseconds plus .sh, placed in the tool's
            // temporary folder. The full path returned is what generate(String, List) runs and
            // then deletes.
            String tmpExecFile = MessageFormat.format("{0}.sh", System.currentTimeMillis());
            AAMFileUtil.writeStringToFile(CertPathUtil.getTmpFolder(), tmpExecFile, execCommand);
            return CertPathUtil.getTmpFolder() + File.separator + tmpExecFile;
        } catch (FileException e) {
            throw new CertException("generate", name, "command", FAILED, ExceptionStackLogger.getCallStack(e));
        }
    }

    @Override
    public final void backup() throws CertException {
        try {
            backup0();
        } catch (FileException e) {
            throw new CertException("backup", name, FAILED, ExceptionStackLogger.getCallStack(e));
        }

        SystemToolUtil.println("backup " + name + " " + SUCCESS);
    }

    /**
     * 备份
     *
     * @throws FileException 文件操作异常
     */
    protected abstract void backup0() throws FileException;

    /**
     * 生成密钥manifest记录
     *
     * @param key 密钥密文
     * @throws CertException 系统异常
     * @throws PwdException 密码操作异常
     */
    protected abstract void saveManifest(String key) throws CertException, PwdException;

    /**
     * 检查ca是否存在
     *
     * @throws FileException 证书管理异常
     */
    protected abstract void checkCertEmpty() throws FileException;

    @Override
    public final void generate() throws CertException {
        try {
            // checkCertEmpty runs before generate0, so a handler can refuse to overwrite an
            // existing file; its FileException surfaces as a generate failure.
            checkCertEmpty();
            generate0();
        } catch (FileException | PwdException e) {
            throw new CertException(e, "generate", name, FAILED);
        }
        SystemToolUtil.println("generate " + name + " " + SUCCESS);
    }

    @Override
    public final void clear() throws CertException {
        try {
            clear0();
        } catch (FileException e) {
            throw new CertException(e, "clear", name, FAILED);
        }
        SystemToolUtil.println("clear " + name + " " + SUCCESS);
    }

    /**
     * 清理文件
     *
     * @throws FileException 文件操作异常
     */
    protected abstract void clear0() throws FileException;

    @Override
    public final void revert() throws CertException {
        try {
            revert0();
        } catch (FileException e) {
            throw new CertException(e, "revert", name, FAILED);
        }
        SystemToolUtil.println("revert " + name + " " + SUCCESS);
    }

    /**
     * 还原备份文件到etcd配置文件目录
     *
     * @throws FileException 文件操作异常
     */
    protected abstract void revert0() throws FileException;

    @Override
    public final void clearBackup() throws CertException {
        try {
            clearBackup0();
        } catch (FileException e) {
            throw new CertException(e, "clearBackup", name, FAILED);
        }
        SystemToolUtil.println("clearBackup " + name + " " + SUCCESS);
    }

    /**
     * 清理备份文件
     *
     * @throws FileException 文件操作异常
     */
    protected abstract void clearBackup0() throws FileException;

    @Override
    public final void replace() throws CertException {
        try {
            replace0();
        } catch (FileException | PwdException e) {
            throw new CertException(e, "replace", name, FAILED);
        }
        SystemToolUtil.println("replace " + name + " " + SUCCESS);
    }

    /**
     * replace0 may throw CertException directly, and replace lets it through unwrapped because it
     * catches only FileException and PwdException.
     */
    protected abstract void replace0() throws FileException, CertException, PwdException;

    /**
     * Script body written verbatim into each temporary .sh file by generateExecFile; it is fixed
     * per handler at construction.
     */
    private final String execCommand;

    /**
     * 构造方法
     *
     * @param name 证书名称
     * @param execCommand cer命令
     */
    public CommonCertMgmt(String name, String execCommand) {
        this.name = name;
        this.execCommand = execCommand;
    }
}
