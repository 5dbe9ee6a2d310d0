/*
 * Reads and writes per-file metadata kept in a manifest.json inside the CA or SSL certificate
 * folder. The JSON holds a filelist object that maps each file name to a flat object of string
 * attributes, e.g. {"filelist":{"ca.cer":{"format":"PEM","storeType":"X509"}}}. The public getters
 * and savers only pick the folder and then delegate to one shared reader or one shared writer, and
 * each of those first refuses a manifest outside a secure directory. Saving creates an empty
 * manifest when none exists and replaces the whole entry for the named file.
 */
package com.huawei.aamonitor.cert.mgmt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.huawei.aamonitor.cert.util.CertPathUtil;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.ExceptionStackLogger;
import com.huawei.aamonitor.util.file.AAMFileUtil;
import com.huawei.aamonitor.util.file.AAMSecureFileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.naming.directory.NoSuchAttributeException;

import org.apache.commons.io.FileUtils;

/**
 * AAm CA manifest Mgmt
 *
 */
public final class CertManifestMgmt {
    /**
     * Top-level key under which all per-file entries live; both reading and saving reject a
     * manifest without it.
     */
    private static final String FILE_LIST = "filelist";

    private static final String MANIFEST_FILE = "manifest.json";

    private CertManifestMgmt() {}

    /**
     * get ssl manifest
     *
     * @param fileName file name
     * @param key key
     * @return value
     * @throws IOException io
     * @throws FileException file
     * @throws NoSuchAttributeException no key
     */
    public static String getSslManifest(String fileName, String key)
            throws IOException, FileException, NoSuchAttributeException {
        return getManifestValue(CertPathUtil.getSslFolder(), fileName, key);
    }

    /**
     * 读取CA根证书manifest文件特定信息
     *
     * @param fileName 证书名称
     * @param key 需要读取的key
     * @return key的对应value
     * @throws IOException IO异常
     * @throws FileException 文件操作异常
     * @throws NoSuchAttributeException 找不到对应key异常
     */
    public static String getCaManifest(String fileName, String key)
            throws IOException, FileException, NoSuchAttributeException {
        return getManifestValue(CertPathUtil.getCaFolder(), fileName, key);
    }

    /**
     * read value by key
     *
     * @param folder folder
     * @param fileName fileName
     * @param key key
     * @return value
     */
    private static String getManifestValue(String folder, String fileName, String key)
            throws IOException, FileException, NoSuchAttributeException {
        File file = FileUtils.getFile(folder, MANIFEST_FILE);

        // The test runs on the canonical path, so links and .. segments are resolved before
        // deciding whether the directory is secure.
        if (!AAMSecureFileUtil.isInSecureDir(file.getCanonicalPath())) {
            throw new FileException("manifest not in secure dir");
        }

        String content = FileUtils.readFileToString(file, "UTF-8");
        JSONObject jsonObject = JSONObject.parseObject(content);
        if (!jsonObject.containsKey(FILE_LIST)) {
            throw new FileException("invalid manifest");
        }

        JSONObject fileListJsonObj = jsonObject.getJSONObject(FILE_LIST);
        // A missing file entry or a missing key is not an error: the method falls through and
        // returns an empty string. Only a key that is present but holds null raises
        // NoSuchAttributeException.
        if (fileListJsonObj.containsKey(fileName) && fileListJsonObj.getJSONObject(fileName).containsKey(key)) {
            String result = fileListJsonObj.getJSONObject(fileName).getString(key);
            if (result != null) {
                return result;
            } else {
                throw new NoSuchAttributeException("invalid key");
            }
        }
        return "";
    }

    /**
     * 利用map的key和value生成ca manifest
     *
     * @param fileName 文件名称
     * @param items 对应的key，value的Map
     * @throws FileException 文件操作异常
     */
    public static void saveCaManifest(String fileName, Map<String, String> items) throws FileException {
        saveOrCreateManifest(CertPathUtil.getCaFolder(), fileName, items);
    }

    /**
     * 利用map的key和value生成ssl manifest
     *
     * @param fileName 文件名称
     * @param items 对应的key，value的Map
     * @throws FileException 文件操作异常
     */
    public static void saveSslManifest(String fileName, Map<String, String> items) throws FileException {
        saveOrCreateManifest(CertPathUtil.getSslFolder(), fileName, items);
    }

    private static void saveOrCreateManifest(String certPath, String fileName, Map<String, String> items)
            throws FileException {
        File file = FileUtils.getFile(certPath, MANIFEST_FILE);
        if (!AAMSecureFileUtil.isInSecureDir(file)) {
            throw new FileException("not in secure dir");
        }

        // The first save into a folder bootstraps a manifest that holds only an empty filelist, so
        // the read below has a file to parse.
        if (!AAMFileUtil.exists(file)) {
            createManifest(certPath);
        }

        String content;
        try {
            content = FileUtils.readFileToString(file, "UTF-8");
        } catch (IOException e) {
            throw new FileException("read content failed, ", ExceptionStackLogger.getCallStack(e));
        }

        JSONObject jsonObject = JSONObject.parseObject(content);
        if (jsonObject == null || !jsonObject.containsKey(FILE_LIST)) {
            throw new FileException("invalid manifest");
        }
        // The entry is rebuilt from the map alone, so any attribute the file had before and that
        // is absent from items is dropped, not merged.
        JSONObject fileListJsonObj = new JSONObject();
        items.forEach(fileListJsonObj::put);

        jsonObject.getJSONObject(FILE_LIST).put(fileName, fileListJsonObj);
        // Writes the whole document back, pretty-printed and keeping keys whose value is null.
        AAMFileUtil.writeStringToFile(certPath, MANIFEST_FILE, JSON.toJSONString(jsonObject, SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat));
    }

    /**
     * Writes {"filelist":{}} in compact form; it runs only from the save path, after the
     * secure-directory check has passed.
     */
    private static void createManifest(String path) throws FileException {
        JSONObject fileListJsonObj = new JSONObject();
        fileListJsonObj.put(FILE_LIST, new JSONObject());
        AAMFileUtil.writeStringToFile(path, MANIFEST_FILE, fileListJsonObj.toJSONString());
    }
}
