package com.huawei.bsp.biz.common.util;

/**
 * Provide tokenizer method collection.
 */
public interface ITokenizer {

}
