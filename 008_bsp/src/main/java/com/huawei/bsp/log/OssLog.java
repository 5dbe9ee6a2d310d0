package com.huawei.bsp.log;

import java.util.Objects;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.spi.LocationAwareLogger;

/**
 * 日志打印简单封装
 *
 */
public class OssLog implements Logger {
    /**
     * MAX_COUNT is the last valid index of LEVEL_STRINGS, which has five entries.
     */
    public static final int MAX_COUNT = 4;

    /**
     * FQCN lets the backend skip this wrapper's frames when it reports the caller's class and
     * line.
     */
    private static final String FQCN = OssLog.class.getName();

    // 使用SLF4J接口实现打印
    private final transient org.slf4j.Logger log;

    public OssLog() {
        // Without a name, the logger is registered under the OssLog class name, so all such
        // instances share one level.
        log = LoggerFactory.getLogger(OssLog.class);
    }

    public OssLog(String name) {
        log = LoggerFactory.getLogger(name);
    }

    public OssLog(Class<?> clazz) {
        this(clazz.getName());
    }

    /**
     * Is the logger instance enabled for the debug level?
     */
    @Override
    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    /**
     * Is the logger instance enabled for the error level?
     */
    @Override
    public boolean isErrorEnabled() {
        return log.isErrorEnabled();
    }

    /**
     * Is the logger instance enabled for the fatal level?
     */
    @Override
    public boolean isFatalEnabled() {
        // SLF4J has no fatal level, so fatal is enabled exactly when error is enabled.
        return log.isErrorEnabled();
    }

    /**
     * Is the logger instance enabled for the info level?
     */
    @Override
    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    /**
     * Is the logger instance enabled for the trace level?
     */
    @Override
    public boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    /**
     * Is the logger instance enabled for the warn level?
     */
    @Override
    public boolean isWarnEnabled() {
        return log.isWarnEnabled();
    }

    @Override
    public void trace(String message, Throwable throwable) {
        if (isTraceEnabled()) {
            logData(null, LocationAwareLogger.TRACE_INT, message, null, throwable);
        }
    }

    @Override
    public void debug(String message, Throwable throwable) {
        if (isDebugEnabled()) {
            logData(null, LocationAwareLogger.DEBUG_INT, message, null, throwable);
        }
    }

    @Override
    public void info(String message, Throwable throwable) {
        if (isInfoEnabled()) {
            logData(null, LocationAwareLogger.INFO_INT, message, null, throwable);
        }
    }

    @Override
    public void warn(String message, Throwable throwable) {
        if (isWarnEnabled()) {
            logData(null, LocationAwareLogger.WARN_INT, message, null, throwable);
        }
    }

    @Override
    public void error(String message, Throwable throwable) {
        if (isErrorEnabled()) {
            logData(null, LocationAwareLogger.ERROR_INT, message, null, throwable);
        }
    }

    @Override
    public void fatal(String message, Throwable throwable) {
        if (isFatalEnabled()) {
            // Fatal events are logged at ERROR_INT; the FATAL marker is what tells them apart from
            // plain errors.
            Marker fatal = MarkerFactory.getMarker("FATAL");
            logData(fatal, LocationAwareLogger.ERROR_INT, message, null, throwable);
        }
    }

    /**
     * 方法参数日志打印，打印增加“entry:”前缀，打印DEBUG级别日志
     * 设置日志级别为DEBUG时生效，若日志级别低于DEBUG则无打印
     *
     * @param args 方法多参数
     */
    @Override
    public void methodEntry(Object... args) {
        if (isDebugEnabled()) {
            // Every argument gets a trailing ", ", the last one included. methodEntry("a", 1)
            // gives "entry:a, 1, ". A null array gives just "entry:".
            StringBuilder sb = new StringBuilder("entry:");
            if (args != null) {
                for (Object arg : args) {
                    sb.append(arg).append(", ");
                }
            }
            // print log no throwable
            logData(null, LocationAwareLogger.DEBUG_INT, sb.toString(), null, null);
        }
    }

    /**
     * 方法参数日志打印，打印增加“exit:”前缀，打印DEBUG级别日志
     * 设置日志级别为DEBUG时生效，若日志级别低于DEBUG则无打印
     *
     * @param args 方法多参数
     */
    @Override
    public void methodExit(Object... args) {
        if (isDebugEnabled()) {
            StringBuilder stringBuilder = new StringBuilder("exit:");
            if (args != null) {
                for (Object arg : args) {
                    stringBuilder.append(arg).append(", ");
                }
            }
            // print log no throwable
            logData(null, LocationAwareLogger.DEBUG_INT, stringBuilder.toString(), null, null);
        }
    }

    /**
     * 获取当前日志级别的String表示形式
     *
     * @return 当前log.getLevel()转化为String结果
     */
    public String getLevelString() {
        // Only a Log4j backend has a readable level; for any other binding this returns "".
        if (log instanceof org.apache.logging.slf4j.Log4jLogger) {
            return org.apache.logging.log4j.LogManager.getLogger(log.getName()).getLevel().toString();
        }
        return "";
    }

    /**
     * 获取当前日志级别的int表示形式
     *
     * @return 当前log.getLevel()转化为Int结果
     */
    public int getLevelInt() {
        if (log instanceof org.apache.logging.slf4j.Log4jLogger) {
            // Uses Log4j's int scale, where smaller means more severe, e.g. ERROR 200 and DEBUG
            // 500. Returns 0 for non-Log4j bindings.
            return org.apache.logging.log4j.LogManager.getLogger(log.getName()).getLevel().intLevel();
        }
        return 0;
    }

    /**
     * log4j的配置级别是起作用的级别
     *
     * @param slevel 待设置的级别
     */
    public void setLevel(String slevel) {
        if (log instanceof org.apache.logging.slf4j.Log4jLogger) {
            // Changes the level in the active Log4j configuration for this logger name. It has no
            // effect when the backend is not Log4j.
            Configurator.setLevel(log.getName(), Level.getLevel(slevel));
        }
    }

    public void setLevel(int ilevel) {
        // 0..4 map to DEBUG, INFO, WARN, ERROR, FATAL; any other int yields "NONE".
        String slevel = OssLogLevel.levelFromInt(ilevel);
        setLevel(slevel);
    }

    /**
     * Log a message at the trace level.
     */
    @Override
    public void trace(String message) {
        logData(null, LocationAwareLogger.TRACE_INT, message, null, null);
    }

    /**
     * Log a message at the debug level.
     */
    @Override
    public void debug(String message) {
        if (isDebugEnabled()) {
            logData(null, LocationAwareLogger.DEBUG_INT, message, null, null);
        }
    }

    /**
     * Log a message at the info level.
     */
    @Override
    public void info(String message) {
        if (isInfoEnabled()) {
            logData(null, LocationAwareLogger.INFO_INT, message, null, null);
        }
    }

    /**
     * Log a message at the warn level.
     */
    @Override
    public void warn(String message) {
        if (isWarnEnabled()) {
            logData(null, LocationAwareLogger.WARN_INT, message, null, null);
        }
    }

    /**
     * Log a message at the error level.
     */
    @Override
    public void error(String message) {
        if (isErrorEnabled()) {
            logData(null, LocationAwareLogger.ERROR_INT, message, null, null);
        }
    }

    /**
     * Log a message at the fatal level.
     */
    @Override
    public void fatal(String message) {
        if (isFatalEnabled()) {
            Marker fatal = MarkerFactory.getMarker("FATAL");
            logData(fatal, LocationAwareLogger.ERROR_INT, message, null, null);
        }
    }

    /**
     * Log a formatted message at the trace level.
     */
    @Override
    public void trace(String format, Object... argArray) {
        if (isTraceEnabled()) {
            // print log no throwable
            logData(null, LocationAwareLogger.TRACE_INT, format, argArray, null);
        }
    }

    /**
     * Log a formatted message at the trace level.
     */
    @Override
    public void trace(String format, Object arg1, Object arg2) {
        // The argument array is built only inside the enabled check, so nothing is allocated when
        // the level is off.
        if (isTraceEnabled()) {
            // print log no throwable
            logData(null, LocationAwareLogger.TRACE_INT, format, new Object[]{arg1, arg2}, null);
        }
    }

    /**
     * Log a formatted message at the trace level.
     */
    @Override
    public void trace(String format, Object arg) {
        if (isTraceEnabled()) {
            // print log no throwable
            logData(null, LocationAwareLogger.TRACE_INT, format, new Object[]{arg}, null);
        }
    }

    /**
     * Log a formatted message at the debug level.
     */
    @Override
    public void debug(String format, Object... argArray) {
        if (isDebugEnabled()) {
            // print log no throwable
            logData(null, LocationAwareLogger.DEBUG_INT, format, argArray, null);
        }
    }

    /**
     * Log a formatted message at the debug level.
     */
    @Override
    public void debug(String format, Object arg1, Object arg2) {
        if (isDebugEnabled()) {
            // print log no throwable
            logData(null, LocationAwareLogger.DEBUG_INT, format, new Object[]{arg1, arg2}, null);
        }
    }

    /**
     * Log a formatted message at the debug level.
     */
    @Override
    public void debug(String format, Object arg) {
        if (isDebugEnabled()) {
            // print log no throwable
            logData(null, LocationAwareLogger.DEBUG_INT, format, new Object[]{arg}, null);
        }
    }

    /**
     * Log a formatted message at the info level.
     */
    @Override
    public void info(String format, Object... argArray) {
        if (isInfoEnabled()) {
            // print log no throwable
            logData(null, LocationAwareLogger.INFO_INT, format, argArray, null);
        }
    }

    /**
     * Log a formatted message at the info level.
     */
    @Override
    public void info(String format, Object arg1, Object arg2) {
        if (isInfoEnabled()) {
            // print log no throwable
            logData(null, LocationAwareLogger.INFO_INT, format, new Object[]{arg1, arg2}, null);
        }
    }

    /**
     * Log a formatted message at the info level.
     */
    @Override
    public void info(String format, Object arg) {
        if (isInfoEnabled()) {
            // print log no throwable
            logData(null, LocationAwareLogger.INFO_INT, format, new Object[]{arg}, null);
        }
    }

    /**
     * Log a formatted message at the warn level.
     */
    @Override
    public void warn(String format, Object... argArray) {
        if (isWarnEnabled()) {
            // print log no throwable
            logData(null, LocationAwareLogger.WARN_INT, format, argArray, null);
        }
    }

    /**
     * Log a formatted message at the warn level.
     */
    @Override
    public void warn(String format, Object arg1, Object arg2) {
        if (isWarnEnabled()) {
            // print log no throwable
            logData(null, LocationAwareLogger.WARN_INT, format, new Object[]{arg1, arg2}, null);
        }
    }

    /**
     * Log a formatted message at the warn level.
     */
    @Override
    public void warn(String format, Object arg) {
        if (isWarnEnabled()) {
            // print log no throwable
            logData(null, LocationAwareLogger.WARN_INT, format, new Object[]{arg}, null);
        }
    }

    /**
     * Log a formatted message at the error level.
     */
    @Override
    public void error(String format, Object... argArray) {
        if (isErrorEnabled()) {
            // print log no throwable
            logData(null, LocationAwareLogger.ERROR_INT, format, argArray, null);
        }
    }

    /**
     * Log a formatted message at the error level.
     */
    @Override
    public void error(String format, Object arg1, Object arg2) {
        if (isErrorEnabled()) {
            // print log no throwable
            logData(null, LocationAwareLogger.ERROR_INT, format, new Object[]{arg1, arg2}, null);
        }
    }

    /**
     * Log a formatted message at the error level.
     */
    @Override
    public void error(String format, Object arg) {
        if (isErrorEnabled()) {
            // print log no throwable
            logData(null, LocationAwareLogger.ERROR_INT, format, new Object[]{arg}, null);
        }
    }

    /**
     * Log a formatted message at the fatal level.
     */
    @Override
    public void fatal(String format, Object... argArray) {
        if (isFatalEnabled()) {
            Marker fatal = MarkerFactory.getMarker("FATAL");
            // print log no throwable
            logData(fatal, LocationAwareLogger.ERROR_INT, format, argArray, null);
        }
    }

    /**
     * Log a formatted message at the fatal level.
     */
    @Override
    public void fatal(String format, Object arg1, Object arg2) {
        if (isFatalEnabled()) {
            Marker fatal = MarkerFactory.getMarker("FATAL");
            // print log no throwable
            logData(fatal, LocationAwareLogger.ERROR_INT, format, new Object[]{arg1, arg2}, null);
        }
    }

    /**
     * Log a formatted message at the fatal level.
     */
    @Override
    public void fatal(String format, Object arg) {
        if (isFatalEnabled()) {
            Marker fatal = MarkerFactory.getMarker("FATAL");
            // print log no throwable
            logData(fatal, LocationAwareLogger.ERROR_INT, format, new Object[]{arg}, null);
        }
    }

    /**
     * Return the logger name.
     *
     * @return the name of this <code>Logger</code> instance.
     */
    public String getName() {
        return log.getName();
    }

    /**
     * 使用LocationAwareLogger打印日志，处理打印时没有异常信息的情况
     *
     * @param maker 日志Marker
     * @param level 日志级别
     * @param message 日志消息
     * @param argArray 附加消息
     * @param throwable 异常对象
     */
    public void logData(Marker maker, int level, String message, Object[] argArray, final Throwable throwable) {
        // Only LocationAwareLogger backends print; with any other SLF4J binding, logData does
        // nothing.
        if (log instanceof LocationAwareLogger) {
            LocationAwareLogger locationLogger = (LocationAwareLogger) log;
            // 通过LocationAwareLogger日志打印，打印异常信息（如果有）
            locationLogger.log(maker, FQCN, level, message, argArray, getLastException(argArray, throwable));
        }
    }

    /**
     * 在throwable为空的情况下，获取从argsArray中获取throwable对象
     *
     * @param argsArray 附加日志消息
     * @param throwable 异常对象
     * @return Throwable instance
     */
    private Throwable getLastException(final Object[] argsArray, final Throwable throwable) {
        // An explicit throwable wins. Otherwise a Throwable in the last argument is used,
        // following the SLF4J convention. Example: error("id {}", id, ex) reports ex as the
        // exception, and ex also stays in the argument array.
        if (Objects.nonNull(throwable)) {
            return throwable;
        }
        if (Objects.isNull(argsArray) || argsArray.length == 0) {
            return null;
        }
        Object lastValue = argsArray[argsArray.length - 1];
        return lastValue instanceof Throwable ? (Throwable) lastValue : null;
    }

    private static class OssLogLevel {

        private static final String[] LEVEL_STRINGS = {"DEBUG", "INFO", "WARN", "ERROR", "FATAL"};

        private static String levelFromInt(int level) {
            String iniLevel = "NONE";
            // Example: levelFromInt(2) returns "WARN". Both -1 and 5 return "NONE".
            if (level >= 0 && level <= OssLog.MAX_COUNT) {
                iniLevel = LEVEL_STRINGS[level];
            }
            return iniLevel;
        }
    }
}
