package com.huawei.bsp.biz.common.util;

/**
 * Interface for paging related method set.
 */
public interface IPageUtil {

}
