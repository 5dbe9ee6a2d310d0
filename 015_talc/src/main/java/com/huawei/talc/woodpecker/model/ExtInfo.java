/*
 * Mutable record of extra span-log details: operation status, error code and text, thread, line,
 * class, method and a string map. Values are gathered on the nested builder, whose build() passes
 * them all to the package-private constructor. After that, each field can still be read and
 * replaced through its getter and setter. No field is checked or given a default beyond Java's own
 * defaults.
 */
package com.huawei.talc.woodpecker.model;

import java.util.HashMap;

/**
 * Extra information of spanlog .
 *
 */
public class ExtInfo {

    /**
     * SUCCESS-0 ERROR-5
     */
    private String opsStatus;

    /**
     * errorCode
     */
    private String errCode;

    /**
     * errorMessage
     */
    private String errDesc;

    /**
     * thread name
     */
    private String threadName;

    /**
     * line number
     */
    private int lineNum;

    /**
     * class name
     */
    private String className;

    /**
     * method
     */
    private String method;

    /**
     * Kept by reference: the map given to the builder, constructor or setter is the one stored,
     * and its getter returns that same map, so later changes to it show up here.
     */
    private HashMap<String, String> annotationMap;


    /**
     * Package-private, so code outside this package creates instances only through builder().
     */
    ExtInfo(final String opsStatus, final String errCode, final String errDesc, final String threadName, final int lineNum, final String className, final String method, final HashMap<String, String> annotationMap) {
        this.opsStatus = opsStatus;
        this.errCode = errCode;
        this.errDesc = errDesc;
        this.threadName = threadName;
        this.lineNum = lineNum;
        this.className = className;
        this.method = method;
        this.annotationMap = annotationMap;
    }

    /**
     * Each call returns a new, empty builder.
     */
    public static ExtInfoBuilder builder() {
        return new ExtInfoBuilder();
    }

    public String getOpsStatus() {
        return opsStatus;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrDesc() {
        return errDesc;
    }

    public String getThreadName() {
        return threadName;
    }

    public int getLineNum() {
        return lineNum;
    }

    public String getClassName() {
        return className;
    }

    public String getMethod() {
        return method;
    }

    public HashMap<String, String> getAnnotationMap() {
        return annotationMap;
    }

    /**
     * Any string is accepted; nothing ties it to the SUCCESS-0 and ERROR-5 values named on the
     * field.
     */
    public void setOpsStatus(final String opsStatus) {
        this.opsStatus = opsStatus;
    }

    public void setErrCode(final String errCode) {
        this.errCode = errCode;
    }

    public void setErrDesc(final String errDesc) {
        this.errDesc = errDesc;
    }

    public void setThreadName(final String threadName) {
        this.threadName = threadName;
    }

    public void setLineNum(final int lineNum) {
        this.lineNum = lineNum;
    }

    public void setClassName(final String className) {
        this.className = className;
    }

    public void setMethod(final String method) {
        this.method = method;
    }

    public void setAnnotationMap(final HashMap<String, String> annotationMap) {
        this.annotationMap = annotationMap;
    }

    /**
     * ExtInfo builder.
     *
     */
    public static class ExtInfoBuilder {
        /**
         * Unset builder fields stay null and lineNum stays 0, and build() copies them as they are.
         */
        private String opsStatus;
        private String errCode;
        private String errDesc;
        private String threadName;
        private int lineNum;
        private String className;
        private String method;
        private HashMap<String, String> annotationMap;

        /**
         * Package-private; builders are obtained through ExtInfo.builder().
         */
        ExtInfoBuilder() {
        }

        public ExtInfoBuilder opsStatus(final String opsStatus) {
            this.opsStatus = opsStatus;
            return this;
        }

        public ExtInfoBuilder errCode(final String errCode) {
            this.errCode = errCode;
            return this;
        }

        public ExtInfoBuilder errDesc(final String errDesc) {
            this.errDesc = errDesc;
            return this;
        }

        public ExtInfoBuilder threadName(final String threadName) {
            this.threadName = threadName;
            return this;
        }

        public ExtInfoBuilder lineNum(final int lineNum) {
            this.lineNum = lineNum;
            return this;
        }

        public ExtInfoBuilder className(final String className) {
            this.className = className;
            return this;
        }

        public ExtInfoBuilder method(final String method) {
            this.method = method;
            return this;
        }

        public ExtInfoBuilder annotationMap(final HashMap<String, String> annotationMap) {
            this.annotationMap = annotationMap;
            return this;
        }

        /**
         * Reads the builder's current values, so one builder can produce several ExtInfo objects.
         * Objects built from it without resetting annotationMap share one map.
         */
        public ExtInfo build() {
            return new ExtInfo(this.opsStatus, this.errCode, this.errDesc, this.threadName, this.lineNum, this.className, this.method, this.annotationMap);
        }

        /**
         * Describes the builder's pending values, not a built ExtInfo; the map prints through
         * HashMap's own toString.
         */
        @Override
        public String toString() {
            return "ExtInfo.ExtInfoBuilder(opsStatus=" + this.opsStatus + ", errCode=" + this.errCode + ", errDesc=" + this.errDesc + ", threadName=" + this.threadName + ", lineNum=" + this.lineNum + ", className=" + this.className + ", method=" + this.method + ", annotationMap=" + this.annotationMap + ")";
        }
    }
}
