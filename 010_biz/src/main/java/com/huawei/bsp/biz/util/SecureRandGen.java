package com.huawei.bsp.biz.util;

import com.huawei.bsp.biz.base.SecureRandGenBase;

/**
 * 安全随机数生成
 *
 */
public class SecureRandGen extends SecureRandGenBase {
}
