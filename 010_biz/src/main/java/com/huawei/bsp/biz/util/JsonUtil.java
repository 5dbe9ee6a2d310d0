package com.huawei.bsp.biz.util;

import com.huawei.bsp.biz.base.JsonUtilBase;

/**
 * 提供对Json进行序列化/反序列化的类
 *
 */
public class JsonUtil extends JsonUtilBase {
}
