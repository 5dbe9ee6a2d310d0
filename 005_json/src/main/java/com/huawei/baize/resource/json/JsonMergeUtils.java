package com.huawei.baize.resource.json;

import com.huawei.baize.base.common.Conditions;
import com.huawei.baize.resource.ResourceUtils;
import com.huawei.baize.resource.exception.BaizeResourceException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 合并JSON
 */
public final class JsonMergeUtils {
    /**
     * Only static helpers; the class is not meant to be instantiated.
     */
    private JsonMergeUtils() {}

    /**
     * 功能描述: merge json text
     *
     * @param baseJsonText 基础json文本
     * @param sourceJsonText 等待合并的json文本
     * @param mergeOptions 合并选项
     * @return 最终的json文本
     * @throws BaizeResourceException 将文本转为map的异常 {@link JsonParseUtils#parseMap(String)}
     */
    public static String merge(String baseJsonText, String sourceJsonText, MergeOption... mergeOptions)
            throws BaizeResourceException {
        // Without a maxDepth, the options alone decide whether nested values are merged or only
        // absent top-level keys are added.
        MergeParam.MergeParamBuilder builder = MergeParam.getMappingRelation(mergeOptions);
        // A blank base counts as an empty object, so the result is then just the source content.
        String baseJson = StringUtils.isBlank(baseJsonText) ? "{}" : baseJsonText;
        return JsonParseUtils.toJsonString(merge(JsonParseUtils.parseMap(baseJson),
                JsonParseUtils.parseMap(sourceJsonText), builder.build()));
    }

    /**
     * 将多个source json 文本合并到base json 文本
     *
     * @param baseJsonText base json 文本
     * @param sourceJsonTexts source json 文本集合
     * @param mergeOptions 复杂类型处理策略
     * @return 最终的json文本
     * @throws BaizeResourceException 解析异常
     */
    public static String merge(String baseJsonText, Collection<String> sourceJsonTexts, MergeOption... mergeOptions)
            throws BaizeResourceException {
        MergeParam.MergeParamBuilder builder = MergeParam.getMappingRelation(mergeOptions);
        Iterator<String> iterator = sourceJsonTexts.iterator();
        // Unlike the single-source overload, a blank base text is not replaced by "{}" here; it
        // goes to parseMap as given.
        Map<String, Object> res = JsonParseUtils.parseMap(baseJsonText);
        // Sources are applied in iteration order. A key absent from the base therefore takes its
        // value from the first source that has it.
        while (iterator.hasNext()) {
            res = merge(res, JsonParseUtils.parseMap(iterator.next()), builder.build());
        }
        return JsonParseUtils.toJsonString(res);
    }

    /**
     * merge json text
     *
     * @param baseJsonText 基础json文本
     * @param sourceJsonText 等待合并的json文本
     * @param maxDepth 最大合并深度
     * @param mergeOptions 合并选项
     * @return 最终的json文本
     * @throws BaizeResourceException 将文本转为map的异常 {@link JsonParseUtils#parseMap(String)}
     */
    public static String merge(String baseJsonText, String sourceJsonText, int maxDepth, MergeOption... mergeOptions)
            throws BaizeResourceException {
        // A maxDepth of zero or below is rejected before anything is parsed. Passing a depth
        // always turns on nested merging, since mergeComplex(true) is set after the options are
        // applied.
        Conditions.requireArgument(maxDepth > 0);
        MergeParam.MergeParamBuilder builder = MergeParam.getMappingRelation(mergeOptions).maxDepth(maxDepth)
                .mergeComplex(true);
        MergeParam mergeParam = builder.build();
        String baseJson = StringUtils.isBlank(baseJsonText) ? "{}" : baseJsonText;
        return JsonParseUtils.toJsonString(merge(JsonParseUtils.parseMap(baseJson),
                JsonParseUtils.parseMap(sourceJsonText), mergeParam));
    }

    /**
     * 将多个source json 文本合并到base json 文本
     *
     * @param baseJsonText base json 文本
     * @param sourceJsonTexts source json 文本集合
     * @param maxDepth maxDepth
     * @param mergeOptions 复杂类型处理策略
     * @return 最终的json文本
     * @throws BaizeResourceException 解析异常
     */
    public static String merge(String baseJsonText, Collection<String> sourceJsonTexts, int maxDepth,
            MergeOption... mergeOptions) throws BaizeResourceException {
        Conditions.requireArgument(maxDepth > 0);
        MergeParam.MergeParamBuilder builder = MergeParam.getMappingRelation(mergeOptions).maxDepth(maxDepth)
                .mergeComplex(true);
        MergeParam mergeParam = builder.build();

        // A blank base text is passed to parseMap unchanged here as well.
        Map<String, Object> res = JsonParseUtils.parseMap(baseJsonText);
        for (String s : sourceJsonTexts) {
            res = merge(res, JsonParseUtils.parseMap(s), mergeParam);
        }
        return JsonParseUtils.toJsonString(res);
    }

    /**
     * 功能描述: merge json file
     *
     * @param baseJsonFile 基础json文件
     * @param sourceJsonFile 等待合并的json文件
     * @param mergeOptions 合并选项
     * @return 合并后的json文本
     * @throws BaizeResourceException json解析异常
     * @throws IOException json读取异常
     */
    public static String merge(Path baseJsonFile, Path sourceJsonFile, MergeOption... mergeOptions)
            throws BaizeResourceException, IOException {
        String baseJsonText = ResourceUtils.load(baseJsonFile);
        String sourceJsonText = ResourceUtils.load(sourceJsonFile);
        return merge(baseJsonText, sourceJsonText, mergeOptions);
    }

    /**
     * 将多个source json 文件合并到base json 文本
     *
     * @param baseJsonFile base json 文件
     * @param sourceJsonFiles source json 文件集合
     * @param mergeOptions 复杂类型处理策略
     * @return 最终的json文本
     * @throws BaizeResourceException 解析异常
     * @throws IOException 读取异常
     */
    public static String merge(Path baseJsonFile, Collection<Path> sourceJsonFiles, MergeOption... mergeOptions)
            throws BaizeResourceException, IOException {
        MergeParam.MergeParamBuilder builder = MergeParam.getMappingRelation(mergeOptions);
        Iterator<Path> iterator = sourceJsonFiles.iterator();
        Map<String, Object> res = JsonParseUtils.parseMap(ResourceUtils.load(baseJsonFile));
        while (iterator.hasNext()) {
            // Each source file is loaded only when its turn comes. A failure on a later file
            // discards all earlier merged work, and nothing is returned.
            res = merge(res, JsonParseUtils.parseMap(ResourceUtils.load(iterator.next())), builder.build());
        }
        return JsonParseUtils.toJsonString(res);
    }

    /**
     * 功能描述: merge json file
     *
     * @param baseJsonFile 基础json文件
     * @param sourceJsonFile 等待合并的json文件
     * @param maxDepth maxDepth
     * @param mergeOptions 合并选项
     * @return 合并后的json文本
     * @throws BaizeResourceException json解析异常
     * @throws IOException json读取异常
     */
    public static String merge(Path baseJsonFile, Path sourceJsonFile, int maxDepth, MergeOption... mergeOptions)
            throws BaizeResourceException, IOException {
        Conditions.requireArgument(maxDepth > 0);
        String res = ResourceUtils.load(baseJsonFile);
        return merge(res, ResourceUtils.load(sourceJsonFile), maxDepth, mergeOptions);
    }

    /**
     * 将多个source json 文件合并到base json 文本
     *
     * @param baseJsonFile base json 文件
     * @param sourceJsonFiles source json 文件集合
     * @param maxDepth maxDepth
     * @param mergeOptions 复杂类型处理策略
     * @return 最终的json文本
     * @throws BaizeResourceException 解析异常
     * @throws IOException 读取异常
     */
    public static String merge(Path baseJsonFile, Collection<Path> sourceJsonFiles, int maxDepth,
            MergeOption... mergeOptions) throws BaizeResourceException, IOException {
        Conditions.requireArgument(maxDepth > 0);
        MergeParam.MergeParamBuilder builder = MergeParam.getMappingRelation(mergeOptions).maxDepth(maxDepth)
                .mergeComplex(true);
        Map<String, Object> res = JsonParseUtils.parseMap(ResourceUtils.load(baseJsonFile));
        Iterator<Path> iterator = sourceJsonFiles.iterator();
        while (iterator.hasNext()) {
            res = merge(res, JsonParseUtils.parseMap(ResourceUtils.load(iterator.next())), builder.build());
        }
        return JsonParseUtils.toJsonString(res);
    }

    /**
     * 功能描述: merge json file
     *
     * @param baseJsonFile 基础json文件
     * @param sourceJsonFile 等待合并的json文件
     * @param targetJsonFile 目标json文件
     * @param mergeOptions 合并选项
     * @throws BaizeResourceException json解析异常
     * @throws IOException json读取异常
     */
    public static void merge(Path baseJsonFile, Path sourceJsonFile, Path targetJsonFile, MergeOption... mergeOptions)
            throws BaizeResourceException, IOException {
        String targetJsonText = merge(baseJsonFile, sourceJsonFile, mergeOptions);
        // The target is written only after the merge finishes, so a parse or type error leaves an
        // existing target untouched. Otherwise CREATE with TRUNCATE_EXISTING replaces its whole
        // content, encoded as UTF-8.
        Files.write(targetJsonFile, targetJsonText.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * 将多个source json 文件合并到base json 文本
     *
     * @param baseJsonFile base json 文件
     * @param sourceJsonFiles source json 文件集合
     * @param targetJsonFile 目标json文件
     * @param mergeOptions 复杂类型处理策略
     * @throws BaizeResourceException 解析异常
     * @throws IOException 读写异常
     */
    public static void merge(Path baseJsonFile, Collection<Path> sourceJsonFiles, Path targetJsonFile,
            MergeOption... mergeOptions) throws BaizeResourceException, IOException {
        String res = merge(baseJsonFile, sourceJsonFiles, mergeOptions);
        Files.write(targetJsonFile, res.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * 功能描述: merge json file
     *
     * @param baseJsonFile 基础json文件
     * @param sourceJsonFile 等待合并的json文件
     * @param targetJsonFile 目标json文件
     * @param maxDepth maxDepth
     * @param mergeOptions 合并选项
     * @throws BaizeResourceException json解析异常
     * @throws IOException json读取异常
     */
    public static void merge(Path baseJsonFile, Path sourceJsonFile, Path targetJsonFile, int maxDepth,
            MergeOption... mergeOptions) throws BaizeResourceException, IOException {
        String res = merge(baseJsonFile, sourceJsonFile, maxDepth, mergeOptions);
        Files.write(targetJsonFile, res.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * 将多个source json 文件合并到base json 文本
     *
     * @param baseJsonFile base json 文件
     * @param sourceJsonFiles source json 文件集合
     * @param targetJsonFile 目标json文件
     * @param maxDepth 最大合并深度
     * @param mergeOptions 复杂类型处理策略
     * @throws BaizeResourceException 解析异常
     * @throws IOException 读写异常
     */
    public static void merge(Path baseJsonFile, Collection<Path> sourceJsonFiles, Path targetJsonFile, int maxDepth,
            MergeOption... mergeOptions) throws BaizeResourceException, IOException {
        String res = merge(baseJsonFile, sourceJsonFiles, maxDepth, mergeOptions);
        Files.write(targetJsonFile, res.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * 功能描述: merge map to base map
     *
     * @param baseMap 基础map
     * @param sourceMap 等待合并的map
     * @param mergeOptions 合并选项
     * @return 最终的base map
     * @throws IllegalArgumentException 合并的map时key的值类型不匹配
     * @throws NullPointerException 空指针
     */
    public static Map<String, Object> merge(Map<String, Object> baseMap, Map<String, Object> sourceMap,
            MergeOption... mergeOptions) {
        // baseMap is changed in place and also returned. Callers that need the original must pass
        // a copy.
        MergeParam.MergeParamBuilder builder = MergeParam.getMappingRelation(mergeOptions);
        return merge(baseMap, sourceMap, builder.build());
    }

    /**
     * 将多个source map合并到基础base map
     *
     * @param baseMap 基础Map
     * @param sourceMaps sourceMap 集合
     * @param mergeOptions 合并策略
     * @return 最终的map
     */
    public static Map<String, Object> merge(Map<String, Object> baseMap, Collection<Map<String, Object>> sourceMaps,
            MergeOption... mergeOptions) {
        MergeParam.MergeParamBuilder builder = MergeParam.getMappingRelation(mergeOptions);
        // Every source merges into the same, already mutated base, in collection order.
        Map<String, Object> res = baseMap;
        Iterator<Map<String, Object>> iterator = sourceMaps.iterator();
        while (iterator.hasNext()) {
            res = merge(res, iterator.next(), builder.build());
        }
        return res;
    }

    /**
     * merge map to base map
     *
     * @param baseMap 基础map
     * @param sourceMap 等待合并的map
     * @param maxDepth 合并深度
     * @param mergeOptions 合并选项
     * @return 最终的base map
     * @throws IllegalArgumentException 合并的map时key的值类型不匹配
     * @throws NullPointerException 空指针
     */
    public static Map<String, Object> merge(Map<String, Object> baseMap, Map<String, Object> sourceMap, int maxDepth,
            MergeOption... mergeOptions) {
        Conditions.requireArgument(maxDepth > 0);
        MergeParam.MergeParamBuilder builder = MergeParam.getMappingRelation(mergeOptions).maxDepth(maxDepth)
                .mergeComplex(true);
        MergeParam mergeParam = builder.build();
        return merge(baseMap, sourceMap, mergeParam);
    }

    /**
     * 将多个source map合并到基础base map
     *
     * @param baseMap base map
     * @param sourceMaps source map 集合
     * @param maxDepth 合并深度
     * @param mergeOptions 合并选项
     * @return 最终的base map
     */
    public static Map<String, Object> merge(Map<String, Object> baseMap, Collection<Map<String, Object>> sourceMaps,
            int maxDepth, MergeOption... mergeOptions) {
        Conditions.requireArgument(maxDepth > 0);
        MergeParam.MergeParamBuilder builder = MergeParam.getMappingRelation(mergeOptions).maxDepth(maxDepth)
                .mergeComplex(true);
        MergeParam mergeParam = builder.build();
        Map<String, Object> res = baseMap;
        Iterator<Map<String, Object>> iterator = sourceMaps.iterator();
        while (iterator.hasNext()) {
            res = merge(res, iterator.next(), mergeParam);
        }
        return res;
    }

    private static Map<String, Object> merge(Map<String, Object> baseMap, Map<String, Object> sourceMap,
            MergeParam mergeParam) {
        // Merging starts at depth 0, which is the top-level keys.
        return mergeMap(baseMap, sourceMap, mergeParam, 0);
    }

    private static Map<String, Object> mergeMap(Map<String, Object> baseMap, Map<String, Object> sourceMap,
            MergeParam mergeParam, int depth) {
        // Simple mode copies in only the top-level keys absent from the base; nothing nested is
        // touched. A key present with a null value counts as present and stays null.
        if (!mergeParam.isMergeComplex()) {
            for (Map.Entry<String, Object> entry : sourceMap.entrySet()) {
                String key = entry.getKey();
                if (!baseMap.containsKey(key)) {
                    // The source value is stored by reference, not copied. A later merge into this
                    // key therefore also changes the map or list still held by the source.
                    baseMap.put(key, sourceMap.get(key));
                }
            }
            return baseMap;
        }
        int maxDepth = mergeParam.getMaxDepth();
        for (Map.Entry<String, Object> entry : sourceMap.entrySet()) {
            String key = entry.getKey();
            Object rightObject = sourceMap.get(key);
            Object leftObject = baseMap.get(key);
            // A key that is absent or null in the base takes the source value as it is, even when
            // that value is null.
            if (leftObject == null) {
                baseMap.put(key, sourceMap.get(key));
                continue;
            }
            if (leftObject instanceof Map) {
                if (rightObject instanceof Map) {
                    // Example with maxDepth 1: base {"a":{"b":{"x":1}}} and source
                    // {"a":{"b":{"y":2},"c":3}} give {"a":{"b":{"x":1},"c":3}}. Maps found at
                    // depth 1 are not merged further.
                    if (depth < maxDepth) {
                        mergeMap((Map<String, Object>) leftObject, (Map<String, Object>) rightObject, mergeParam,
                                depth + 1);
                    } else {
                        // At the depth limit the base map is kept unchanged and the source map is
                        // dropped.
                        baseMap.put(key, leftObject);
                    }
                } else {
                    // A null source value against a base map also fails here. Because the base is
                    // updated in place, keys handled before the mismatch stay merged when this
                    // throws.
                    throw new IllegalArgumentException("complex type mismatch of key = " + key);
                }
            } else if (leftObject instanceof List) {
                // Lists found at or beyond maxDepth keep the base content; shallower lists are
                // extended with the source list.
                boolean isCovered = depth >= maxDepth;
                mergeList(leftObject, rightObject, mergeParam, key, isCovered);
            } else if (rightObject instanceof Map || rightObject instanceof List) {
                throw new IllegalArgumentException("complex type mismatch of key = " + key);
            }
        }
        return baseMap;
    }

    /**
     * Items are compared with equals, so nested maps and lists compare by content. Duplicates
     * already in the base stay. Duplicates within the source are added once, because each item is
     * checked against the growing list: [1,2] with [2,3,3] gives [1,2,3]. The cost grows with the
     * product of the two sizes.
     */
    private static <T> void addIfNotContains(List<T> origin, List<T> dest) {
        dest.forEach(obj -> {
            if (!origin.contains(obj)) {
                origin.add(obj);
            }
        });
    }

    private static void mergeList(Object baseObject, Object sourceObject, MergeParam mergeParam, String key,
            boolean isCovered) {
        // A null or non-list source value against a base list is a type mismatch. This holds even
        // when the depth limit would have ignored the source.
        if (sourceObject instanceof List) {
            if (isCovered) {
                return;
            }
            // Without the distinct option the source list is appended in full, duplicates
            // included: [1,2] with [2,3] gives [1,2,2,3].
            if (mergeParam.isArrayDistinct()) {
                addIfNotContains((List<Object>) baseObject, (List<Object>) sourceObject);
            } else {
                ((List<Object>) baseObject).addAll((List<Object>) sourceObject);
            }
        } else {
            throw new IllegalArgumentException("complex type mismatch of key = " + key);
        }
    }
}
