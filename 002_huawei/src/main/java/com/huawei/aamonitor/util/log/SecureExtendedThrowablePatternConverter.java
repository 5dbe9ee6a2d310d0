/*
 * Log4j2 pattern converter for the sxEx, sxThrowable and sxException keys that masks sensitive
 * exception messages in logged stack traces. Each instance reads its properties once, at
 * construction, to get class names, message keywords and the replacement text. When an exception's
 * class or message matches, format writes the extended trace with the message replaced; otherwise
 * it uses standard throwable formatting. If the configuration can't be loaded, the defaults mask
 * nothing.
 */
package com.huawei.aamonitor.util.log;

import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.EnvsUtil;
import com.huawei.aamonitor.util.ExceptionStackLogger;
import com.huawei.aamonitor.util.file.AAMSecureFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.impl.ThrowableProxy;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.ThrowablePatternConverter;

/**
 * SecureExtendedThrowablePatternConverter
 */
@Plugin(name = "SecureExtendedThrowablePatternConverter", category = "Converter")
@ConverterKeys({"sxEx", "sxThrowable", "sxException"})
public final class SecureExtendedThrowablePatternConverter extends ThrowablePatternConverter {
    private static final Logger LOGGER = LogManager.getLogger(SecureExtendedThrowablePatternConverter.class);

    private static final String CONF_FILE_NAME = "log4j2.sensitive.properties";

    private static final String CONF_SENT_EXP_CLASS = "sensitive.exp.classpath";

    private static final String CONF_SENT_EXP_MSG_KEY = "sensitive.exp.msg.key";

    private static final String CONF_SENT_REPLACE_SYMBOL = "sensitive.replace.symbol";

    private final List<String> exBlackMsgKeyList = new ArrayList<>();

    // Kept as the raw property string and searched with contains for the full class name, so the
    // value is never split and a class listed anywhere in it matches.
    private String exBlackClassList = "";

    private String replacementSymbol = "******";

    private SecureExtendedThrowablePatternConverter(final String[] options) {
        super("SecureExtendedThrowable", "throwable", options, null);
        loadConfig();
    }

    // Log4j2 creates pattern converters through this static newInstance(String[]) factory, passing
    // the options given in braces in the layout pattern.
    public static SecureExtendedThrowablePatternConverter newInstance(final String[] options) {
        return new SecureExtendedThrowablePatternConverter(options);
    }

    private static Properties getProperties() throws FileException {
        // An unset monitor root yields a relative path beginning with null, which the check
        // resolves against the working directory.
        String fileName = EnvsUtil.getMonitorRoot() + File.separator + "conf" + File.separator + CONF_FILE_NAME;
        if (!AAMSecureFileUtil.isInSecureDirWithoutInput(fileName)) {
            throw new FileException(CONF_FILE_NAME + " not in secure path.");
        }
        try (InputStream in = Files.newInputStream(Paths.get(fileName))) {
            Properties prop = new Properties();
            prop.load(in);
            return prop;
        } catch (IOException e) {
            throw new FileException(CONF_FILE_NAME + " read exception.", ExceptionStackLogger.getCallStack(e));
        }
    }

    @Override
    public void format(final LogEvent event, final StringBuilder toAppendTo) {
        ThrowableProxy proxy = null;
        if (event instanceof Log4jLogEvent) {
            proxy = event.getThrownProxy();
        }

        Throwable throwable = event.getThrown();
        if ((throwable == null) && (proxy == null)) {
            return;
        }

        // Options such as none select zero lines, and then nothing is written.
        if (!options.anyLines()) {
            return;
        }

        // Without a proxy or a message there is nothing to match or mask, so standard formatting
        // is used.
        if (proxy == null) {
            super.format(event, toAppendTo);
            return;
        }

        String expMsg = proxy.getMessage();
        if (expMsg == null) {
            super.format(event, toAppendTo);
            return;
        }
        String expClassPath = proxy.getName();

        boolean findBlackClass = false;
        if (this.exBlackClassList.contains(expClassPath)) {
            findBlackClass = true;
        }

        // A keyword matches anywhere in the message, case-sensitively.
        boolean findBlackKey = this.exBlackMsgKeyList.stream().anyMatch(expMsg::contains);

        if (findBlackClass || findBlackKey) {
            formatStackTrace(proxy, toAppendTo);
        } else {
            super.format(event, toAppendTo);
        }
    }

    /**
     * Appends the extended stack trace with the exception message replaced by the replacement symbol.
     *
     * @param proxy       ThrowableProxy
     * @param toAppendTo  StringBuilder
     */
    private void formatStackTrace(final ThrowableProxy proxy, final StringBuilder toAppendTo) {
        String extStackTrace = proxy.getExtendedStackTraceAsString();

        // An empty message is skipped because String.replace with an empty target would insert the
        // symbol between every pair of characters.
        if (!proxy.getMessage().isEmpty()) {
            // Every occurrence is replaced, including repeats of the same text elsewhere in the
            // trace, such as in a cause's message.
            extStackTrace = extStackTrace.replace(proxy.getMessage(), this.replacementSymbol);
        }

        final int len = toAppendTo.length();
        // Separates the trace from earlier pattern output with one space unless that output
        // already ends in whitespace.
        if ((len > 0) && !Character.isWhitespace(toAppendTo.charAt(len - 1))) {
            toAppendTo.append(' ');
        }

        if (options.allLines()) {
            toAppendTo.append(extStackTrace);
        } else {
            final StringBuilder sb = new StringBuilder();
            // split treats the separator as a regular expression. The last kept index is
            // minLines(count) - 1: a 10-line trace with a 3-line limit keeps indexes 0 to 2,
            // joined without a trailing separator.
            String[] array = extStackTrace.split(options.getSeparator());
            final int limit = this.options.minLines(array.length) - 1;
            for (int i = 0; i <= limit; ++i) {
                sb.append(array[i]);
                if (i < limit) {
                    sb.append(options.getSeparator());
                }
            }
            toAppendTo.append(sb);
        }
    }

    private void loadConfig() {
        try {
            Properties properties = getProperties();

            String propertiesValue = properties.getProperty(CONF_SENT_EXP_CLASS);
            if (propertiesValue != null && propertiesValue.length() > 0) {
                this.exBlackClassList = propertiesValue;
            }

            propertiesValue = properties.getProperty(CONF_SENT_EXP_MSG_KEY);
            if (propertiesValue != null && propertiesValue.length() > 0) {
                // Keywords are split on commas and not trimmed, so spaces around a comma become
                // part of the keyword.
                String[] blackMsgKeyStrs = propertiesValue.split(",");
                this.exBlackMsgKeyList.addAll(Arrays.asList(blackMsgKeyStrs));
            }

            propertiesValue = properties.getProperty(CONF_SENT_REPLACE_SYMBOL);
            if (propertiesValue != null && propertiesValue.length() > 0) {
                this.replacementSymbol = propertiesValue;
            }
        } catch (FileException ex) {
            LOGGER.error("Failed to load the configuration.", ex);
        }
    }
}
