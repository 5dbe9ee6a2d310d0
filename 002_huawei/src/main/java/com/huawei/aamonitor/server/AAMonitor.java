/*
 * Program entry point that ignores its arguments and starts the singleton monitor service.
 */
package com.huawei.aamonitor.server;

public final class AAMonitor {
    private AAMonitor() {

    }

    public static void main(String[] args) {
        AAMonitorService.INSTANCE.startMonitor();
    }
}
