package com.huawei.bsp.log4j.extend;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.ManagerFactory;
import org.apache.logging.log4j.core.appender.OutputStreamManager;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderFactory;
import org.apache.logging.log4j.core.config.plugins.validation.constraints.Required;

/**
 * Appends log events to <code>System.out</code> using a layout specified by
 * the user. The output stream is always the <code>System.out</code> current at
 * manager creation, whatever the configured target.
 */
@Plugin(name = "OSGiConsole", category = "Core", elementType = "appender", printObject = true)
public final class OSGiConsoleAppender extends AbstractOutputStreamAppender<OutputStreamManager> {

    // 输出目标
    private final ConsoleAppender.Target target;

    /**
     * Shared counter for default appenders; the same value ends both the appender name and its
     * manager name.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    public static final String PLUGIN_NAME = "OSGiConsole";

    // 默认输出目标
    private static final ConsoleAppender.Target DEFAULT_TARGET = ConsoleAppender.Target.SYSTEM_OUT;

    // 管理器工厂
    private static ConsoleManagerFactory factory = new ConsoleManagerFactory();

    private OSGiConsoleAppender(final String name, final Layout<? extends Serializable> layout, final Filter filter,
            final OutputStreamManager manager, final boolean ignoreExceptions, final ConsoleAppender.Target target) {
        // Immediate flush is on, and no extra properties are passed.
        super(name, layout, filter, ignoreExceptions, true, Property.EMPTY_ARRAY, manager);
        this.target = target;
    }

    public static OSGiConsoleAppender createDefaultAppenderForLayout(final Layout<? extends Serializable> layout) {
        return new OSGiConsoleAppender("DefaultConsole-" + COUNT.incrementAndGet(), layout, null,
                getDefaultManager(DEFAULT_TARGET, false, false, layout), true, DEFAULT_TARGET);
    }

    /**
     * Creates a builder for a custom OSGiConsoleAppender.
     *
     * @return an OSGiConsoleAppender builder.
     */
    @PluginBuilderFactory
    public static <B extends Builder<B>> B newBuilder() {
        return new Builder<B>().asBuilder();
    }

    /**
     * Builds OSGiConsoleAppender instances.
     *
     * @param <B>
     *          This builder class builds instances of this type.
     */
    public static class Builder<B extends Builder<B>> extends AbstractOutputStreamAppender.Builder<B>
            implements org.apache.logging.log4j.core.util.Builder<OSGiConsoleAppender> {

        @PluginBuilderAttribute
        private boolean direct;

        @PluginBuilderAttribute
        private boolean follow;

        @PluginBuilderAttribute
        @Required
        private ConsoleAppender.Target target = DEFAULT_TARGET;

        public B setTarget(final ConsoleAppender.Target aTarget) {
            this.target = aTarget;
            return asBuilder();
        }

        public B setFollow(final boolean shouldFollow) {
            this.follow = shouldFollow;
            return asBuilder();
        }

        public B setDirect(final boolean shouldDirect) {
            this.direct = shouldDirect;
            return asBuilder();
        }

        @Override
        public OSGiConsoleAppender build() {
            // follow and direct are mutually exclusive; this check runs before any layout or
            // manager is created.
            if (follow && direct) {
                throw new IllegalArgumentException(
                        "Cannot use both follow and direct on OSGiConsoleAppender '" + getName() + "'");
            }

            // The layout charset comes from the configured target even though output always goes
            // to System.out.
            final Layout<? extends Serializable> layout = getOrCreateLayout(target.getDefaultCharset());
            return new OSGiConsoleAppender(getName(), layout, getFilter(), getManager(target, follow, direct, layout),
                    isIgnoreExceptions(), target);
        }

    }

    /**
     * 获取一个默认的输出管理器，{@link ConsoleManagerFactory}将创建一个
     * {@link OSGiOutputStreamManager}
     *
     * @param aTarget
     *          the target of this Appender, used in the manager name
     * @param follow
     *          used in the manager name
     * @param direct
     *          used in the manager name
     * @param layout
     *          the layout to use
     * @return a {@code OutputStreamManager} for the console.
     *
     */
    private static OutputStreamManager getDefaultManager(final ConsoleAppender.Target aTarget, final boolean follow,
            final boolean direct, final Layout<? extends Serializable> layout) {
        // 使用System.out，而不是aTarget对应的流
        final OutputStream os = System.out;
        // The counter suffix gives each default appender its own manager, since
        // OutputStreamManager.getManager returns the existing manager for a name already in use.
        final String managerName = aTarget.name() + '.' + follow + '.' + direct + "-" + COUNT.get();

        return OutputStreamManager.getManager(managerName, new FactoryData(os, managerName, layout), factory);
    }

    /**
     * 获取一个输出管理器
     *
     * @param aTarget
     *          the target of this Appender, used in the manager name
     * @param follow
     *          used in the manager name
     * @param direct
     *          used in the manager name
     * @param layout
     *          the layout to use
     * @return a {@code OutputStreamManager} for the console.
     *
     */
    private static OutputStreamManager getManager(final ConsoleAppender.Target aTarget, final boolean follow,
            final boolean direct, final Layout<? extends Serializable> layout) {
        // System.out is read when the manager is created; a later System.setOut does not reach a
        // manager that already exists under this name.
        final OutputStream os = System.out;
        // No counter here: appenders with the same target, follow and direct share a single
        // manager.
        final String managerName = aTarget.name() + '.' + follow + '.' + direct;

        return OutputStreamManager.getManager(managerName, new FactoryData(os, managerName, layout), factory);
    }

    private static class FactoryData {
        private final Layout<? extends Serializable> layout;
        private final String name;
        private final OutputStream os;

        /**
         * Constructor.
         *
         * @param os
         *          The OutputStream.
         * @param type
         *          The name of the target.
         * @param layout
         *          A Serializable layout
         */
        public FactoryData(final OutputStream os, final String type, final Layout<? extends Serializable> layout) {
            this.os = os;
            this.name = type;
            this.layout = layout;
        }
    }

    /**
     * Creates managers.
     */
    private static class ConsoleManagerFactory implements ManagerFactory<OutputStreamManager, FactoryData> {

        /**
         * Creates the manager.
         *
         * @param name
         *          The name of the entity to manage.
         * @param data
         *          The data required to create the entity.
         * @return The OutputStreamManager
         */
        @Override
        public OutputStreamManager createManager(final String name, final FactoryData data) {
            // The true flag has the manager write the layout header.
            return new OSGiOutputStreamManager(data.os, data.name, data.layout, true);
        }
    }

    /**
     * Gets this appender's target which is one of the
     * {@link ConsoleAppender.Target} enums.
     *
     * @return this appender's target.
     */
    public ConsoleAppender.Target getTarget() {
        return target;
    }

}
