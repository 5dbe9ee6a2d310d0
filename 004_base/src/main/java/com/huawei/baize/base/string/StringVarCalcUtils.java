/*
 * Finds placeholders, a name wrapped in a left and a right holder string, and either substitutes
 * each with a mapped value or computes slices of those values. Both public entry points validate
 * their arguments and let scanHolders record each holder's position and name into a per-thread
 * buffer of Indice entries. They then hand the filled prefix of that buffer to replace or
 * calcSlice. The buffer is reused across calls on the same thread, so only the first holderCount
 * entries written by the current scan are meaningful, and they must be consumed before the next
 * scan on that thread.
 */
package com.huawei.baize.base.string;

import com.huawei.baize.base.common.Conditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * 变量计算工具类
 *
 */
public final class StringVarCalcUtils {
    private StringVarCalcUtils() {
    }

    /**
     * 变量的最大个数，超过这个数据会出意向不可预期的结果。
     */
    private static final int MAX_PARAM = 256;

    /**
     * 为了优化性能，减少new和GC操作，这里使用ThreadLocal作为缓存。由此可以支持高并发处理
     */
    private static final ThreadLocal<IndiceArrayBuffer> BUFFER = new ThreadLocal<>();

    /**
     * 利用valuesMap中的键值对替换input中所有变量，并获取变量因参数remappingFunction而变化后的值
     * <p>
     * 例如：
     * 设定Map={"key1": "value1", "key2": "value2"};
     * replaceVars("&lt;if&gt;key1&lt;/if&gt;+&lt;if&gt;key2&lt;/if&gt;","&lt;if&gt;", "&lt;/if&gt;",Map,e-&gt;"&lt;b&gt;"+e+"&lt;/b&gt;");
     * 将返回： &lt;b&gt;value1&lt;/b&gt;+&lt;b&gt;value2&lt;/b&gt;
     *
     * @param input            输入的字符串
     * @param leftHolder       左占位符
     * @param rightHolder      右占位符
     * @param valuesMap        唯一key对应最终替换值
     * @param remappingFunction value的修饰函数
     * @param <T>              泛型
     * @return 替换后的字符串，如果input不包含需要替换的参数，则原样返回。
     */
    public static <T> String replaceVars(String input, String leftHolder, String rightHolder, Map<String, T> valuesMap, Function<T, String> remappingFunction) {
        Objects.requireNonNull(input);
        Objects.requireNonNull(leftHolder);
        Objects.requireNonNull(rightHolder);
        Objects.requireNonNull(valuesMap);
        Objects.requireNonNull(remappingFunction);
        // Holders must not be blank, because scanning starts every match by comparing against the
        // holder's first character.
        Conditions.requireArgument(StringUtils.isNotBlank(leftHolder));
        Conditions.requireArgument(StringUtils.isNotBlank(rightHolder));

        // Blank input, including whitespace only, is returned as is without scanning.
        if (StringUtils.isBlank(input)) {
            return input;
        }
        Indice[] indices = getHolderIndiceBuffer();
        int holderCount = scanHolders(input, leftHolder, rightHolder, indices);
        // When no complete left/right holder pair is found, the same input string is returned.
        if (holderCount == 0) {
            return input;
        }
        return replace(input, holderCount, indices, valuesMap, remappingFunction);
    }

    /**
     * 计算出输入带有切片变量的替换值集合
     * <p>
     * 例如：
     * 设定Map={"key1": "value1"};
     * calcSliceVars("&lt;if&gt;key1&lt;/if&gt;[0:2]+&lt;if&gt;key1&lt;/if&gt;[2:4]","&lt;if&gt;","&lt;/if&gt;",Map,e-&gt;e);
     * 则返回：  {"&lt;if&gt;key1&lt;/if&gt;[0:2]":"va", "&lt;if&gt;key1&lt;/if&gt;[2:4]":"lu"}
     *
     * @param input            输入的字符串
     * @param leftHolder       左占位符
     * @param rightHolder      右占位符
     * @param valuesMap        唯一key对应最终替换值
     * @param remappingFunction value的修饰函数
     * @param <T>              泛型
     * @return 一个map，key是如&lt;if&gt;key1&lt;/if&gt;[0:2]的切片表达式，value是切片后的值
     */
    public static <T> Map<String, String> calcSliceVars(String input, String leftHolder, String rightHolder, Map<String, T> valuesMap, Function<T, String> remappingFunction) {
        Objects.requireNonNull(input);
        Objects.requireNonNull(leftHolder);
        Objects.requireNonNull(rightHolder);
        Objects.requireNonNull(valuesMap);
        Objects.requireNonNull(remappingFunction);
        Conditions.requireArgument(StringUtils.isNotBlank(leftHolder));
        Conditions.requireArgument(StringUtils.isNotBlank(rightHolder));

        if (StringUtils.isBlank(input)) {
            return Collections.emptyMap();
        }
        Indice[] indices = getHolderIndiceBuffer();
        int holderCount = scanHolders(input, leftHolder, rightHolder, indices);
        if (holderCount == 0) {
            return Collections.emptyMap();
        }
        return calcSlice(input, holderCount, indices, valuesMap, remappingFunction);
    }

    private static <T> String replace(String input, int holderCount, Indice[] indices, Map<String, T> valuesMap, Function<T, String> remappingFunction) {
        // The output is built from the literal text between holders plus each mapped value, in
        // scan order.
        StringBuilder sb = StringBuilderHelper.getStringBuilder();
        int prevHolderLocation = 0;
        for (int i = 0; i < holderCount; i++) {
            Indice indice = indices[i];
            sb.append(input, prevHolderLocation, indice.startIndex);
            // A name missing from valuesMap passes null into remappingFunction, and a null result
            // becomes an empty string.
            String value = remappingFunction.apply(valuesMap.get(indice.var));
            sb.append(value == null ? "" : value);
            // endIndex is exclusive, so the next literal run starts right after the right holder.
            prevHolderLocation = indice.endIndex;
        }
        sb.append(input, prevHolderLocation, input.length());
        return sb.toString();
    }

    private static <T> Map<String, String> calcSlice(String input, int holderCount, Indice[] indices, Map<String, T> valuesMap, Function<T, String> remappingFunction) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < holderCount; i++) {
            Indice indice = indices[i];
            String varExpr = indice.varExpr;
            // Only a holder followed directly by '[' is sliced. For "<if>key1</if>[0:2]", endIndex
            // is 13 and '[' is at 13, so that holder qualifies.
            int start = input.indexOf('[', indice.endIndex);
            if (start != indice.endIndex) {
                continue;
            }
            // If no ']' follows, end is -1 and StringUtils.substring returns an empty scale. This
            // stops the loop and returns the slices gathered so far.
            int end = input.indexOf(']', indice.endIndex);
            String scale = StringUtils.substring(input, start, end + 1);
            if (StringUtils.isBlank(scale)) {
                return map;
            }
            String varVal = remappingFunction.apply(valuesMap.get(indice.var));
            // A null mapped value is stored as null. Otherwise the bracket text is applied by
            // StringSliceUtils.slice, e.g. "value1" with "[0:2]" gives "va".
            String result = varVal == null ? null : StringSliceUtils.slice(varVal, scale);
            // Each key joins the holder expression and the scale, so repeated identical
            // expressions collapse into one entry.
            map.put(varExpr + scale, result);
        }
        return map;
    }

    /**
     * Creates the 256-entry array lazily on first use in a thread and returns that same array on
     * later calls.
     */
    private static Indice[] getHolderIndiceBuffer() {
        IndiceArrayBuffer indiceArrayBuffer = BUFFER.get();
        if (indiceArrayBuffer == null) {
            BUFFER.set(new IndiceArrayBuffer(MAX_PARAM));
            indiceArrayBuffer = BUFFER.get();
        }
        return indiceArrayBuffer.getIndices();
    }

    /**
     * Scans left to right, writes each holder found into indices from slot 0 and returns the
     * count. A left holder with no later right holder is passed over one character at a time.
     * After a match, scanning resumes at its endIndex, so holders never overlap. E.g.
     * "<if>a</if>+<if>b</if>" yields a at 0–10 and b at 11–21.
     */
    private static int scanHolders(String input, String leftHolder, String rightHolder, Indice[] indices) {
        int totalLen = input.length();
        int leftHolderLen = leftHolder.length();
        int rightHolderLen = rightHolder.length();
        int holderCount = 0;
        int idx = 0;
        while (idx < totalLen) {
            char curChar = input.charAt(idx);
            if (curChar != leftHolder.charAt(0)) {
                idx++;
                continue;
            }
            // 匹配left holder
            if (!matchRemainingHolder(input, idx + 1, leftHolder)) {
                idx++;
                continue;
            }
            // 匹配right holder
            int endIndex = findRightHolder(input, idx + leftHolderLen, rightHolder);
            if (endIndex == -1) {
                idx++;
                continue;
            }

            // Slots are allocated once and then overwritten in place on later scans.
            if (indices[holderCount] == null) {
                indices[holderCount] = new Indice();
            }
            indices[holderCount].startIndex = idx;
            indices[holderCount].endIndex = endIndex;
            // The name is the text between the holders, taken as is without trimming.
            indices[holderCount].var = input.substring(idx + leftHolderLen, endIndex - rightHolderLen);
            indices[holderCount].varExpr = leftHolder + indices[holderCount].var + rightHolder;
            holderCount++;
            idx = endIndex - 1;
            idx++;
        }
        return holderCount;
    }

    /**
     * Returns the exclusive end of the first right holder at or after startIndex, or -1 when there
     * is none; e.g. "</if>" found at 8 yields 13.
     */
    private static int findRightHolder(String input, int startIndex, String rightHolder) {
        int inputLen = input.length();
        int rightHolderLen = rightHolder.length();
        for (int i = startIndex; i < inputLen; i++) {
            char curChar = input.charAt(i);
            if (curChar != rightHolder.charAt(0)) {
                continue;
            }
            // 匹配right holder
            if (matchRemainingHolder(input, i + 1, rightHolder)) {
                return i + rightHolderLen;
            }
        }
        return -1;
    }

    /**
     * The caller has already matched the holder's first character, so only the remaining
     * characters are checked, starting at startIndex. A one-character holder matches at once.
     */
    private static boolean matchRemainingHolder(String input, int startIndex, String holder) {
        int remainingHolderLen = holder.length() - 1;
        if (remainingHolderLen == 0) {
            return true;
        }
        // Returns false before charAt could run past the input when the holder would be cut off at
        // the end.
        if (startIndex + remainingHolderLen > input.length()) {
            return false;
        }

        int idx = 0;
        while (idx < remainingHolderLen) {
            if (input.charAt(startIndex + idx) != holder.charAt(idx + 1)) {
                return false;
            }
            idx++;
        }
        return idx == remainingHolderLen;
    }

    private static class IndiceArrayBuffer {
        private final Indice[] indices;

        IndiceArrayBuffer(int len) {
            this.indices = new Indice[len];
        }

        Indice[] getIndices() {
            return this.indices;
        }
    }

    /**
     * startIndex is where the left holder begins and endIndex is just past the right holder. var
     * is the name between them, and varExpr is the rebuilt holder expression.
     */
    private static class Indice {
        private int startIndex;
        private int endIndex;
        private String var;
        private String varExpr;
    }
}
