/*
 * At Spring startup, passes the ExServiceExceptionHandler bean to ResponseWriter.setHandler, or
 * null when no such bean is defined.
 */
package com.huawei.bsp.roa.web;

import com.huawei.bsp.roa.exceptionFrame.ExServiceExceptionHandler;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExServiceExHandlerBean {

  @Autowired(required = false)
  private ExServiceExceptionHandler handler = null;

  @PostConstruct
  public void init() {
    ResponseWriter.setHandler(handler);
  }
}
