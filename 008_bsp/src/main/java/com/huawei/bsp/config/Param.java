/*
 * JAXB binding for a param element: field access maps its name and value attributes straight onto
 * the fields.
 */
package com.huawei.bsp.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * 参数配置项：&lt;param name="..." value="..."/&gt;
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Param {
    @XmlAttribute
    private String name;

    @XmlAttribute
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A missing attribute prints as null, so an element without a value gives "timeout=null".
        return name + "=" + value;
    }
}
