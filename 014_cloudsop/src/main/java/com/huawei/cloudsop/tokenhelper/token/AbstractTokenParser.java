/*
 * Turns a CMS-signed token into its plain content by running `openssl cms -verify` as a child
 * process. The CA and signing certificate files it needs come from paths and certificate contents
 * that subclasses supply. Before parsing, the certificate files are written if either is missing.
 * If the first parse yields null, they are rewritten and the parse is tried once more. The token
 * is reshaped into a PEM block and fed to openssl's standard input, and standard output is
 * collected as the result.
 */
package com.huawei.cloudsop.tokenhelper.token;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.common.tokenhelper.util.file.SafeFileSystem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@Deprecated
public abstract class AbstractTokenParser {

    private static final OssLog LOGGER = OssLogFactory.getLog(AbstractTokenParser.class);

    /**
     * 文件权限
     */
    private static final String FILE_PERMISION = "600";

    /**
     * 目录权限
     */
    private static final String DIR_PERMISION = "700";

    /**
     * 时间阀值
     */
    private static final long CMD_WAILTING_TIME = 10000L;

    /**
     * Ca证书文件路径
     */
    abstract String getsCaPath();

    /**
     * 签名验签文件路径
     */
    abstract String getsSignPath();

    /**
     * 验签证书
     *
     * @return 证书内容
     */
    abstract Certificates getsCertificates();

    /**
     * Returns the verified content, or null if both attempts fail. A timeout returns "" rather
     * than null, so a timeout does not trigger the retry.
     */
    public String cmsToken2Plain(String cmstoken) throws ServiceException {
        String plain;

        // Certificates are written up front only when the CA file or the signing file is absent.
        if (!isCertFileExist()) {
            writeCertToFile();
        }

        try {
            plain = pareseToken(cmstoken, getsSignPath(), getsCaPath());
            if (plain == null) {
                LOGGER.warn("the parse token error, try again.");
                // Rewriting the certificate files before the second attempt replaces any stale or
                // damaged copies on disk with the current contents from getsCertificates.
                writeCertToFile();
                plain = pareseToken(cmstoken, getsSignPath(), getsCaPath());
            }
        } catch (ServiceException se) {
            LOGGER.warn("the parse token error, try again.");
            writeCertToFile();
            plain = pareseToken(cmstoken, getsSignPath(), getsCaPath());
        }

        return plain;
    }

    /* 判断证书文件是否存在 */
    private boolean isCertFileExist() {
        // Both files must exist. If only one is present, both are rewritten.
        return fileIsExits(getsCaPath()) && fileIsExits(getsSignPath());
    }

    /**
     * 获取证书并写入到文件中
     */
    private void writeCertToFile() {
        // A null certificate object writes nothing. A null or empty CA or signing string skips
        // only that file, leaving any existing copy unchanged.
        Certificates certificate = getsCertificates();
        if (certificate == null) {
            LOGGER.error("caCert is null or empty, no need to write!");
        } else {
            String caCert = certificate.getCa();
            String signCert = certificate.getSigningCert();

            if (caCert != null && !caCert.isEmpty()) {
                writeFile(caCert, getsCaPath());
            }
            if (signCert != null && !signCert.isEmpty()) {
                writeFile(signCert, getsSignPath());
            }
        }
    }

    /* call file.exists() */
    private boolean fileIsExits(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * 解析token得到明文
     */
    private String pareseToken(String cms, String signpath, String capath) throws ServiceException {
        BufferedReader readBuf = null;
        BufferedReader errorReadBuf = null;
        BufferedWriter writer = null;

        try {
            // No -in option is given, so openssl reads the PEM input from this process's standard
            // input, which the writer below supplies.
            String execData = "openssl cms -verify -certfile " + signpath + " -CAfile " + capath
                    + " -inform PEM -nosmimecap -nodetach -nocerts -noattr";
            Process verifyProcess = Runtime.getRuntime().exec(execData);
            readBuf = new BufferedReader(new InputStreamReader(verifyProcess.getInputStream(), StandardCharsets.UTF_8));
            errorReadBuf = new BufferedReader(
                    new InputStreamReader(verifyProcess.getErrorStream(), StandardCharsets.UTF_8));
            writer = new BufferedWriter(
                    new OutputStreamWriter(verifyProcess.getOutputStream(), StandardCharsets.UTF_8));
            // Closing the writer right after this signals end of input. Without it, openssl would
            // keep waiting and the read loop would never finish.
            writer.write(token2cms(cms));
            // 关闭输入流，使子进程读取到全部内容
            writer.close();
            // 先读完输出，输出超过管道缓冲区时子进程才不会阻塞
            StringBuilder strBuf = new StringBuilder();
            String line;
            while (null != (line = readBuf.readLine())) {
                strBuf.append(line);
            }
            // The wait starts only after standard output reaches end of stream, so the 10000 ms
            // limit covers only the time left after output ends.
            if (!verifyProcess.waitFor(CMD_WAILTING_TIME, TimeUnit.MILLISECONDS)) {
                LOGGER.error("pkiCms2Plain sub process timeout for ms: " + CMD_WAILTING_TIME);
                verifyProcess.destroyForcibly();
                return "";
            }

            int status = verifyProcess.exitValue();
            // A non-zero exit throws a ServiceException that the catch below turns into null,
            // which cmsToken2Plain treats as a reason to retry.
            if (status != 0) {
                LOGGER.error("pkiCms2Plain sub process error, for status is: " + status);
                throw new ServiceException("status is not zero");
            }

            // Only the first line of standard error is read, and only after the process has
            // exited.
            String error = errorReadBuf.readLine();
            if ("null".equals(error)) {
                LOGGER.error("process run fail");
                throw new ServiceException("readline error");
            }

            return strBuf.toString();

        } catch (InterruptedException e) {
            LOGGER.error("openssl cms interrupted.");
            return null;
        } catch (ServiceException e) {
            LOGGER.error("pkiCms2Plain Exception: process run exception, {}.", e.getMessage());
            return null;
        } catch (IOException e) {
            LOGGER.error("pkiCms2Plain Exception: read write exception.");
            return null;
        } finally {
            // The writer was already closed above; closing a Writer again has no effect.
            closeWriter(writer);
            closeReader(readBuf);
            closeReader(errorReadBuf);
        }
    }

    private String token2cms(String token) {
        // Every '-' becomes '/' before the text is split into lines. Example: a 130-character
        // token gives index 0 (0+64<130, chars 0–63), index 64 (128<130, chars 64–127), and index
        // 128 (192≥130, the last 2 chars). A token of exactly 64 characters yields one line. An
        // empty token yields only the BEGIN and END lines.
        String copyToken = token.replace('-', '/');
        StringBuilder fomattedToken = new StringBuilder();

        fomattedToken.append("-----BEGIN CMS-----\n");
        int lineLength = 64;

        for (int index = 0; index < copyToken.length(); index += lineLength) {
            if (index + lineLength < copyToken.length()) {
                fomattedToken.append(copyToken.substring(index, index + lineLength));
            } else {
                fomattedToken.append(copyToken.substring(index));
            }
            fomattedToken.append("\n");
        }

        fomattedToken.append("-----END CMS-----\n");
        return fomattedToken.toString();
    }

    /**
     * Close failures are logged and swallowed, so cleanup in a finally block never masks the
     * method's result.
     */
    private void closeReader(BufferedReader readBuf) {
        if (readBuf != null) {
            try {
                readBuf.close();
            } catch (IOException ex) {
                LOGGER.error("readBuf close failed.");
            }
        }
    }

    private void closeWriter(BufferedWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ex) {
                LOGGER.error("writer close failed.");
            }
        }
    }

    /**
     * Creates missing parent directories with mode 700 and a missing file with mode 600, then
     * writes the text. An existing file keeps its current permissions. Any IOException is logged
     * and not rethrown, so callers cannot tell whether the write succeeded.
     */
    private void writeFile(String text, String filePath) {
        try {
            File file = new File(filePath);

            // 创建文件和目录
            if ((file.getParentFile() != null) && !(file.getParentFile().exists())) {
                if (!file.getParentFile().mkdirs()) {
                    LOGGER.error("creat certificates dir faild");
                    throw new IOException("creat certificates dir faild");
                } else {
                    SafeFileSystem.setFilePermision(file.getParentFile().toPath(), DIR_PERMISION);
                }
                // After the parent directories are created, the certificate file is created inside
                // them and restricted before any content is written.
                if (!file.createNewFile()) {
                    LOGGER.error("creat new certificate file faild");
                    throw new IOException("creat new certificate file faild");
                } else {
                    SafeFileSystem.setFilePermision(file.toPath(), FILE_PERMISION);
                }
            } else if (!(file.exists())) {
                // Parent directories already exist here, so only the file itself may need
                // creating.
                if (!file.createNewFile()) {
                    LOGGER.error("creat new certificate file faild");
                    throw new IOException("creat new certificate file faild");
                } else {
                    SafeFileSystem.setFilePermision(file.toPath(), FILE_PERMISION);
                }
            }

            // 写入证书资源
            try (FileOutputStream out = new FileOutputStream(file)) {
                // FileOutputStream truncates the file first, so the new certificate text replaces
                // the old text entirely.
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ioException) {
            LOGGER.error("write file exception!", ioException);
        }
    }
}
