/*
 * JAXB-bound holder for one per-suffix size limit: the suffix attribute and the element's text
 * value are read in, then exposed read-only.
 */
package com.huawei.baize.security.misc.compress.entity;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * spec file entity
 *
 */
public class SpecFileEntity {
    @XmlAttribute(name = "suffix")
    private String suffix;
    /**
     * The element's text content is parsed as a long and becomes the limit for files with this
     * suffix.
     */
    @XmlValue
    private long specMaxFileSize;

    public String getSuffix() {
        return suffix;
    }

    public long getSpecMaxFileSize() {
        return specMaxFileSize;
    }
}
