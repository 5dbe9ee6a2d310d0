/*
 * Identifies the application a tracing point belongs to, with its app and process names and a
 * message address. It is a plain mutable bean with no checks.
 */
package com.huawei.talc.api;

/**
 * 埋点所在的应用：应用名、进程名和消息地址
 */
public class AppPoint {
    private String appName;
    private String processName;
    /**
     * The IP and port are stored separately; the port is 0 until set.
     */
    private String messageIP;
    private int messagePort;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getMessageIP() {
        return messageIP;
    }

    public void setMessageIP(String messageIP) {
        this.messageIP = messageIP;
    }

    public int getMessagePort() {
        return messagePort;
    }

    public void setMessagePort(int messagePort) {
        this.messagePort = messagePort;
    }
}
