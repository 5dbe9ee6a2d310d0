/*
 * Maps a JAXB-bound config element onto the Config interface: its name attribute, nested config
 * elements and param elements fill the three fields. Lookups scan the params or child configs in
 * document order and match names ignoring case, so when names repeat the first match wins. The
 * typed getters all go through getString(name) and parse its text. The one-argument forms let
 * parse exceptions escape, while the two-argument forms fall back to the given default. The
 * collection getters return copies, so callers cannot change the unmarshalled lists.
 */
package com.huawei.bsp.config.support;

import com.huawei.bsp.config.Config;
import com.huawei.bsp.config.Param;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 配置文件对象
 * 
 * BSP项目配置文件通用格式：
 * <config>
 *   <config></config>
 *   <param></param>
 * </config>
 * 子节点通过名字获取，不考虑重复名的情况
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "config")
public class ConfigSupport implements Config {

    // 属性名称
    @XmlAttribute
    private String name;

    // 子配置项
    @XmlElement(name = "config")
    private List<ConfigSupport> configs;

    // 参数配置项
    @XmlElement(name = "param")
    private List<Param> params;

    @Override
    public Collection<Config> getConfigs() {
        // JAXB leaves the list null when the element has no config children, so an empty list is
        // returned instead of null.
        if (null == configs) {
            return Collections.emptyList();
        }
        return new ArrayList<Config>(configs);
    }

    @Override
    public Collection<Param> getParams() {
        // With no param children params is null; callers get an empty list and lookups such as
        // getString simply find nothing.
        if (null == params) {
            return Collections.emptyList();
        }
        return new ArrayList<Param>(params);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Config getConfig(String aName) {
        // Returns the first child whose name equals aName ignoring case, e.g. "Db" matches a child
        // named "DB". Children without a name attribute are skipped, and null comes back if
        // nothing matches.
        for (Config cfg : getConfigs()) {
            String str = cfg.getName();
            if (null != str) {
                // 名称比较不区分大小写
                if (str.equalsIgnoreCase(aName)) {
                    return cfg;
                }
            }
        }
        return null;
    }

    @Override
    public String getString(String name) {
        // The first param with a matching name wins. A missing param yields null, which the typed
        // getters below turn into a parse failure or their default.
        for (Param param : getParams()) {
            String str = param.getName();
            if (null != str) {
                if (str.equalsIgnoreCase(name)) {
                    return param.getValue();
                }
            }
        }
        return null;
    }

    @Override
    public String getString(String name, String def) {
        String val;
        val = getString(name);
        if (null == val) {
            val = def;
        }
        return val;
    }

    @Override
    public int getInt(String name) {
        // A missing param passes null to Integer.parseInt, which throws NumberFormatException, as
        // does text such as "12a".
        return Integer.parseInt(getString(name));
    }

    @Override
    public int getInt(String name, int def) {
        try {
            // A missing param and non-numeric text both throw NumberFormatException here, so
            // either case returns def.
            return Integer.parseInt(getString(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public long getLong(String name) {
        return Long.parseLong(getString(name));
    }

    @Override
    public long getLong(String name, long def) {
        try {
            return Long.parseLong(getString(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public double getDouble(String name) {
        return Double.parseDouble(getString(name));
    }

    @Override
    public double getDouble(String name, double def) {
        try {
            String value = getString(name);
            // Double.parseDouble throws NullPointerException on null, which the catch below would
            // not handle, so null and empty text are checked first.
            if (value == null || value.isEmpty()) {
                return def;
            }
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public float getFloat(String name) {
        return Float.parseFloat(getString(name));
    }

    @Override
    public float getFloat(String name, float def) {
        try {
            String value = getString(name);
            // Float.parseFloat also throws NullPointerException on null, so null and empty text
            // return def before parsing.
            if (value == null || value.isEmpty()) {
                return def;
            }
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public boolean getBoolean(String name) {
        // Boolean.parseBoolean returns true only for "true" in any case; a missing param or any
        // other text gives false.
        return Boolean.parseBoolean(getString(name));
    }

    @Override
    public boolean getBoolean(String name, boolean def) {
        String val;
        val = getString(name);
        if (val == null || val.isEmpty()) {
            return def;
        } else {
            // Any non-empty text other than "true" ignoring case gives false rather than def;
            // "yes", for example, yields false.
            return Boolean.parseBoolean(val);
        }
    }

    @Override
    public boolean contains(String name) {
        for (Param param : getParams()) {
            String str = param.getName();
            if (null != str) {
                if (str.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Config[");
        sb.append("name=").append(name).append(" ");
        sb.append("configs=").append(getConfigs()).append(" ");
        sb.append("params=").append(getParams()).append(" ");
        // super.toString() appends Object's class name and hash code after the closing bracket.
        sb.append("]").append(super.toString());
        return sb.toString();
    }
    
    @Override
    public Locale getLocale(String name) {
        String value = getString(name);
        if(value == null || value.isEmpty()) {
            return null;
        }else {
            // Matches against Locale.toString(), so the value must be in that form, e.g. "en_US"
            // or "en_us" but not "en-US". A value that names no available locale returns null.
            for(Locale local : Locale.getAvailableLocales()) {
                if(local.toString().equalsIgnoreCase(value)) {
                    return local;
                }
            }
            return null;
        }
    }

    @Override
    public Locale getLocale(String name, Locale def) {
        Locale loc = getLocale(name);
        if (loc == null) {
            loc = def;
        }
        return loc;
    }

}
