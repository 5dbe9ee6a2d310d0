package com.huawei.bsp.biz.util;

/**
 * 接口安全增强工具类，预留
 *
 */
public interface APSSAIUtil {

}
