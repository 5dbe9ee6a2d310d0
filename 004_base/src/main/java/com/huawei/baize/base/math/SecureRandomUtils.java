package com.huawei.baize.base.math;

import com.huawei.baize.base.annotations.NotNull;
import com.huawei.baize.base.character.CharacterUtils;
import com.huawei.baize.base.common.Conditions;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * 安全随机数生成器，加密随机数，线程安全的<p>
 * 每次生成随机数时都创建新的{@link SecureRandom}实例，避免多线程争用。<p>
 *
 */
public final class SecureRandomUtils {
    private SecureRandomUtils() {
    }

    /**
     * 根据长度生成byte数组
     *
     * @param length 被生产长度
     * @return 随机生成的byte数组
     */
    public static byte[] getRandomBytes(int length) {
        Conditions.requireArgument(length > 0, "The length of byte array must be positive.");

        // A new instance is created on every call, so no generator state is shared between
        // threads.
        SecureRandom secureRandom = getSecureRandom();
        byte[] bytes = new byte[length];
        secureRandom.nextBytes(bytes);
        return bytes;
    }

    /**
     * 生成随机Int
     *
     * @return 取值范围为：[-2147483648,2147483647]
     */
    public static int getRandomInt() {
        SecureRandom secureRandom = getSecureRandom();
        return secureRandom.nextInt();
    }

    /**
     * 生成随机Int
     *
     * @param bound 值的上限范围
     * @return 取值范围为：[0,bound)
     */
    public static int getRandomInt(int bound) {
        SecureRandom secureRandom = getSecureRandom();
        // nextInt throws IllegalArgumentException when bound is zero or negative.
        return secureRandom.nextInt(bound);
    }

    /**
     * 生成随机Int
     *
     * @param min 值的最小范围
     * @param max 值的最大范围
     * @return 取值范围为：[min,max)
     */
    public static int getRandomInt(int min, int max) {
        Conditions.requireArgument(min < max);
        SecureRandom secureRandom = getSecureRandom();
        // Shifts [0, max-min) up by min. Example: min=-3, max=2 draws from [0,5) and returns a
        // value in [-3,2).
        return secureRandom.nextInt(max - min) + min;
    }

    /**
     * 生成随机Long
     *
     * @return 取值范围为：[-9223372036854775808L,9223372036854775807L]
     */
    public static long getRandomLong() {
        SecureRandom secureRandom = getSecureRandom();
        return secureRandom.nextLong();
    }

    /**
     * 生成随机Float
     *
     * @return 取值范围为：[0.0, 1.0)
     */
    public static float getRandomFloat() {
        SecureRandom secureRandom = getSecureRandom();
        return secureRandom.nextFloat();
    }

    /**
     * 生成随机Float
     *
     * @param min 值的最小范围
     * @param max 值的最大范围
     * @return 取值范围为：[min, max)
     */
    public static float getRandomFloat(float min, float max) {
        Conditions.requireArgument(min < max);
        SecureRandom secureRandom = getSecureRandom();
        float factor = max - min;
        // Scales [0,1) by the width. Example: min=2, max=5 gives factor 3 and a value from 2 up to
        // 5.
        return secureRandom.nextFloat() * factor + min;
    }

    /**
     * 生成随机字符串
     *
     * @param length  字符数量
     * @param charSet 字符列表
     * @return 字符串随机组成
     */
    public static String getRandomString(int length, @NotNull char[] charSet) {
        // A length of 0 returns an empty string. Each character is drawn independently, so a char
        // listed twice in charSet is picked twice as often.
        Conditions.requireArgument(length >= 0);
        Conditions.requireArgument(charSet.length > 0);

        SecureRandom secureRandom = getSecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int index = secureRandom.nextInt(charSet.length);
            sb.append(charSet[index]);
        }

        return sb.toString();
    }

    /**
     * 生成随机字母串
     *
     * @param length 字符数量
     * @return 字母串随机组成
     */
    public static String getRandomAlphaNumericString(int length) {
        Conditions.requireArgument(length >= 0);
        return getRandomString(length, CharacterUtils.alphaNumericChars());
    }

    /**
     * 生成GUID
     *
     * @return 一个类似8-4-4-4-12的随机字符串
     */
    public static String getRandomGUID() {
        // randomUUID builds a type 4 UUID from its own SecureRandom and prints 36 characters in
        // 8-4-4-4-12 groups.
        return UUID.randomUUID().toString();
    }


    /**
     * 根据长度生成强度较高byte数组
     *
     * @param length 被生产长度
     * @return 随机生成的byte数组
     * @throws NoSuchAlgorithmException 当请求的算法没有实现时抛出
     */
    public static byte[] getStrongRandomBytes(int length) throws NoSuchAlgorithmException {
        Conditions.requireArgument(length > 0, "The length of byte array must be positive.");

        byte[] bytes = new byte[length];
        // NoSuchAlgorithmException comes from getInstanceStrong when none of the strong algorithms
        // configured for the platform is available.
        SecureRandom.getInstanceStrong().nextBytes(bytes);
        return bytes;
    }

    /**
     * 生成高强度随机整数
     *
     * @return 取值范围为：[-2147483648,2147483647]
     * @throws NoSuchAlgorithmException 当请求的算法没有实现时抛出
     */
    public static int getStrongRandomInt() throws NoSuchAlgorithmException {
        return SecureRandom.getInstanceStrong().nextInt();
    }

    /**
     * 生成高强度随机整数
     *
     * @param bound 值的上限范围
     * @return 取值范围为：[0,bound)
     * @throws NoSuchAlgorithmException 当请求的算法没有实现时抛出
     */
    public static int getStrongRandomInt(int bound) throws NoSuchAlgorithmException {
        Conditions.requireArgument(bound > 0, "The bound of int must be positive.");
        // The bound is checked here so a non-positive bound fails before a strong instance is
        // requested.
        return SecureRandom.getInstanceStrong().nextInt(bound);
    }

    /**
     * 生成高强度随机整数
     *
     * @param min 值的最小范围
     * @param max 值的最大范围
     * @return 取值范围为：[min,max)
     * @throws NoSuchAlgorithmException 当请求的算法没有实现时抛出
     */
    public static int getStrongRandomInt(int min, int max) throws NoSuchAlgorithmException {
        Conditions.requireArgument(min < max);
        // This uses the same [min,max) shift as getRandomInt(int, int): nextInt(max-min)+min.
        return SecureRandom.getInstanceStrong().nextInt(max - min) + min;
    }

    /**
     * 生成高强度随机整数
     *
     * @return 取值范围为：[-9223372036854775808L,9223372036854775807L]
     * @throws NoSuchAlgorithmException 当请求的算法没有实现时抛出
     */
    public static long getStrongRandomLong() throws NoSuchAlgorithmException {
        return SecureRandom.getInstanceStrong().nextLong();
    }

    /**
     * 生成高强度随机浮点数
     *
     * @return 取值范围为：[0.0, 1.0)
     * @throws NoSuchAlgorithmException 当请求的算法没有实现时抛出
     */
    public static float getStrongRandomFloat() throws NoSuchAlgorithmException {
        return SecureRandom.getInstanceStrong().nextFloat();
    }

    /**
     * 生成高强度随机浮点数
     *
     * @param min 值的最小范围
     * @param max 值的最大范围
     * @return 取值范围为：[min, max)
     * @throws NoSuchAlgorithmException 当请求的算法没有实现时抛出
     */
    public static float getStrongRandomFloat(float min, float max) throws NoSuchAlgorithmException {
        Conditions.requireArgument(min < max);
        return SecureRandom.getInstanceStrong().nextFloat() * (max - min) + min;
    }

    /**
     * 生成高强度的随机字符串
     *
     * @param length  字符串的长度
     * @param charSet 字符列表
     * @return 字符串随机组成
     * @throws NoSuchAlgorithmException 当请求的算法没有实现时抛出
     */
    public static String getStrongRandomString(int length, @NotNull char[] charSet) throws NoSuchAlgorithmException {
        Conditions.requireArgument(length >= 0);
        Conditions.requireArgument(charSet.length > 0);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // A strong instance is fetched for every character, so the cost of getInstanceStrong
            // is paid length times.
            int index = SecureRandom.getInstanceStrong().nextInt(charSet.length);
            sb.append(charSet[index]);
        }

        return sb.toString();
    }

    /**
     * 生成高强度的随机字母串
     *
     * @param length 字母串的长度
     * @return 字符串随机组成
     * @throws NoSuchAlgorithmException 当请求的算法没有实现时抛出
     */
    public static String getStrongRandomAlphaNumericString(int length) throws NoSuchAlgorithmException {
        Conditions.requireArgument(length >= 0);
        return getStrongRandomString(length, CharacterUtils.alphaNumericChars());
    }


    // 每次调用创建新的SecureRandom实例
    private static SecureRandom getSecureRandom(){
        return new SecureRandom();
    }
}
