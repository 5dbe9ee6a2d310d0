/*
 * Static helpers for the raft module. The JSON wrappers log failures and return an empty string or
 * null instead of throwing. The slash-separated key logic in allLayerKeys and judgeSubKey builds
 * on trimFirstAndLastChar. The remaining helpers build https URLs that bracket IPv6 hosts, read
 * key=value files into a map after a directory check, append lines to checked paths, and format
 * node lists and repeated padding. No state is kept beyond the logger.
 */
package com.huawei.raft.utils;

import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.ExceptionStackLogger;
import com.huawei.aamonitor.util.file.AAMFileUtil;
import com.huawei.aamonitor.util.file.AAMSecureFileUtil;
import com.huawei.baize.resource.exception.BaizeResourceException;
import com.huawei.baize.resource.json.JsonParseUtils;
import com.huawei.baize.web.base.ipaddress.AddressCheckUtils;
import com.huawei.raft.bean.etcdbean.EtcdNode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 公共方法类
 */
public final class StringPureUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(StringPureUtils.class);

    private StringPureUtils() {
    }

    /**
     * 将对象转化为json字符串，转化失败时返回空串
     *
     * @param object 任何可以转化jsonString的对象
     * @return object json字符串
     */
    public static String toJsonString(Object object) {
        try {
            return JsonParseUtils.toJsonString(object);
        } catch (BaizeResourceException e) {
            // Callers receive an empty string instead of the exception, and the failure is logged
            // with the object's text.
            LOGGER.error("failed to parse to string with [{}], object:[{}]", e, object.toString());
            return "";
        }
    }

    /**
     * 解析Json至指定Class
     *
     * @param jsonText 含json字符串文本
     * @param clazz    期望解析到的class
     * @param <T>      泛型
     * @return object对象或null
     */
    public static <T> T parseObject(String jsonText, Class<T> clazz) {
        try {
            return JsonParseUtils.parseObject(jsonText, clazz);
        } catch (BaizeResourceException e) {
            LOGGER.error("failed to parse string to [{}] with [{}], objectString:[{}]", clazz, e, jsonText);
            // A parse failure yields null, so callers must check the result before use.
            return null;
        }
    }

    /**
     * 去除首尾的特定字符，返回切分后的数组
     *
     * @param str     string
     * @param element char
     * @return string array
     */
    public static String[] trimFirstAndLastChar(String str, char element) {
        // At most one leading and one trailing element are removed. For example, "/a/b/" becomes
        // "a/b" and splits into ["a","b"], while "//a" becomes "/a" and splits into ["","a"].
        if (str.isEmpty()) {
            return new String[0];
        }
        StringBuilder stringBuilder = new StringBuilder(str);
        if (stringBuilder.charAt(0) == element) {
            stringBuilder.deleteCharAt(0);
        }
        // When the input is just the element, deleting it empties the builder, and reading index
        // length-1 would throw, so this returns early.
        if (stringBuilder.length() == 0) {
            return new String[0];
        }
        if (stringBuilder.charAt(stringBuilder.length() - 1) == element) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        // String.split treats the argument as a regular expression and drops trailing empty
        // strings, but doubled inner separators still give empty entries, e.g. "a//b" gives
        // ["a","","b"].
        return stringBuilder.toString().split(Character.toString(element));
    }

    /**
     * 将形如/xx/xxxx/xx的key串加上/，拆分为
     * /xx，/xx/xxxx，/xx/xxxx/xx的多个串
     *
     * @param str     string
     * @param element 分隔符
     * @return string[] 分隔后的串们
     */
    public static String[] allLayerKeys(String str, char element) {
        String[] layers;
        // A lone "/" would trim to an empty array, and layers[0] below would then fail, so root
        // becomes one empty layer that turns into "/".
        if ("/".equals(str)) {
            // 根目录的情况
            layers = new String[] {""};
        } else {
            layers = trimFirstAndLastChar(str, element);
        }
        // Rejects keys with an empty inner segment such as "/a//b", because building prefixes from
        // them would produce doubled separators.
        validKeyInput(layers);
        layers[0] = "/" + layers[0];
        // Each entry is the previous prefix plus the element and the next segment. For example,
        // "/ab/cd/e" gives ["ab","cd","e"], then "/ab", "/ab/cd", "/ab/cd/e". The first prefix is
        // always "/", whatever element is.
        for (int i = 1; i < layers.length; i++) {
            layers[i] = layers[i - 1] + element + layers[i];
        }
        return layers;
    }

    private static void validKeyInput(String[] layers) {
        // A single empty layer is allowed, because that is how the root key is represented.
        if (layers.length > 1 && Arrays.asList(layers).contains("")) {
            throw new IllegalArgumentException("illegal key input");
        }
    }

    /**
     * 判断key是不是dir的子串。例如，"/abcd/edf","/abcd"，即为子串。
     * "/abc"和"/abcd"则不是子串。
     * 两个相同的也不是，"/abc"和"/abc"不是。
     *
     * @param key 判断的key串
     * @param dir 作为子串的key
     * @return 是否为子串
     */
    public static boolean judgeSubKey(String key, String dir) {
        char element = '/';
        String[] keyLayers = trimFirstAndLastChar(key, element);
        String[] dirLayers = trimFirstAndLastChar(dir, element);
        // dir needs strictly fewer segments than key, so equal keys give false. Segments are
        // compared whole, so "/abc" is not a parent of "/abcd". For example, key "/a/b" and dir
        // "/a" give ["a","b"] versus ["a"], which returns true. Dir "/" has zero segments and so
        // matches any key with at least one segment.
        if (dirLayers.length >= keyLayers.length) {
            return false;
        }
        for (int ind = 0; ind < dirLayers.length; ind++) {
            if (!dirLayers[ind].equals(keyLayers[ind])) {
                return false;
            }
        }
        return true;
    }

    /**
     * ip地址转化为https url
     *
     * @param ip ip地址
     * @param port 端口
     * @return url
     */
    public static String ipToUrl(String ip, int port) {
        if (AddressCheckUtils.checkIpv6(ip)) {
            return "https://" + "[" + ip + "]" + ":" + port;
        }
        return "https://" + ip + ":" + port;
    }

    /**
     * 读取安全路径下的文件内容并解析为map
     *
     * @param path 文件路径
     * @return 读取后的map
     * @throws NoSuchFieldException /
     */
    public static Map<String, String> getFileContentByMap(String path) throws NoSuchFieldException {
        // A rejected path yields an empty map, the same result as a file with no valid lines.
        if (!AAMSecureFileUtil.isInSecureDirWithoutInput(path)) {
            LOGGER.error("get content failed, not in secure path");
            return new HashMap<>();
        }
        return fromPathSolve(Paths.get(path));
    }

    /**
     * 从指定路径中读取文件，将其内的字符串解析为map字段
     *
     * @param filePath 字段路径
     * @return 解析字段
     */
    public static Map<String, String> fromPathSolve(Path filePath) throws NoSuchFieldException {
        final HashMap<String, String> mapRes = new HashMap<>();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(Files.newInputStream(filePath), "UTF-8"))) {
            String lineContent = reader.readLine();
            LOGGER.info("line content read");
            while (lineContent != null) {
                // split drops trailing empty strings, so "a=" and "a=b=c" are skipped, while "=b"
                // is stored under an empty key. A later duplicate key overwrites the earlier one.
                String[] split = lineContent.split("=");
                if (split.length != 2) {
                    LOGGER.error("line content error");
                    lineContent = reader.readLine();
                    continue;
                }
                mapRes.put(split[0], split[1]);
                lineContent = reader.readLine();
                LOGGER.info("line content read");
            }
            return mapRes;
        } catch (IOException e) {
            LOGGER.error("get content failed");
            // IOException is rethrown as the declared NoSuchFieldException, carrying the call
            // stack text.
            throw new NoSuchFieldException(ExceptionStackLogger.getCallStack(e));
        }
    }

    /**
     * 向指定安全路径中添加内容
     *
     * @param filePath 安全路径
     * @param fileName 安全文件名字
     * @param content 被添加的内容
     */
    public static void addStringToFile(String filePath, String fileName, String content) throws FileException {
        // validatePath may create the directory. CREATE with APPEND then creates a missing file or
        // adds to the end of an existing one.
        Path file = validatePath(filePath, fileName);
        try (BufferedWriter writer = Files.newBufferedWriter(file,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND)) {
            // Each call adds exactly one line ending in the platform line separator.
            writer.write(content + System.lineSeparator());
            writer.flush();
        } catch (IOException e) {
            throw new FileException("write file failed.", ExceptionStackLogger.getCallStack(e));
        }
    }

    private static Path validatePath(String filePath, String fileName) throws FileException {
        // The directory is checked before makeDirs so nothing is created outside the allowed area.
        // The joined file path is then checked again, since the file name can add further path
        // segments.
        if (!AAMSecureFileUtil.isInSecureDir(filePath)) {
            throw new FileException("not in secure dir");
        }
        AAMFileUtil.makeDirs(filePath);
        if (!AAMSecureFileUtil.isInSecureDir(FileUtils.getFile(filePath, fileName))) {
            throw new FileException("not in secure dir");
        }

        return Paths.get(filePath, fileName);
    }

    /**
     * 将etcdnode转化为string class
     *
     * @param listNode node集合
     * @return string集合
     */
    public static List<String> toStringNodes(List<EtcdNode> listNode) {
        // Each entry begins with %n, a line separator, and pads key, expiration and ttl to widths
        // 80, 40 and 10 so the columns align. Sorting the formatted text orders entries mainly by
        // key, the first field.
        return listNode.stream().map(node ->
                String.format(Locale.ROOT, "%nkey: %-80s, expire date:%-40s, ttl:%-10s",
                        node.getKey(),
                        node.getExpiration(),
                        node.getTtl()))
        .sorted()
        .collect(Collectors.toList());
    }

    /**
     * 转化为所需长度的空格
     *
     * @param spaceSize 长度
     * @param space 空格或制表符
     * @return 空格串
     */
    public static String spaceGenerator(Integer spaceSize, String space) {
        // Repeats space spaceSize times, e.g. 3 and "\t" give three tabs. Zero or a negative size
        // gives an empty string because the range is empty.
        return IntStream.range(0, spaceSize).mapToObj(i -> space).collect(Collectors.joining());
    }
}
