/*
 * Loads zip safety settings from an XML file into a static map keyed by configuration name, which
 * callers read through getConfigs. The first getInstance call reads the given path, or a default
 * file name when the path is empty. It parses the file with JAXB on top of a SAX reader from
 * SecureSAXReaderProvider and stores every parsed entry. Later getInstance calls return the same
 * instance and ignore their argument. Read and parse errors are only logged, leaving no entries
 * from that file, and setConfigs can add or replace entries afterwards.
 */
package com.huawei.baize.security.misc.compress;

import com.huawei.baize.resource.xml.security.SecureSAXReaderProvider;
import com.huawei.baize.security.misc.compress.entity.ZipSecureCfg;
import com.huawei.baize.security.misc.io.FileSecUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * <zip压缩文件安全配置加载>
 *
 * @see SecureConfig，ZipSecureCfg
 * 在压缩文件解析时需要根据配置文件中的压缩包大小，包文件数量等进行相应的安全判定
 * 需要读取配置文件来获得相应的值
 * <p>
 */
public final class SecureConfigLoader {
    private static final Logger LOG = LoggerFactory.getLogger(SecureConfigLoader.class);

    private static final String DEFAULT_CONFIG_FILE_PATH = "sec_compressConfig.xml";

    /**
     * Static and concurrent, so entries added through setConfigs are visible to every thread; a
     * later entry with the same name replaces the earlier one.
     */
    private static Map<String, ZipSecureCfg> configMap = new ConcurrentHashMap<>();

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed loader.
     */
    private static volatile SecureConfigLoader instance;

    private SecureConfigLoader(String configFilePath) {
        initZipFileConfig(configFilePath);
    }

    /**
     * Only the first call's path is used: getInstance("a.xml") followed by getInstance("b.xml")
     * returns the loader built from a.xml both times.
     */
    public static SecureConfigLoader getInstance(String configFilePath) {
        if (instance == null) {
            synchronized (SecureConfigLoader.class) {
                if (instance == null) {
                    instance = new SecureConfigLoader(configFilePath);
                }
            }
        }

        return instance;
    }

    public void setConfigs(List<ZipSecureCfg> cfgList) {
        if (cfgList != null) {
            for (ZipSecureCfg cfg : cfgList) {
                // Each configuration needs a non-null name, because ConcurrentHashMap rejects null
                // keys.
                configMap.put(cfg.getName(), cfg);
            }
        }
    }

    public Map<String, ZipSecureCfg> getConfigs() {
        // A read-only view of the live map, so later setConfigs calls show through it.
        return Collections.unmodifiableMap(configMap);
    }

    /**
     * <加载zip文件配置>
     *
     * @param configFilePath 配置文件路径，为空时使用默认配置文件
     */
    private void initZipFileConfig(String configFilePath) {
        List<ZipSecureCfg> cfgList = new ArrayList<>();
        if (SecureFileUtils.isEmpty(configFilePath)) {
            loadCfgSettings(cfgList, DEFAULT_CONFIG_FILE_PATH);
        } else {
            loadCfgSettings(cfgList, configFilePath);
        }
        setConfigs(cfgList);
    }

    /**
     * <根据配置的地址加载配置>
     *
     * @param cfgList        加载结果
     * @param configFilePath 配置文件路径
     */
    private void loadCfgSettings(List<ZipSecureCfg> cfgList, String configFilePath) {
        String xmlFile = SecureFileUtils.getConfigFile(configFilePath);
        try {
            loadInputStream(cfgList, Files.newInputStream(FileSecUtils.getFile(xmlFile).toPath()));
        } catch (IOException e) {
            // A missing or unreadable file is only logged, so the loader can start with no
            // configurations at all.
            LOG.error("load config file failed! {}", configFilePath);
        }

    }

    private void loadInputStream(List<ZipSecureCfg> cfgList, InputStream inputStream) {
        if (inputStream != null) {
            try {
                JAXBContext context = JAXBContext.newInstance(SecureConfig.class);
                Unmarshaller um = context.createUnmarshaller();

                // The SAX reader is handed to JAXB inside a SAXSource, so parsing goes through
                // this reader rather than JAXB's own default parser.
                XMLReader reader = SecureSAXReaderProvider.newSAXReader().getXMLReader();
                SecureConfig wrapper = (SecureConfig) um.unmarshal(new SAXSource(reader, new InputSource(inputStream)));
                cfgList.addAll(wrapper.getZipFileCfgs());
            } catch (JAXBException | SAXException e) {
                // Parse errors are logged without the exception, and cfgList is left as it was.
                LOG.error("unmarshal config file failed!");
            } finally {
                // The stream is closed in every case, including after a parse error.
                SecureFileUtils.close(inputStream);
            }
        }
    }
}
