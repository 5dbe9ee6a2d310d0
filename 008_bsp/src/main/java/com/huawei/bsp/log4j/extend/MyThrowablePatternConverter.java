/*
 * Renders a log event's throwable for the "myex" pattern key. When the first option is one of the
 * short.* names, it appends a single field of the throwable or of its top stack frame. Otherwise
 * it prints the full stack trace through a writer that turns CR/LF inside messages and "Caused by"
 * lines into literal \r and \n. That trace is then cut to the configured line count and joined
 * with the configured separator. The constructor parses any suffix pattern once, and getSuffix
 * evaluates it again for each event.
 */
package com.huawei.bsp.log4j.extend;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.impl.ThrowableFormatOptions;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.core.pattern.PatternFormatter;
import org.apache.logging.log4j.core.pattern.PatternParser;
import org.apache.logging.log4j.util.Strings;

@Plugin(name = "MyThrowablePatternConverter", category = "Converter")
@ConverterKeys({ "myex" })
public class MyThrowablePatternConverter extends LogEventPatternConverter {
    /**
     * List of PatternFormatters.
     */
    protected final List<PatternFormatter> patternFormatters;

    /**
     * Options for when to write the stack trace.
     */
    protected final ThrowableFormatOptions tOptions;

    // First option kept verbatim for case-insensitive comparison with the short.* names; it stays
    // null when no options are given, so every short-option check is false.
    private String rawOpt;

    protected MyThrowablePatternConverter(final String name, final String style, final String[] options,
            final Configuration config) {
        super(name, style);
        this.tOptions = ThrowableFormatOptions.newInstance(options);

        if (options != null && options.length > 0) {
            rawOpt = options[0];
        }

        if (tOptions.getSuffix() != null) {
            // The suffix is parsed with the configuration's parser, and any formatter that itself
            // handles throwables is dropped so the suffix cannot print the throwable again; if
            // none do, the parsed list is kept as is.
            final PatternParser parser = PatternLayout.createPatternParser(config);
            final List<PatternFormatter> parsedSufFormatters = parser.parse(tOptions.getSuffix());
            boolean hasThrowableSuffixFormatter = false;
            for (final PatternFormatter suffixFormatter : parsedSufFormatters) {
                if (suffixFormatter.handlesThrowable()) {
                    hasThrowableSuffixFormatter = true;
                }
            }
            if (!hasThrowableSuffixFormatter) {
                this.patternFormatters = parsedSufFormatters;
            } else {
                final List<PatternFormatter> suffixFormatters = new ArrayList<PatternFormatter>();
                for (final PatternFormatter suffixFormatter : parsedSufFormatters) {
                    if (!suffixFormatter.handlesThrowable()) {
                        suffixFormatters.add(suffixFormatter);
                    }
                }
                this.patternFormatters = suffixFormatters;
            }
        } else {
            // With no suffix option the list is empty, so getSuffix yields an empty string and no
            // suffix is appended.
            this.patternFormatters = Collections.emptyList();
        }
    }

    /**
     * Gets an instance of the class.
     *
     * @param config
     *            The current Configuration.
     * @param options
     *            pattern options, may be null.
     * @return instance of class.
     */
    public static MyThrowablePatternConverter newInstance(final Configuration config, final String[] options) {
        return new MyThrowablePatternConverter("MyThrowable", "myThrowable", options, config);
    }

    @Override
    public void format(final LogEvent event, final StringBuilder strBuffer) {
        final Throwable throwable = event.getThrown();
        // Short options are checked before the null test because formatSubShortOption handles a
        // null throwable itself; the full trace is written only for a non-null throwable when the
        // options allow at least one line.
        if (isSubShortOption()) {
            formatSubShortOption(throwable, getSuffix(event), strBuffer);
        } else if ((throwable != null) && tOptions.anyLines()) {
            formatOption(throwable, getSuffix(event), strBuffer);
        }
    }

    private boolean isSubShortOption() {
        return checkMessAndNum() || checkTypeName();
    }

    private boolean checkMessAndNum() {
        return "short.message".equalsIgnoreCase(rawOpt) || "short.localizedMessage".equalsIgnoreCase(rawOpt)
                || "short.lineNumber".equalsIgnoreCase(rawOpt);
    }

    private boolean checkTypeName() {
        return "short.fileName".equalsIgnoreCase(rawOpt) || "short.methodName".equalsIgnoreCase(rawOpt)
                || "short.className".equalsIgnoreCase(rawOpt);
    }

    private void formatSubShortOption(final Throwable throwable, final String suffix, final StringBuilder strBuffer) {
        // Only the first stack element is used; a null throwable or an empty trace appends nothing
        // at all, not even the suffix.
        StackTraceElement throwingMethod = null;
        if (throwable != null) {
            final StackTraceElement[] traceElement = throwable.getStackTrace();
            if ((traceElement != null) && (traceElement.length > 0)) {
                throwingMethod = traceElement[0];
            }
        }
        if ((throwable != null) && (throwingMethod != null)) {
            String strToAppend = buildStrToAppend(throwingMethod, throwable);
            final int len = strBuffer.length();
            // A space is added only if the buffer already ends in a non-whitespace character, e.g.
            // "ERROR failed" becomes "ERROR failed java.io.IOException" for short.className.
            if ((len > 0) && !Character.isWhitespace(strBuffer.charAt(len - 1))) {
                strBuffer.append(' ');
            }
            strBuffer.append(strToAppend);
            if (Strings.isNotBlank(suffix)) {
                strBuffer.append(' ');
                strBuffer.append(suffix);
            }
        }
    }

    // Returns "" when rawOpt matches no branch; for a null message, file name or localized message
    // it returns null, which StringBuilder.append writes as "null".
    private String buildStrToAppend(StackTraceElement throwingMethod, Throwable throwable) {
        String strToAppend = "";
        if ("short.className".equalsIgnoreCase(rawOpt)) {
            strToAppend = throwingMethod.getClassName();
        } else if ("short.methodName".equalsIgnoreCase(rawOpt)) {
            strToAppend = throwingMethod.getMethodName();
        } else if ("short.lineNumber".equalsIgnoreCase(rawOpt)) {
            strToAppend = String.valueOf(throwingMethod.getLineNumber());
        } else if ("short.message".equalsIgnoreCase(rawOpt)) {
            if (throwable.getMessage() != null) {
                strToAppend = MyThrowablePatternConverter.escape(new StringBuilder(throwable.getMessage()));
            } else {
                strToAppend = throwable.getMessage();
            }
        } else if ("short.localizedMessage".equalsIgnoreCase(rawOpt)) {
            final String localized = throwable.getLocalizedMessage();
            strToAppend = (localized != null) ? MyThrowablePatternConverter.escape(new StringBuilder(localized))
                    : localized;
        } else if ("short.fileName".equalsIgnoreCase(rawOpt)) {
            strToAppend = throwingMethod.getFileName();
        }
        return strToAppend;
    }

    // Throwable.printStackTrace routes its lines through println(Object); this override writes a
    // throwable as its class name plus escaped message, escapes string lines starting with "Caused
    // by", and leaves frame lines unchanged.
    private static class CustomizedPrintWriter extends PrintWriter {

        public CustomizedPrintWriter(Writer out) {
            // Autoflush is off; the caller reads the StringWriter only after printStackTrace
            // returns.
            super(out, false);
        }

        @Override
        public void println(Object obj) {
            String word = null;
            if (obj instanceof Throwable) {
                String className = obj.getClass().getName();
                String message = ((Throwable) obj).getMessage();
                String replaced = null;
                if (message != null) {
                    replaced = MyThrowablePatternConverter.escape(new StringBuilder(message));
                }

                word = (replaced != null) ? className + ": " + replaced : className;
            } else {
                word = String.valueOf(obj);
                if (word.startsWith("Caused by")) {
                    word = MyThrowablePatternConverter.escape(new StringBuilder(word));
                }
            }

            // The text and the newline are written under the writer's lock so concurrent callers
            // cannot interleave between them.
            synchronized (lock) {
                print(word);
                println();
            }

        }
    }

    // Each CR or LF is replaced in place by a backslash, and an 'r' or 'n' is inserted after it,
    // so "a", LF, "b" (length 3) becomes a\nb (length 4); the loop rereads the length each pass
    // and then steps over the inserted letter.
    private static String escape(final StringBuilder strBuffer) {
        char cha;
        for (int i = 0; i <= strBuffer.length() - 1; i++) {
            cha = strBuffer.charAt(i);
            switch (cha) {
                case '\r':
                    strBuffer.setCharAt(i, '\\');
                    strBuffer.insert(i + 1, 'r');
                    break;
                case '\n':
                    strBuffer.setCharAt(i, '\\');
                    strBuffer.insert(i + 1, 'n');
                    break;
            }
        }
        return strBuffer.toString();
    }

    private void formatOption(final Throwable throwable, final String suffix, final StringBuilder buffer) {
        final StringWriter strWriter = new StringWriter();
        final PrintWriter pw = new CustomizedPrintWriter(strWriter);
        throwable.printStackTrace(pw);
        final int len = buffer.length();
        // separate from the preceding text with a space
        if ((len > 0) && !Character.isWhitespace(buffer.charAt(len - 1))) {
            buffer.append(' ');
        }
        // Fast path: when all lines are wanted, the separator is the platform line separator and
        // the suffix is blank, the raw trace is appended whole, including its trailing line break.
        if (tOptions.allLines() && Strings.LINE_SEPARATOR.equals(tOptions.getSeparator())
                && !Strings.isNotBlank(suffix)) {
            buffer.append(strWriter.toString());
        } else {
            final StringBuilder sb = new StringBuilder();
            final String[] array = strWriter.toString().split(Strings.LINE_SEPARATOR);
            final int limit = tOptions.minLines(array.length) - 1;
            // The flag is true when the suffix has non-blank text; in that case the suffix follows
            // every emitted line after a space, not just the last.
            final boolean suffixBlank = Strings.isNotBlank(suffix);
            for (int i = 0; i <= limit; i++) {
                sb.append(array[i]);
                if (suffixBlank) {
                    sb.append(' ');
                    sb.append(suffix);
                }
                if (i < limit) {
                    sb.append(tOptions.getSeparator());
                }
            }
            buffer.append(sb.toString());
        }

    }

    @Override
    public boolean handlesThrowable() {
        return true;
    }

    /**
     * Gets the additional lines from the {@link LogEvent} that is different than
     * the {@link Throwable} from the {@link LogEvent}
     *
     * @param event
     *            {@link LogEvent} to retrieve throwable information from
     * @return String containing the output information
     */
    protected String getSuffix(final LogEvent event) {
        // Formatters run in pattern order against the same event, each appending to one builder.
        final StringBuilder toAppendTo = new StringBuilder();
        final int size = patternFormatters.size();
        for (int i = 0; i < size; i++) {
            patternFormatters.get(i).format(event, toAppendTo);
        }
        return toAppendTo.toString();
    }

    public ThrowableFormatOptions getOptions() {
        return tOptions;
    }
}
