/*
 * Manages the one output stream of a rolling log file for a log4j appender, adding to log4j's
 * RollingFileManager the name of the file being written now, zip permissions, a file-name prefix
 * and a timestamp switch, all reachable through getters and setters. getFileManager packs its
 * arguments into FactoryData and asks log4j's manager registry for the manager registered under
 * the file name. The first request builds one through the nested factory; later requests with the
 * same name reuse it and pass the new data to updateData. The factory opens the file unless
 * createOnDemand is set, derives the starting size, time and header flag from the file on disk,
 * and sizes the byte buffer. getFileName returns curFileName, so code that asks the manager for
 * its file sees whatever setCurFileName stored last.
 */
package com.huawei.bsp.log4j.extend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ManagerFactory;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.util.Constants;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * RollingFileManager of OssRollingFileAppender: it writes to the current log file (which changes at each rollover
 * when timestamped names are used) and keeps the settings OSSRolloverStrategy needs.
 */
public class OssRollingFileManager extends RollingFileManager {
    /**
     * log4j's internal status logger, so errors here go to log4j's status output and not through
     * the appenders being configured.
     */
    private static final Logger LOGGER = StatusLogger.getLogger();

    /**
     * One shared factory for every getFileManager call; it keeps no state of its own.
     */
    private static final OssRollingFileManagerFactory FACTORY = new OssRollingFileManagerFactory();

    /**
     * Starts as the configured file name; volatile so a name set by one thread is seen by threads
     * that call getFileName.
     */
    private volatile String curFileName;

    /**
     * Volatile because updateData or setZipPermissions may replace it after construction.
     */
    private volatile String zipPermissions;

    /**
     * Fixed at construction; updateData leaves it unchanged, so a new configuration for the same
     * file name keeps the old value.
     */
    private final boolean needTimestamp;

    /**
     * Also final, so a new configuration for the same file name does not change it.
     */
    private final String confgFileNamePrefix;

    /**
     * Changed after construction only through setOutputStreamFlag.
     */
    private volatile boolean outputStreamFlag;

    protected OssRollingFileManager(final LoggerContext loggerContext, final String fileName, final String pattern,
            final OutputStream os, final boolean append, final boolean createOnDemand, final long size,
            final long initialTime, final TriggeringPolicy policy, final RolloverStrategy strategy,
            final String advertiseUri, final Layout<? extends Serializable> layout, final String filePermissions,
            final String fileOwner, final String fileGroup, final boolean writeHeader, final ByteBuffer buffer,
            final String zipPermissions, final String confgFileNamePrefix, final boolean needTimestamp) {
        // The superclass keeps the stream, the buffer, size and time tracking, the triggering
        // policy and the rollover strategy.
        super(loggerContext, fileName, pattern, os, append, createOnDemand, size, initialTime, policy, strategy,
                advertiseUri, layout, filePermissions, fileOwner, fileGroup, writeHeader, buffer);
        this.curFileName = fileName;
        this.zipPermissions = zipPermissions;
        this.confgFileNamePrefix = confgFileNamePrefix;
        this.needTimestamp = needTimestamp;
        // False when the factory passed a null stream, which happens with createOnDemand; for
        // example, createOnDemand true gives os null, so the flag is false.
        this.outputStreamFlag = os != null;
    }

    /**
     * Returns the manager of the file, creating it if needed.
     *
     * @return the manager, or null if the file cannot be opened
     */
    public static OssRollingFileManager getFileManager(final String fileName, final String filePattern,
            final boolean append, final boolean bufferedIo, final TriggeringPolicy policy,
            final RolloverStrategy strategy, final String advertiseUri, final Layout<? extends Serializable> layout,
            final int bufferSize, final boolean immediateFlush, final boolean createOnDemand,
            final String filePermissions, final String zipPermissions, final String confgFileNamePrefix,
            final boolean needTimestamp, final String fileOwner, final String fileGroup,
            final Configuration configuration) {
        // getManager hands the factory only a name and one data object, so every setting travels
        // in FactoryData.
        FactoryData data = new FactoryData();
        data.fileName = fileName;
        data.pattern = filePattern;
        data.append = append;
        data.bufferedIo = bufferedIo;
        data.policy = policy;
        data.strategy = strategy;
        data.advertiseUri = advertiseUri;
        data.layout = layout;
        data.bufferSize = bufferSize;
        data.createOnDemand = createOnDemand;
        data.filePermissions = filePermissions;
        data.zipPermissions = zipPermissions;
        data.confgFileNamePrefix = confgFileNamePrefix;
        data.needTimestamp = needTimestamp;
        data.fileOwner = fileOwner;
        data.fileGroup = fileGroup;
        // With no configuration the logger context passed to the superclass is null.
        data.loggerContext = configuration == null ? null : configuration.getLoggerContext();
        // A failed creation, or a manager of another class already registered under this name,
        // comes back as null through narrow.
        return narrow(getManager(fileName, FACTORY, data));
    }

    private static OssRollingFileManager narrow(final Object manager) {
        // instanceof is false for null, so a null manager also yields null.
        return manager instanceof OssRollingFileManager ? (OssRollingFileManager) manager : null;
    }

    /**
     * A new configuration names the same file again: keep the open file, take the new policy and strategy.
     */
    @Override
    public void updateData(final Object data) {
        // The cast assumes the data came from getFileManager, which always passes FactoryData.
        FactoryData factoryData = (FactoryData) data;
        setRolloverStrategy(factoryData.strategy);
        setTriggeringPolicy(factoryData.policy);
        // File name, append, buffer, prefix, timestamp, file permissions, owner and group in the
        // new data are ignored; the open file keeps its settings.
        this.zipPermissions = factoryData.zipPermissions;
    }

    /**
     * Opens a log file for writing.
     *
     * @param createOnDemand true: the file is opened on the first write, so nothing is opened now
     * @param append append to the file or truncate it
     * @param fileName the file
     * @return the stream, or null when createOnDemand
     * @throws IOException the file cannot be opened
     */
    public static OutputStream creatFileOutputStream(final boolean createOnDemand, final boolean append,
            final String fileName) throws IOException {
        // No stream now; the superclass receives null and the file is opened on the first write.
        if (createOnDemand) {
            return null;
        }
        File file = new File(fileName);
        File parent = file.getParentFile();
        // A failed mkdirs is only logged; the FileOutputStream below then throws
        // FileNotFoundException, an IOException, if the directory is still missing.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            LOGGER.error("create dir of log file failed.");
        }
        // append true writes at the end of an existing file; false truncates it.
        return new FileOutputStream(file, append);
    }

    /**
     * The file written now: the one named at start, or the one the rollover strategy created last.
     */
    @Override
    public String getFileName() {
        // Replaces the superclass's fixed name, so callers see the file set by setCurFileName.
        return curFileName;
    }

    /**
     * Only delegates, but widens the inherited protected method to public so code outside the
     * class can open a new stream.
     */
    @Override
    public OutputStream createOutputStream() throws IOException {
        return super.createOutputStream();
    }

    /**
     * Also only delegates, widening the inherited protected method so an outside caller can
     * install the stream it opened.
     */
    @Override
    public void setOutputStream(final OutputStream os) {
        super.setOutputStream(os);
    }

    /**
     * Flushes and closes the stream of the current file; the next write needs a new stream.
     */
    public void closeCurOutputStream() {
        // Exposes the inherited closeOutputStream to outside callers; its boolean result is
        // discarded.
        closeOutputStream();
    }

    public String getCurFileName() {
        return curFileName;
    }

    /**
     * Call after switching to a new file so getFileName reports it.
     */
    public void setCurFileName(final String curFileName) {
        this.curFileName = curFileName;
    }

    public String getZipPermissions() {
        return zipPermissions;
    }

    public void setZipPermissions(final String zipPermissions) {
        this.zipPermissions = zipPermissions;
    }

    public boolean isNeedTimestamp() {
        return needTimestamp;
    }

    public String getConfgFileNamePrefix() {
        return confgFileNamePrefix;
    }

    public boolean isOutputStreamFlag() {
        return outputStreamFlag;
    }

    public void setOutputStreamFlag(final boolean outputStreamFlag) {
        this.outputStreamFlag = outputStreamFlag;
    }

    /**
     * Carries every setting from getFileManager to the factory and to updateData.
     */
    private static class FactoryData {
        private String fileName;
        private String pattern;
        private boolean append;
        private boolean bufferedIo;
        private TriggeringPolicy policy;
        private RolloverStrategy strategy;
        private String advertiseUri;
        private Layout<? extends Serializable> layout;
        private int bufferSize;
        private boolean createOnDemand;
        private String filePermissions;
        private String zipPermissions;
        private String confgFileNamePrefix;
        private boolean needTimestamp;
        private String fileOwner;
        private String fileGroup;
        private LoggerContext loggerContext;
    }

    private static class OssRollingFileManagerFactory implements ManagerFactory<OssRollingFileManager, FactoryData> {
        @Override
        public OssRollingFileManager createManager(final String name, final FactoryData data) {
            File file = new File(data.fileName);
            // Checked before the stream is opened, since opening creates the file; a header is
            // written when truncating or when the file does not exist yet, and not when appending
            // to an existing file.
            boolean writeHeader = !data.append || !file.exists();
            try {
                OutputStream os = creatFileOutputStream(data.createOnDemand, data.append, data.fileName);
                // The starting size counts existing bytes only when appending; a truncated file or
                // one not yet created starts at 0.
                long size = data.append && file.exists() ? file.length() : 0L;
                // Unless createOnDemand is set the file now exists, so this is its last-modified
                // time; a missing file uses the current time. The superclass takes this as the
                // initial time.
                long time = file.exists() ? file.lastModified() : System.currentTimeMillis();
                // For example bufferedIo true with bufferSize 8192 gives an 8192-byte buffer;
                // bufferedIo false uses Constants.ENCODER_BYTE_BUFFER_SIZE whatever bufferSize
                // says.
                int actualSize = data.bufferedIo ? data.bufferSize : Constants.ENCODER_BYTE_BUFFER_SIZE;
                return new OssRollingFileManager(data.loggerContext, data.fileName, data.pattern, os, data.append,
                        data.createOnDemand, size, time, data.policy, data.strategy, data.advertiseUri, data.layout,
                        data.filePermissions, data.fileOwner, data.fileGroup, writeHeader,
                        ByteBuffer.wrap(new byte[actualSize]), data.zipPermissions, data.confgFileNamePrefix,
                        data.needTimestamp);
            } catch (IOException e) {
                // An open failure is logged and null is returned, so getFileManager also returns
                // null.
                LOGGER.error("OssRollingFileManager ({}) {}", name, e.getMessage());
            }
            return null;
        }
    }
}
