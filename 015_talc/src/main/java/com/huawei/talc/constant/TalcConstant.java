/*
 * Shared constants for call tracing: header names carried between services, configuration keys
 * with their default values, pieces for building output file and directory names, and the flag
 * values that switch tracking or its middleware parts on or off. Nothing here holds state. Every
 * value is a compile-time constant, so Java copies it into each class that uses it, and a change
 * takes effect only after those classes are recompiled.
 */
package com.huawei.talc.constant;

public final class TalcConstant {

    /**
     * Small integer codes grouped by prefix; the values only need to stay distinct within their
     * own group.
     */
    public static final int SAVE_MODE_NO = 0;
    public static final int SAVE_MODE_HTTP = 1;
    public static final int SAVE_MODE_FILE = 2;
    public static final int CLIENT_MODE = 0;
    public static final int SERVER_MODE = 1;
    /**
     * Header names that carry the trace ID, router isolation, parent ID, span ID and sampling flag
     * between calls.
     */
    public static final String TRACE_ID = "x-trace-id";
    public static final String SOLUTION_VERSION = "x-router-isolate";
    public static final String PARENT_ID = "x-parent-id";
    public static final String SPAN_ID = "x-span-id";
    public static final String IS_SAMPLING = "x-sampling";
    public static final String APP_NAME_KEY = "APP_NAME";
    public static final String APP_LOG_PATH_KEY = "APP_LOG_PATH";
    public static final String FILE_MAX_SZIE_KEY = "max_file_size";
    /**
     * Defaults are kept as text, the same form the configuration values take, so "2MB" keeps its
     * unit and is parsed by whoever reads it.
     */
    public static final String FILE_DEFAULT_SIZE = "2MB";
    public static final String FILE_MAX_BACKUP_KEY = "max_file_count";
    public static final String FILE_DEFAULT_BACKUP = "30";
    /**
     * Pieces for building file and directory names.
     */
    public static final String FILE_POSTFIX = ".dat";
    public static final String FILE_UNDERLINE = "_";
    public static final String FILE_TALC = "talc";
    public static final String FILE_METRICS = "metrics";
    public static final String FILE_CBBLOG = "cbb";
    public static final String FILE_CBBLOG_POSTFIX = ".log";
    public static final String DIR_TALCMON = "talcmon";
    /**
     * Pattern with no separators, which gives a fixed 14-character stamp that also sorts in time
     * order as plain text.
     */
    public static final String TIME_FORMAT = "yyyyMMddHHmmss";

    public static final String TALCMON_SAVE_MODE_KEY = "talcmon_save_mode";

    public static final String TALC_BLACK_LIST_KEY = "talc_black_list";

    public static final String TALC_SAMPLE_RATE_KEY = "talc_sample_rate";
    public static final String TALCMON_ENABLE_KEY = "talcmon_enable";
    public static final String TALCMON_DB_ENABLE_KEY = "talcmon_db_enable";
    public static final String TALCMON_REDIS_ENABLE_KEY = "talcmon_redis_enable";
    public static final String TALCMON_ZIPKIN_ENABLE_KEY = "talcmon_zipkin_enable";
    /**
     * The enable values reuse the strings "0" and "1" across groups, so compare a configured value
     * only against constants from the group of its own key.
     */
    public static final String TALCMON_ALL_DISABLE = "0";
    public static final String TALCMON_ALL_ENABLE = "1";
    public static final String TALCMON_TALC_ENABLE = "2";

    public static final String TALCMON_SLA_ENABLE = "3";


    public static final String TALCMON_TALC_DB_ENABLE = "1";
    public static final String TALCMON_TALC_DB_DISABLE = "0";

    public static final String TALCMON_TALC_REDIS_ENABLE = "1";
    public static final String TALCMON_TALC_REDIS_DISABLE = "0";

    public static final String TALCMON_TALC_ZIPKIN_ENABLE = "1";
    public static final String TALCMON_TALC_ZIPKIN_DISABLE = "0";

    public static final String TALCMON_FILE_PERMISION_KEY = "talc_perm_key";
    /**
     * Nine-character permission string in the POSIX rwx form: owner read and write, group read,
     * others nothing.
     */
    public static final String TALCMON_FILE_PERMISION_DEFALT = "rw-r-----";
}
