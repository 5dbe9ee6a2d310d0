/*
 * A log4j2 appender plugin that resolves a configured file name to a path under a log home
 * directory, hands that path to OssRollingFileManager, and on every event makes sure the file and
 * its stream exist before checking rollover and writing. The home directory comes from the log.dir
 * system property, then the _APP_LOG_DIR environment variable, then the working directory. When
 * log.timestamp is "true", a leftover timestamped .log file in the target directory is reused;
 * otherwise a new timestamp is minted. The static prefix and pattern set during name resolution
 * are shared with the existing-file lookup and passed on to the manager, so resolution must run
 * before that lookup.
 */
package com.huawei.bsp.log4j.extend;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.MDC;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.DirectFileRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.DirectWriteRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderFactory;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.validation.constraints.Required;
import org.apache.logging.log4j.core.net.Advertiser;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * <p>
 * 开启log.timestamp时，后台应用的初始日志名类似于a_20061210103637029.log,即后台的应用在启动时需要在日志目录中查找上一次没有关闭的日志，称为当前日志(a_20061210103637029.log).<br>
 * 对当前日志：a)如果已经存在，则日志输出到这个日志，不需要生成新的时间戳;b)如果不存在，日志需要建立一个新的时间戳。
 * </p>
 * <p>
 * Appender writes a log file based on the size, time, or a combination of
 * those, and the application can clear old log files.
 * </p>
 *
 */
@Plugin(name = "OssRollingFileAppender", category = "Core", elementType = "appender", printObject = true)
public class OssRollingFileAppender extends AbstractOutputStreamAppender<OssRollingFileManager> {
    /**
     * plugin name.
     */
    public static final String PLUGIN_NAME = "OssRollingFileAppender";
    private static final Logger LOGGER = StatusLogger.getLogger();
    private static final String LOG_SUFFIX = ".log";
    private static final String LOG_HOME = "log.dir";
    private static final String LOG_ENABLE_MDC = "log.enable.mdc";
    private static final String LOG_TIMESTAMP_SUFFIX = "log.timestamp";
    private static final String MDC_KEY_MODULEID = "moduleID";
    private static final String DEF_LOG_MODULEID = "ROOT";
    private static final String MDC_KEY_PERMISSION = "permission";
    private static final String DEFAULT_DIR = ".";
    private static final String DEFAULT_PREFIX = "_";
    private static final String DEFAULT_LOG_NAME = "root";

    /**
     * Only the exact string "false" in log.enable.mdc turns this off; a missing or any other value
     * leaves it on.
     */
    private static boolean enableMDC = true;
    /**
     * Only the exact string "true" in log.timestamp turns this on.
     */
    private static boolean isNeedTimestamp = false;
    /**
     * Static, so each build overwrites it and the last appender built decides the value seen by
     * later builds.
     */
    private static String confgFileNamePrefix = null;
    /**
     * Set by creatLogFileName and read by getExistLogFileName; it stays null until the first name
     * resolution.
     */
    private static Pattern fileNamePattern = null;

    /**
     * Value written into the MDC when an event carries no moduleID.
     */
    private String moduleID = DEF_LOG_MODULEID;

    static {
        // Read once when the class loads, so changing these properties later has no effect on this
        // class.
        String logType = getProperty(LOG_TIMESTAMP_SUFFIX);
        String strEnableMDC = getProperty(LOG_ENABLE_MDC);
        isNeedTimestamp = "true".equals(logType) ? true : false;
        enableMDC = "false".equals(strEnableMDC) ? false : true;
    }

    /**
     * oss appender builder.
     *
     * @param <B> the builder type
     */
    public static class Builder<B extends Builder<B>> extends AbstractOutputStreamAppender.Builder<B>
            implements org.apache.logging.log4j.core.util.Builder<OssRollingFileAppender> {

        @PluginBuilderAttribute
        private String advertiseUri;

        @PluginBuilderAttribute
        private String filePermissions;

        @PluginElement("Strategy")
        private RolloverStrategy strategy;

        @PluginBuilderAttribute
        private String fileOwner;

        @PluginBuilderAttribute
        private String fileGroup;

        @PluginElement("Policy")
        @Required
        private TriggeringPolicy policy;

        @PluginBuilderAttribute
        private String zipPermissions;

        @PluginBuilderAttribute
        private boolean createOnDemand;

        /**
         * Defaults to true, so an existing log file is extended rather than truncated unless
         * configured otherwise.
         */
        @PluginBuilderAttribute
        private boolean append = true;

        @PluginBuilderAttribute
        private boolean locking;

        /**
         * May be left null; build replaces a null or blank name with "root" before use.
         */
        @PluginBuilderAttribute
        private String fileName;

        @PluginBuilderAttribute
        private boolean advertise;

        @Override
        public OssRollingFileAppender build() {
            // Validation runs in this order: a missing name fails, a buffer size without buffered
            // IO only warns, and a missing policy fails.
            final boolean isBufferedIo = isBufferedIo();
            final int bufSize = getBufferSize();

            if (getName() == null) {
                LOGGER.error("OssRollingFileAppender \'{}\': No name provided.", getName());
                return null;
            }
            if (!isBufferedIo && bufSize > 0) {
                LOGGER.warn("OssRollingFileAppender \'{}\': The bufferSize is set to {} but bufferedIO is not true",
                        getName(), bufSize);
            }
            if (policy == null) {
                LOGGER.error("OssRollingFileAppender \'{}\': No TriggeringPolicy provided.", getName());
                return null;
            }
            // With no configured strategy, a default one is chosen by whether a file name was
            // given; both are built with compression level -1.
            if (strategy == null) {
                if (fileName != null) {
                    strategy = DefaultRolloverStrategy.newBuilder()
                            .withCompressionLevelStr(String.valueOf(-1)).withConfig(getConfiguration()).build();
                } else {
                    strategy = DirectWriteRolloverStrategy.newBuilder()
                            .withCompressionLevelStr(String.valueOf(-1)).withConfig(getConfiguration())
                            .build();
                }
            } else if (fileName == null && !(strategy instanceof DirectFileRolloverStrategy)) {
                LOGGER.error("OssRollingFileAppender \'{}\': When no file name is provided a "
                        + "DirectFilenameRolloverStrategy must be configured");
                return null;
            }

            // creatLogFileName always returns a non-null string, either a resolved path or the
            // bare default "root", and the same string is also used as the rollover pattern.
            fileName = OssRollingFileAppender.creatLogFileName(fileName);
            final String filePattern = fileName;

            final Layout<? extends Serializable> layout = getOrCreateLayout();
            // The static prefix and timestamp flag are passed here, so they must already have been
            // set by the call above.
            final OssRollingFileManager manager = OssRollingFileManager.getFileManager(fileName, filePattern, append,
                    isBufferedIo, policy, strategy, advertiseUri, layout, bufSize, isImmediateFlush(), createOnDemand,
                    filePermissions, zipPermissions, confgFileNamePrefix, isNeedTimestamp, getFileOwner(),
                    getFileGroup(), getConfiguration());
            if (manager == null) {
                return null;
            }

            // The manager is initialized before the appender wraps it.
            manager.initialize();

            // An advertiser is looked up from the configuration only when advertise is true.
            return new OssRollingFileAppender(getName(), layout, getFilter(), manager, fileName, filePattern,
                    isIgnoreExceptions(), isImmediateFlush(), advertise ? getConfiguration().getAdvertiser() : null);
        }

        public String getAdvertiseUri() {
            return advertiseUri;
        }

        public B withAdvertiseUri(final String advertiseUri) {
            this.advertiseUri = advertiseUri;
            return asBuilder();
        }

        public String getFilePermissions() {
            return filePermissions;
        }

        public B withFilePermissions(final String filePermissions) {
            this.filePermissions = filePermissions;
            return asBuilder();
        }

        public RolloverStrategy getStrategy() {
            return strategy;
        }

        public B withStrategy(final RolloverStrategy strategy) {
            this.strategy = strategy;
            return asBuilder();
        }

        public String getFileOwner() {
            return fileOwner;
        }

        public B withFileOwner(final String fileOwner) {
            this.fileOwner = fileOwner;
            return asBuilder();
        }

        public String getFileGroup() {
            return fileGroup;
        }

        public B withFileGroup(final String fileGroup) {
            this.fileGroup = fileGroup;
            return asBuilder();
        }

        public TriggeringPolicy getPolicy() {
            return policy;
        }

        public B withPolicy(final TriggeringPolicy policy) {
            this.policy = policy;
            return asBuilder();
        }

        public String getZipPermissions() {
            return zipPermissions;
        }

        public B withZipPermissions(final String zipPermissions) {
            this.zipPermissions = zipPermissions;
            return asBuilder();
        }

        public boolean isCreateOnDemand() {
            return createOnDemand;
        }

        public B withCreateOnDemand(final boolean createOnDemand) {
            this.createOnDemand = createOnDemand;
            return asBuilder();
        }

        public boolean isAppend() {
            return append;
        }

        public B withAppend(final boolean append) {
            this.append = append;
            return asBuilder();
        }

        public boolean isLocking() {
            return locking;
        }

        public B withLocking(final boolean locking) {
            this.locking = locking;
            return asBuilder();
        }

        public String getFileName() {
            return fileName;
        }

        public B withFileName(final String fileName) {
            this.fileName = fileName;
            return asBuilder();
        }

        public boolean isAdvertise() {
            return advertise;
        }

        public B withAdvertise(final boolean advertise) {
            this.advertise = advertise;
            return asBuilder();
        }
    }

    private OssRollingFileAppender(final String name, final Layout<? extends Serializable> layout,
            final Filter filter, final OssRollingFileManager manager, final String fileName, final String filePattern,
            final boolean ignoreExceptions, final boolean immediateFlush, final Advertiser advertiser) {
        super(name, layout, filter, ignoreExceptions, immediateFlush, Property.EMPTY_ARRAY, manager);
    }

    @Override
    public void append(final LogEvent event) {
        // Context tagging is skipped entirely when log.enable.mdc is "false".
        if (enableMDC) {
            Object mdId = event.getContextData().getValue(MDC_KEY_MODULEID);
            if (null == mdId) {
                // Puts the default moduleID into the thread's MDC when the event's context data
                // has none.
                MDC.put(MDC_KEY_MODULEID, moduleID);
            }
            // Zip permissions are taken from the event's "permission" context value only while the
            // manager reports none; the value is cast to String.
            if (null == getManager().getZipPermissions()) {
                Object perm = event.getContextData().getValue(MDC_KEY_PERMISSION);
                if (perm != null) {
                    getManager().setZipPermissions((String)perm);
                }
            }
        }
        // The legality check may also open the manager's stream as a side effect.
        String logFileName = getManager().getCurFileName();
        boolean fileFlag = checkLegalityOfFilename(logFileName);
        if (fileFlag) {
            File logFile = new File(logFileName);
            // If the current log file is missing, its parent directories and the file are created
            // again, and the manager's stream is closed and replaced so later writes reach the new
            // file.
            if (!logFile.exists()) {
                File parent = logFile.getParentFile();
                // When the parent cannot be created, only an error is logged; rollover and append
                // still run below.
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    LOGGER.error("create parent dir failed.");
                } else {
                    try {
                        if (logFile.createNewFile()) {
                            getManager().closeCurOutputStream();
                            getManager().setOutputStream(getManager().createOutputStream());
                        }
                    } catch (IOException e) {
                        LOGGER.error("setFile error {}", e.getMessage());
                    }
                }
            }
            // Rollover is checked before writing, so the event lands in the file that is current
            // after any rollover.
            this.getManager().checkRollover(event);
            super.append(event);
        } else {
            // With no usable stream, the event is not written and only an error is logged.
            LOGGER.error("createOutputStream is fail,file is{}.", logFileName);
        }
    }

    /**
     * check filename.
     *
     * @param fileName current log file name
     * @return true if is legal
     */
    public boolean checkLegalityOfFilename(String fileName) {
        // A null name returns false without touching the manager.
        if (null != fileName) {
            return getFileFlag(fileName);
        } else {
            return false;
        }
    }

    /**
     * to get fileFlag.
     *
     * @param fileName current log file name
     * @return true if is legal
     */
    public boolean getFileFlag(String fileName) {
        // A stream is opened only while the manager's flag is false; once true, the cached flag is
        // returned without reopening.
        if (!getManager().isOutputStreamFlag()) {
            try {
                OutputStream outputStream = OssRollingFileManager.creatFileOutputStream(false, this.getManager().isAppend(),
                        fileName);
                if (null == outputStream) {
                    getManager().setOutputStreamFlag(false);
                } else {
                    getManager().setOutputStreamFlag(true);
                    getManager().setOutputStream(outputStream);
                }
            } catch (Exception e) {
                // Any exception while opening counts as illegal, and the open is tried again on
                // the next event.
                getManager().setOutputStreamFlag(false);
                LOGGER.debug("this file{} is not Legality ", fileName);
            }
        }
        return getManager().isOutputStreamFlag();
    }

    /**
     * <p>
     * Create a builder for OssRollingFileAppender.
     * </p>
     *
     * @param <B> This builder class to build Appenders.
     * @return The builder.
     */
    @PluginBuilderFactory
    public static <B extends Builder<B>> B newBuilder() {
        // Entry point log4j uses through @PluginBuilderFactory to populate the builder from
        // configuration.
        return new Builder<B>().asBuilder();
    }

    private static String creatLogFileName(String cfgFilePath) {
        try {
            // A null or blank name becomes "root".
            if (null == cfgFilePath || cfgFilePath.trim().isEmpty()) {
                LOGGER.warn("fmk->cfg appender file name is invalid!");
                cfgFilePath = DEFAULT_LOG_NAME;
            }

            // Only one trailing separator is removed, so "app/server/" becomes "app/server".
            if (cfgFilePath.endsWith("/") || cfgFilePath.endsWith("\\")) {
                cfgFilePath = cfgFilePath.substring(0, cfgFilePath.length() - 1);
            }

            File homeFile = getLogHomeFile();
            String logParentPath = DEFAULT_DIR;
            String filePreName = cfgFilePath;

            // The last "/" or "\" splits directory from file prefix. Example with log.dir=/var/log
            // and "app/server": parent "app", prefix "server", result "/var/log/app/server.log". A
            // name starting with a separator gives an empty parent, which resolves to the home
            // directory itself.
            int nIndex1 = cfgFilePath.lastIndexOf("/");
            int nIndex2 = cfgFilePath.lastIndexOf("\\");
            int nIndex = nIndex1 > nIndex2 ? nIndex1 : nIndex2;
            if (nIndex > -1) {
                logParentPath = cfgFilePath.substring(0, nIndex);
                filePreName = cfgFilePath.substring(nIndex + 1);
            }

            File logParentFile = new File(homeFile, logParentPath);
            // If the directory cannot be created, the bare name "root" is returned with no
            // directory and no suffix.
            if (!logParentFile.exists() && !logParentFile.mkdirs()) {
                LOGGER.error("mkdirs failed:" + logParentFile.getPath());
                return DEFAULT_LOG_NAME;
            }
            String parentPath = logParentFile.getCanonicalPath();

            confgFileNamePrefix = filePreName;
            // For prefix "server" this matches "server_" followed by exactly 17 digits and .log,
            // .zip or .crzip. The prefix is inserted into the regex unchanged, so any regex
            // metacharacters in it keep their regex meaning.
            fileNamePattern = Pattern
                    .compile(filePreName + DEFAULT_PREFIX + "[0-9]{17}\\.(log|zip|crzip)$");

            // An existing matching .log file is reused; otherwise the name becomes prefix + "_" +
            // 17 digits + ".log".
            if (isNeedTimestamp) {
                String existLogFile = getExistLogFileName(logParentFile);
                return existLogFile == null
                        ? parentPath + File.separator + filePreName + createTimeStr(System.currentTimeMillis())
                                + LOG_SUFFIX
                        : existLogFile;
            } else {
                // Without timestamps the name is just prefix + ".log" in the canonical parent
                // directory.
                return parentPath + File.separator + filePreName + LOG_SUFFIX;
            }
        } catch (IOException e) {
            // Any canonical-path failure falls back to "root".
            LOGGER.error("get parent canonical path fail!");
            return DEFAULT_LOG_NAME;
        }
    }

    private static String getExistLogFileName(File logParentFile) {
        String path = null;
        // listFiles returns null for a non-directory or on an I/O error, and then null is
        // returned.
        File[] fileList = logParentFile.listFiles();
        if (null != fileList) {
            int nLen = fileList.length;
            for (int i = 0; i < nLen; i++) {
                String fileName = fileList[i].getName();
                Matcher matcher = fileNamePattern.matcher(fileName);
                // .zip and .crzip files match the pattern but are skipped; the first .log match in
                // listing order wins, and that order is not specified by File.
                if (matcher.matches() && fileName.endsWith(LOG_SUFFIX)) {
                    try {
                        path = fileList[i].getCanonicalPath();
                        break;
                    } catch (IOException e) {
                        LOGGER.error("getCanonicalPath fail!");
                        break;
                    }
                }
            }
        }
        return path;
    }

    private static File getLogHomeFile() {
        String homePath = getProperty(LOG_HOME);
        // An empty log.dir property is not null, so it is used as the path instead of falling
        // through.
        if (null == homePath) {
            homePath = System.getenv("_APP_LOG_DIR");
            if (homePath == null) {
                homePath = DEFAULT_DIR;
            }
        }

        String canPath = "";
        try {
            File fTmp = new File(homePath);
            canPath = fTmp.getCanonicalPath();
        } catch (IOException e) {
            LOGGER.error("get canonical path failed!");
        }
        File homeFileByInstnc = new File(canPath);
        if (!homeFileByInstnc.exists()) {
            // mkdir creates only the last directory level, so a home path whose parent is missing
            // is not created and only an error is logged.
            boolean result = homeFileByInstnc.mkdir();
            if (!result) {
                LOGGER.error("create dir error.");
            }
        }
        return homeFileByInstnc;
    }

    private static String createTimeStr(long timeMillis) {
        // Produces exactly 17 digits in the default time zone, which matches the [0-9]{17} part of
        // fileNamePattern; a new SimpleDateFormat is created on each call, so no instance is
        // shared between threads.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String time = dateFormat.format(new Date(timeMillis));
        // The leading "_" comes from here, so callers append the result directly after the prefix.
        return DEFAULT_PREFIX + time;
    }

    private static String getProperty(String key) {
        // Returns null when the property is unset; callers treat null as "use the default".
        return System.getProperty(key);
    }
}
