/*
 * Mutable holder of a DST time string and an int state; they stay null and 0 until their setters
 * are called.
 */
package com.huawei.bsp.model;

public class DSTTime {
    private String dstTimeString;
    private int state;

    public String getDstTimeString() {
        return this.dstTimeString;
    }

    public void setDstTimeString(String dstTimeString) {
        this.dstTimeString = dstTimeString;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
