package com.huawei.bsp.biz.common.util;

/**
 * Empty. Its note directs new order values here rather than into AopOrder.
 */
public interface IAopOrder {
  /**
   * Don't Edit AopOrder.java, Please edit IAopOrder.java inorder to extend.
   * 
   */
}
