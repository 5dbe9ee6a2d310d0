package com.huawei.baize.resource.json;

/**
 * Shared across a whole comparison. Every compare step checks logicEquals first and returns once
 * it is false. message may stay null.
 */
public class JsonCompareResult {

  // set to false once a difference is found, which stops further comparison
  private boolean logicEquals = true;

  // description of comparing JSON failed reason
  private String message;

  public JsonCompareResult(boolean logicEquals) {
    this.logicEquals = logicEquals;
  }

  public boolean isLogicEquals() {
    return logicEquals;
  }

  public String getMessage() {
    return message;
  }

  public void setLogicEquals(boolean logicEquals) {
    this.logicEquals = logicEquals;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * Leaves logicEquals at its initial true, which compareArrayNode relies on.
   */
  public JsonCompareResult() {}

  public JsonCompareResult(boolean logicEquals, String message) {
    this.logicEquals = logicEquals;
    this.message = message;
  }
}
