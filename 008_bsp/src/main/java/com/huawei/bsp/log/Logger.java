/*
 * Logging contract with a check for each level and, for trace through fatal, overloads taking a
 * message with a throwable, a plain message, or a placeholder format with one, two or any number
 * of arguments. It also has entry and exit calls for methods.
 */
package com.huawei.bsp.log;

/**
 * 日志打印接口
 *
 */
public interface Logger {
    boolean isDebugEnabled();

    boolean isErrorEnabled();

    boolean isFatalEnabled();

    boolean isInfoEnabled();

    boolean isTraceEnabled();

    boolean isWarnEnabled();

    void trace(String message, Throwable throwable);

    void debug(String message, Throwable throwable);

    void info(String message, Throwable throwable);

    void warn(String message, Throwable throwable);

    void error(String message, Throwable throwable);

    void fatal(String message, Throwable throwable);

    /**
     * methodEntry and methodExit take any number of arguments, so a call with none is allowed.
     */
    void methodEntry(Object... args);

    void methodExit(Object... args);

    void trace(String message);

    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void fatal(String message);

    void trace(String format, Object... argArray);

    /**
     * The one- and two-argument forms let callers skip creating a varargs array in these common
     * cases.
     */
    void trace(String format, Object arg1, Object arg2);

    void trace(String format, Object arg);

    void debug(String format, Object... argArray);

    void debug(String format, Object arg1, Object arg2);

    void debug(String format, Object arg);

    void info(String format, Object... argArray);

    void info(String format, Object arg1, Object arg2);

    void info(String format, Object arg);

    void warn(String format, Object... argArray);

    void warn(String format, Object arg1, Object arg2);

    void warn(String format, Object arg);

    void error(String format, Object... argArray);

    void error(String format, Object arg1, Object arg2);

    void error(String format, Object arg);

    void fatal(String format, Object... argArray);

    void fatal(String format, Object arg1, Object arg2);

    void fatal(String format, Object arg);
}
