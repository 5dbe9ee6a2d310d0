package com.huawei.bsp.biz.util;

/**
 * 随机数生成算法接口，预留
 *
 */
public interface ISecureRandGen {

}
