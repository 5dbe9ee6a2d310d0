/*
 * Looks up message text in resource bundles named after a package plus ".messages", keeping one
 * cached instance per bundle name in a static map that is guarded by synchronizing on the map
 * itself. Instances come only from the static getMessageFactory overloads, and the class-based
 * overloads build the base name from the class's package and an optional category. If the bundle
 * cannot be loaded, the instance is still created without one, and every lookup returns the
 * supplied default or the key itself. getMessage prefixes the text with "[key]: " and fills
 * SLF4J-style {} placeholders.
 */
package com.huawei.bsp.util;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.helpers.MessageFormatter;

/**
 * MessageFactory is used for getting string from a resource file according to the category specified.
 * 
 * 
 */
public final class MessageFactory
{
    /**
     * cache for the MessageFactory instance, bundle name as key
     */
    private static final Map<String, MessageFactory> LOGGER_FACTORIES = new HashMap<String, MessageFactory>();
    
    /**
     * Used only to warn when a bundle cannot be loaded.
     */
    private static final OssLog LOGGER = OssLogFactory.getLogger(MessageFactory.class);
    
    /**
     * resourceBundle is used to locate the resource file according to the category
     */
    private ResourceBundle resourceBundle = null;
    
    /**
     * private constructor
     */
    private MessageFactory(String baseName)
    {
        try
        {
            // Looked up for the default locale; the base name already ends in ".messages".
            resourceBundle = ResourceBundle.getBundle(baseName);
        }
        catch (MissingResourceException e)
        {
            // The exception is swallowed so construction never fails; resourceBundle stays null
            // and all lookups fall back to defaults.
            LOGGER.warn("Unable to locate a resource file while attempted to construct a DefaultResourceBundler, "
                + "specifing '{}' for the basename. Instance was created, but will return the default values for the messages", baseName);
        }
    }
    
    /**
     * @param key
     * @param defaultValue
     * @return
     */
    public final String getStringWithDefault(final String key, final String defaultValue)
    {
        // The containsKey check avoids the MissingResourceException that getString throws for an
        // absent key.
        if (resourceBundle != null && resourceBundle.containsKey(key))
        {
            return resourceBundle.getString(key);
        }
        return defaultValue;
    }
    
    /**
     * @param key
     * @return
     */
    public final String getString(final String key)
    {
        // The key doubles as the default, so a missing entry yields the key text.
        return getStringWithDefault(key, key);
    }
    
    /**
     * @param key
     * @param defaultValue
     * @param values
     * @return
     */
    public final String getMessageWithDefault(final String key, final String defaultValue, Object... values)
    {
        StringBuilder buf = new StringBuilder();
        // Example: key "E1" with bundle text "Failed {}" gives "[E1]: Failed {}"; any {} inside
        // the key becomes part of the pattern too.
        buf.append('[').append(key).append("]: ").append(getStringWithDefault(key, defaultValue));
        
        // With no arguments the text is returned unformatted, so literal braces stay as written.
        if (values.length == 0)
        {
            return buf.toString();
        }
        // Each {} is replaced in order, so "[E1]: Failed {}" with "disk" becomes "[E1]: Failed
        // disk".
        return MessageFormatter.arrayFormat(buf.toString(), values).getMessage();
    }
    
    /**
     * @param key
     * @param values
     * @return
     */
    public final String getMessage(final String key, Object... values)
    {
        return getMessageWithDefault(key, key, values);
    }
    
    /**
     * Instances already handed out keep working; the next request for a name builds a new
     * instance.
     */
    public static void clearCache()
    {
        synchronized (LOGGER_FACTORIES)
        {
            LOGGER_FACTORIES.clear();
        }
    }
    
    /**
     * @param baseName
     * @return
     */
    public static MessageFactory getMessageFactory(String baseName)
    {
        // Example: "com.x" becomes "com.x.messages", which is also the cache key.
        String bundleName = baseName + ".messages";
        MessageFactory factory = null;
        // Lookup and insert happen under the same lock, so concurrent callers for one name share a
        // single instance.
        synchronized (LOGGER_FACTORIES)
        {
            factory = LOGGER_FACTORIES.get(bundleName);
            if (factory == null)
            {
                factory = LOGGER_FACTORIES.get(bundleName);
                if (factory == null)
                {
                    // An instance without a bundle is cached as well, so loading is not retried
                    // until clearCache is called.
                    factory = new MessageFactory(bundleName);
                    LOGGER_FACTORIES.put(bundleName, factory);
                }
            }
        }
        return factory;
    }
    
    /**
     * @param clazz
     * @return
     */
    public static MessageFactory getMessageFactory(Class<?> clazz)
    {
        return getMessageFactory(clazz.getPackage().getName());
    }
    
    /**
     * @param clazz
     * @param category
     * @return
     */
    public static MessageFactory getMessageFactory(Class<?> clazz, String category)
    {
        // A null category falls back to the package-only bundle; for example, class com.x.Foo with
        // "err" uses "com.x.err.messages".
        if (category == null)
        {
            return getMessageFactory(clazz);
        }
        return getMessageFactory(clazz.getPackage().getName()+"."+category);
    }
}
