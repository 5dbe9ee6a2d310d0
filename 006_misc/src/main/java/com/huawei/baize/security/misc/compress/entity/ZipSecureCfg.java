/*
 * JAXB fills these fields directly from a "type" element, and the getters only read them. Because
 * access is by field, XML element names must match the annotations, not the getter names.
 */
package com.huawei.baize.security.misc.compress.entity;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Zip file verification parameters
 *
 */
@XmlRootElement(name = "type")
@XmlAccessorType(XmlAccessType.FIELD)
public class ZipSecureCfg {
    @XmlAttribute(name = "name")
    private String name;
    /**
     * Default 104857600 is 100 * 1024 * 1024, i.e. 100 MiB; in JAXB a defaultValue applies only
     * when the element is present but empty.
     */
    @XmlElement(name = "maxTotalSize", defaultValue = "104857600")
    private long maxFileTotalSize;
    /**
     * Default 5242880 is 5 * 1024 * 1024, i.e. 5 MiB per file.
     */
    @XmlElement(name = "maxFileSize", defaultValue = "5242880")
    private long maxFileSize;
    @XmlElement(name = "fileNameInvalidChars", defaultValue = "")
    private String invalidFileNameChars;
    /**
     * The XML element name is spelled "maxEntites", so config files must use that spelling.
     */
    @XmlElement(name = "maxEntites", defaultValue = "1000")
    private int maxFileEntities;
    /**
     * Each specMaxFileSize child inside the filePatterns wrapper becomes one SpecFileEntity.
     */
    @XmlElementWrapper(name = "filePatterns")
    @XmlElement(name = "specMaxFileSize")
    private List<SpecFileEntity> specFileEntities;
    @XmlElement(name = "maxPath", defaultValue = "255")
    private int maxFilePathLength;
    /**
     * Stored as a fraction: 0.05 means 5 percent.
     */
    @XmlElement(name = "minAvailableDiskRat", defaultValue = "0.05")
    private double leftDiskRat;
    @XmlElement(name = "tempFolder")
    private String tempFolder;
    @XmlElement(name = "rollBackErrZip", defaultValue = "true")
    private boolean rollBackErrZip;
    @XmlElement(name = "trustListNotCheck", defaultValue = "false")
    private boolean trustListNotCheck;
    @XmlElement(name = "fileTypes")
    private String fileTypes;

    public String getName() {
        return name;
    }

    public long getMaxFileTotalSize() {
        return maxFileTotalSize;
    }

    public String getInvalidFileNameChars() {
        return invalidFileNameChars;
    }

    public int getMaxFileEntities() {
        return maxFileEntities;
    }

    public int getMaxFilePathLength() {
        return maxFilePathLength;
    }

    public double getLeftDiskRat() {
        return leftDiskRat;
    }

    public String getTempFolders() {
        return tempFolder;
    }

    public boolean isRollBackErrZip() {
        return rollBackErrZip;
    }

    public List<SpecFileEntity> getSpecFileEntities() {
        return specFileEntities;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * Inverts the stored flag: an absent or false trustListNotCheck yields true.
     */
    public boolean isTrustListCheck() {
        return !trustListNotCheck;
    }

    public String getFileTypes() {
        return fileTypes;
    }
}
