package com.huawei.aamonitor.util;

import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.file.AAMSecureFileUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * CertificateUtils
 *
 * 证书工具类
 *
 */
public final class CertificateUtils
{
    private CertificateUtils()
    {
    }

    /**
     * 查询 X509位证书期限
     * @param path 证书文件地址
     * @return 截止时间戳
     * @throws FileException FileException
     * @throws CertException CertException
     */
    public static long getX509CertificateDeadline(String path) throws FileException, CertException
    {
        return CertificateUtils.getX509CertInfo(path).getNotAfter().getTime();
    }

    /**
     * 查询JKS证书期限
     *
     * @param path 证书文件地址
     * @param password JKS文件密码
     * @return 截止时间戳
     * @throws FileException FileException
     * @throws CertException CertException
     */
    public static long getJKSCertificateDeadline(String path, char[] password) throws FileException, CertException
    {
        if (!AAMSecureFileUtil.isInSecureDirWithoutInput(path))
        {
            Arrays.fill(password, '\u0000');
            throw new FileException("certifiacte not in secure path");
        }
        try (InputStream in = Files.newInputStream(Paths.get(path)))
        {
            KeyStore inputKeyStore = KeyStore.getInstance("JKS");
            inputKeyStore.load(in, password);

            Enumeration<String> aliases = inputKeyStore.aliases();
            if (!aliases.hasMoreElements())
            {
                throw new CertException("parse X509 certficate failed");
            }
            String alias = aliases.nextElement();
            Certificate certificate = inputKeyStore.getCertificate(alias);
            if (!(certificate instanceof X509Certificate))
            {
                throw new CertException("parse X509 certficate failed");
            }
            X509Certificate oCert = (X509Certificate) certificate;
            return oCert.getNotAfter().getTime();
        }
        catch (IOException e)
        {
            throw new FileException("failed to load certificate", ExceptionStackLogger.getCallStack(e));
        }
        catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e)
        {
            throw new CertException("parse JKS certificate failed", ExceptionStackLogger.getCallStack(e));
        }
        finally
        {
            Arrays.fill(password, '\u0000');
        }
    }

    /**
     * 查询并校验X509证书
     *
     * @param path 证书路径
     * @return 证书
     */
    public static X509Certificate getX509CertInfo(String path) throws FileException, CertException
    {
        if (!AAMSecureFileUtil.isInSecureDirWithoutInput(path))
        {
            throw new FileException("certificate not in secure path");
        }
        try (InputStream in = Files.newInputStream(Paths.get(path)))
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate certificate = cf.generateCertificate(in);
            if (!(certificate instanceof X509Certificate))
            {
                throw new CertException("parse X509 certficate failed");
            }
            X509Certificate x509Cert = (X509Certificate) certificate;
            x509Cert.checkValidity();
            return x509Cert;
        }
        catch (FileNotFoundException fileNotFoundException)
        {
            throw new FileException("failed to query certificate");
        }
        catch (IOException fileLoadException)
        {
            throw new FileException("failed to load certificate", ExceptionStackLogger.getCallStack(fileLoadException));
        }
        catch (CertificateExpiredException certificateExpiredException)
        {
            throw new CertException("certificate expired", ExceptionStackLogger.getCallStack(certificateExpiredException));
        }
        catch (CertificateNotYetValidException certificateNotYetValidException)
        {
            throw new CertException("certificate not valid", ExceptionStackLogger.getCallStack(certificateNotYetValidException));
        }
        catch (CertificateException certificateException)
        {
            throw new CertException("certificate exception", ExceptionStackLogger.getCallStack(certificateException));
        }
    }
}
