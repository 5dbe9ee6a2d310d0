/*
 * Decides whether a file matches an extension by combining its leading bytes with a registry that
 * maps hex header prefixes to lists of extensions. A static block fills the shared, mutable map
 * when the class loads, and addType and removeType change it afterwards. checkType reads the
 * file's first bytes, turns them into a hex string and searches every entry for a header prefix
 * and an extension that both fit. One header can carry several extensions, and one extension can
 * sit under several headers.
 */
package com.huawei.baize.base.io;

import com.huawei.baize.base.common.Conditions;
import com.huawei.baize.base.math.DigitUtils;
import com.huawei.baize.base.string.StringConvertUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

/**
 * 文件类型检测工具类
 */
public final class FileTypeUtils {

    /**
     * The key is a hex prefix expected at the start of a file, and the value lists every extension
     * that shares it; HashMap iteration order is unspecified, which does not matter because
     * checkType only returns a boolean.
     */
    private static final Map<String, List<String>> FILE_TYPES = new HashMap<>();

    /**
     * Creates the list the first time a header is seen, then appends to it; the returned value is
     * List.add's result, which for ArrayList is true even when the extension is already listed, so
     * repeated pairs pile up.
     */
    private static final BiFunction<String, String, Boolean> FILE_TYPES_PUT =
            (key, value) -> FILE_TYPES.computeIfAbsent(key, k -> new ArrayList<>()).add(value);

    private static final String DOC_HEX_HEAD = "D0CF11E0A1B11AE10000";

    private static final String DOCX_HEX_HEAD = "504B030414";

    private static final String HTML_HEX_HEAD = "68746D6C3E";

    /**
     * The longest registered head is 20 hex characters, that is 10 bytes, so reading 16 bytes
     * leaves room to compare each registered prefix in full.
     */
    private static final int READ_SIZE = 16;

    static {
        // Extensions under one head are appended in call order; heads such as the one for ".xml"
        // and ".svg" are registered in separate groups but land in the same list.
        FILE_TYPES_PUT.apply(DOC_HEX_HEAD, ".doc");
        FILE_TYPES_PUT.apply(DOC_HEX_HEAD, ".wps");
        FILE_TYPES_PUT.apply(DOC_HEX_HEAD, ".xls");
        FILE_TYPES_PUT.apply(DOC_HEX_HEAD, ".ppt");

        FILE_TYPES_PUT.apply(DOCX_HEX_HEAD, ".docx");
        FILE_TYPES_PUT.apply(DOCX_HEX_HEAD, ".xlsx");
        FILE_TYPES_PUT.apply(DOCX_HEX_HEAD, ".pptx");
        FILE_TYPES_PUT.apply(DOCX_HEX_HEAD, ".jar");
        FILE_TYPES_PUT.apply(DOCX_HEX_HEAD, ".zip");

        FILE_TYPES_PUT.apply("1F8B08", ".gz");

        FILE_TYPES_PUT.apply("526172211A0700CF9073", ".rar");

        FILE_TYPES_PUT.apply("255044462D312E", ".pdf");

        FILE_TYPES_PUT.apply(HTML_HEX_HEAD, ".shtml");
        FILE_TYPES_PUT.apply(HTML_HEX_HEAD, ".ehtml");
        FILE_TYPES_PUT.apply(HTML_HEX_HEAD, ".shtm");
        FILE_TYPES_PUT.apply(HTML_HEX_HEAD, ".htm");
        FILE_TYPES_PUT.apply(HTML_HEX_HEAD, ".html");

        FILE_TYPES_PUT.apply("3C3F786D6C", ".xml");

        FILE_TYPES_PUT.apply("", ".csv");
        FILE_TYPES_PUT.apply("", ".txt");
        FILE_TYPES_PUT.apply("", ".conf");
        FILE_TYPES_PUT.apply("", ".cfg");

        FILE_TYPES_PUT.apply("424D", ".bmp");
        FILE_TYPES_PUT.apply("89504E47", ".png");
        FILE_TYPES_PUT.apply("FFD8FF", ".jpg");
        FILE_TYPES_PUT.apply("FFD8FF", ".jpeg");
        FILE_TYPES_PUT.apply("474946383961", ".gif");
        FILE_TYPES_PUT.apply("49492A00", ".tiff");
        FILE_TYPES_PUT.apply("3C3F786D6C", ".svg");
        FILE_TYPES_PUT.apply("49492A00227105008037", ".tif");
        FILE_TYPES_PUT.apply("41433130313500000000", ".dwg");
        FILE_TYPES_PUT.apply("7B5C727466315C616E73", ".rtf");
        FILE_TYPES_PUT.apply("38425053000100000000", ".psd");
        FILE_TYPES_PUT.apply("46726F6D3A203D3F6762", ".eml");

        FILE_TYPES_PUT.apply("5374616E64617264204A", ".mdb");
        FILE_TYPES_PUT.apply("252150532D41646F6265", ".ps");

        FILE_TYPES_PUT.apply("2E524D46000000120001", ".rmvb");
        FILE_TYPES_PUT.apply("464C5601050000000900", ".flv");
        FILE_TYPES_PUT.apply("00000020667479706D70", ".mp4");
        FILE_TYPES_PUT.apply("49443303000000002176", ".mp3");
        FILE_TYPES_PUT.apply("000001BA210001000180", ".mpg");
        FILE_TYPES_PUT.apply("3026B2758E66CF11A6D9", ".wmv");
        FILE_TYPES_PUT.apply("52494646E27807005741", ".wav");
        FILE_TYPES_PUT.apply("52494646D07D60074156", ".avi");
        FILE_TYPES_PUT.apply("4D546864000000060001", ".mid");

        FILE_TYPES_PUT.apply("235468697320636F6E66", ".ini");
        FILE_TYPES_PUT.apply("4D5A9000030000000400", ".exe");
        FILE_TYPES_PUT.apply("4D616E69666573742D56", ".mf");
        FILE_TYPES_PUT.apply("406563686F206F66660D", ".bat");

        FILE_TYPES_PUT.apply("49545346030000006000", ".chm");

        FILE_TYPES_PUT.apply("04000000010000001300", ".mxp");

        FILE_TYPES_PUT.apply("6431303A637265617465", ".torrent");

        FILE_TYPES_PUT.apply("6D6F6F76", ".mov");
        FILE_TYPES_PUT.apply("FF575043", ".wpd");
        FILE_TYPES_PUT.apply("CFAD12FEC5FD746F", ".dbx");
        FILE_TYPES_PUT.apply("2142444E", ".pst");
        FILE_TYPES_PUT.apply("AC9EBD8F", ".qdf");
        FILE_TYPES_PUT.apply("E3828596", ".pwl");
        FILE_TYPES_PUT.apply("2E7261FD", ".ram");
    }

    private FileTypeUtils() {

    }

    /**
     * 向系统中添加文件类型
     *
     * @param fileHexHead  文件十六进制头
     * @param fileExtension 文件扩展名
     * @return 添加成功返回true, 否则返回false
     */
    public static boolean addType(String fileHexHead, String fileExtension) {
        // Null and non-hex arguments are rejected before the map is touched, so a rejected call
        // leaves the registry unchanged.
        Objects.requireNonNull(fileHexHead);
        Objects.requireNonNull(fileExtension);
        Conditions.requireArgument(DigitUtils.isHex(fileHexHead),
                "The fileHexHead must be hexadecimal string.");

        return FILE_TYPES_PUT.apply(fileHexHead, fileExtension);
    }

    /**
     * 从系统中移除文件类型
     *
     * @param fileHexHead  文件十六进制头
     * @param fileExtension 文件扩展名
     * @return 移除成功返回true, 否则返回false
     */
    public static boolean removeType(String fileHexHead, String fileExtension) {
        Objects.requireNonNull(fileHexHead);
        Conditions.requireArgument(DigitUtils.isHex(fileHexHead),
                "The fileHexHead must be hexadecimal string.");
        // The lookup is an exact, case-sensitive match on the head string, unlike the
        // case-insensitive prefix comparison in checkType.
        List<String> list = FILE_TYPES.get(fileHexHead);

        // Returns false when the head is unknown or the extension is not in its list; an emptied
        // list stays in the map.
        return list != null && list.remove(fileExtension);
    }

    /**
     * 检查文件是否是指定类型文件</br>
     * 文件类型不区分大小写，根据文件的十六进制头以及文件扩展名共同判定
     *
     * @param filePath 文件路径
     * @param fileType 文件类型
     * @return 是本类型返回true, 否则返回false
     * @throws IOException 当IO错误发生时抛出
     */
    public static boolean checkType(Path filePath,
                                    String fileType) throws IOException {
        Objects.requireNonNull(filePath, "The file path must not be null.");
        Objects.requireNonNull(fileType, "The file type must not be null.");
        byte[] bytes = FileReadUtils.readBytes(filePath, READ_SIZE);
        // An empty read becomes an empty head instead of being passed to the hex converter.
        String fileHexHead = bytes.length == 0 ? "" : StringConvertUtils.byteArrToHexStr(bytes);

        // Matches when the file's hex head starts with a registered head, ignoring case, and the
        // registered extension ends with fileType, ignoring case; for example "docx" or ".DOCX"
        // matches ".docx", while "x" would match ".docx", ".xlsx" and ".pptx". The first such pair
        // returns true.
        for (Map.Entry<String, List<String>> entry : FILE_TYPES.entrySet()) {
            for (String value : entry.getValue()) {
                if (fileHexHead.toUpperCase(Locale.ENGLISH)
                        .startsWith(entry.getKey().toUpperCase(Locale.ENGLISH))
                        && value.toLowerCase(Locale.ENGLISH)
                        .endsWith(fileType.toLowerCase(Locale.ENGLISH))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 检查文件是否是指定类型文件</br>
     * 文件类型不区分大小写，根据文件的十六进制头以及文件扩展名共同判定
     *
     * @param filePath 文件路径
     * @param fileType 文件类型
     * @return 是本类型返回true, 否则返回false
     * @throws IOException 当IO错误发生时抛出
     */
    public static boolean checkType(String filePath,
                                    String fileType) throws IOException {
        // Paths.get throws InvalidPathException for a malformed string before any file is read.
        return checkType(Paths.get(filePath), fileType);
    }
}
