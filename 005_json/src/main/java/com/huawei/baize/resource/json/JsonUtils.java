package com.huawei.baize.resource.json;

import com.huawei.baize.base.string.StringCheckUtils;
import com.huawei.baize.resource.ResourceUtils;
import com.huawei.baize.resource.exception.BaizeResourceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * json工具
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     从本地json文件中加载指定类对象

     @param jsonPath json文件路径
     @param clazz  指定解析的类
     @param charset 字符解码格式
     @param <T>    泛型
     @return 解析得到的对象
     @throws BaizeResourceException 解析失败
     @throws IOException           文件读写异常
     */
    public static <T> T loadObject(Path jsonPath, Class<T> clazz, Charset charset)
        throws BaizeResourceException, IOException {
        // Errors opening the file leave as IOException from the outer try; read and parse errors
        // inside readValue become BaizeResourceException. The reader is closed either way.
        try (BufferedReader reader = Files.newBufferedReader(jsonPath, charset)) {
            try {
                return MapperHolder.getMapper().readValue(reader, clazz);
            } catch (IOException e) {
                throw new BaizeResourceException("parse json string error", e);
            }
        }
    }

    /**
     从本地json文件中加载指定类对象

     @param jsonPath json文件路径
     @param clazz  指定解析的类
     @param <T>    泛型
     @return 解析得到的对象
     @throws BaizeResourceException 解析失败
     @throws IOException           文件读写异常
     */
    public static <T> T loadObject(Path jsonPath, Class<T> clazz)
        throws BaizeResourceException, IOException {
        // Defaults to UTF-8, as do the other overloads without a charset.
        return loadObject(jsonPath, clazz, StandardCharsets.UTF_8);
    }

    /**
     从ClassPath的json文件中加载指定类对象

     @param jsonPath json文件路径
     @param clazz  指定解析的类
     @param <T>    泛型
     @return 解析得到的对象
     @throws BaizeResourceException 解析失败
     @throws IOException           文件读取异常
     */
    public static <T> T loadObjectFromClasspath(String jsonPath, Class<T> clazz)
        throws BaizeResourceException, IOException {
        return loadObjectFromClasspath(jsonPath, clazz, StandardCharsets.UTF_8);
    }

    /**
     从ClassPath的json文件中加载指定类对象

     @param jsonPath json文件在ClassPath中的相对路径
     @param clazz  指定解析的类
     @param charset 字符解码格式
     @param <T>    泛型
     @return 解析得到的对象
     @throws BaizeResourceException 解析失败
     @throws IOException           文件读取异常
     */
    public static <T> T loadObjectFromClasspath(String jsonPath, Class<T> clazz, Charset charset)
        throws BaizeResourceException, IOException {
        // The whole resource is read into one string before parsing.
        String jsonText = ResourceUtils.loadFromClasspath(jsonPath, charset);
        return JsonParseUtils.parseObject(jsonText, clazz);
    }

    /**
     从本地json文件中加载json数据至指定类列表

     @param jsonPath json文件的绝对路径
     @param clazz  指定解析的类
     @param charset 字符解码格式
     @param <T>    指定类泛型
     @return 解析得到的类列表
     @throws BaizeResourceException 解析异常
     @throws IOException           文件读写错误
     */
    public static <T> List<T> loadArray(Path jsonPath, Class<T> clazz, Charset charset)
        throws BaizeResourceException, IOException {
        // The whole file is read into one string before parsing, so its size is bounded by memory.
        String jsonText = ResourceUtils.load(jsonPath, charset);
        return JsonParseUtils.parseArray(jsonText, clazz);
    }

    /**
     从本地json文件中加载json数据至指定类列表

     @param jsonPath json文件的绝对路径
     @param clazz  指定解析的类
     @param <T>    指定类泛型
     @return 解析得到的类列表
     */
    public static <T> List<T> loadArray(Path jsonPath, Class<T> clazz)
        throws BaizeResourceException, IOException {
        return loadArray(jsonPath, clazz, StandardCharsets.UTF_8);
    }

    /**
     从ClassPath中加载json数据至指定类列表

     @param jsonPath json文件相对路径
     @param clazz  指定解析的类
     @param <T>    泛型
     @return 解析得到的类列表
     @throws BaizeResourceException 解析失败
     @throws IOException           文件读取错误
     */
    public static <T> List<T> loadArrayFromClasspath(String jsonPath, Class<T> clazz)
        throws BaizeResourceException, IOException {
        return loadArrayFromClasspath(jsonPath, clazz, StandardCharsets.UTF_8);
    }

    /**
     从ClassPath中加载json数据至指定类列表

     @param jsonPath json文件相对路径
     @param clazz  指定解析的类
     @param charset 字符解码格式
     @param <T>    泛型
     @return 解析得到的类列表
     @throws BaizeResourceException 解析失败
     @throws IOException           文件读取错误
     */
    public static <T> List<T> loadArrayFromClasspath(String jsonPath, Class<T> clazz, Charset charset)
        throws BaizeResourceException, IOException {
        String jsonText = ResourceUtils.loadFromClasspath(jsonPath, charset);
        return JsonParseUtils.parseArray(jsonText, clazz);
    }

    /**
     将对象数据以json串的形式写入本地文件(采用utf-8编码)

     @param jsonPath 待写入文件路径
     @param object   待写入的数据
     @throws BaizeResourceException 转换异常
     @throws IOException           写入异常
     */
    public static void write(Path jsonPath, Object object)
        throws BaizeResourceException, IOException {
        write(jsonPath, object, StandardCharsets.UTF_8);
    }

    /**
     将对象数据以json串的形式写入本地文件(指定编码格式)

     @param jsonPath 待写入文件路径
     @param object   待写入的数据
     @param charset  字符编码格式
     @throws BaizeResourceException 转换异常
     @throws IOException           写入异常
     */
    public static void write(Path jsonPath, Object object, Charset charset)
        throws BaizeResourceException, IOException {
        String jsonText = JsonParseUtils.toJsonString(object);
        // Serialization runs first, so an object that cannot be written as JSON never reaches the
        // file.
        ResourceUtils.write(jsonText, jsonPath, charset);
    }

    /**
     将k-v对js串转化为json串，不进行json合法性校验
     @param keyValuePairs k-v对串
     @return 转换后json串
     */
    public static String keyValuePairsToJson(String keyValuePairs) {
        // Returns an empty string rather than {} for empty input.
        if (StringCheckUtils.isEmpty(keyValuePairs)) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        // Every = and , is treated as a separator, so keys and values must not contain them or
        // quotes; spaces are kept and all values become strings. Example: a=1,b=2 gives {"a":
        // "1","b": "2"}.
        result.append("{\"")
                .append(keyValuePairs.replaceAll("=", "\": \"").replaceAll(",", "\",\""))
                .append("\"}");
        return result.toString();
    }
}
