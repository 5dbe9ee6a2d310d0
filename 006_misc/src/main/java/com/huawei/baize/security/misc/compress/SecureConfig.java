/*
 * JAXB root for the settings XML: each type element under settings unmarshals into one
 * ZipSecureCfg, read straight into the field because the access type is FIELD.
 */
package com.huawei.baize.security.misc.compress;

import com.huawei.baize.security.misc.compress.entity.ZipSecureCfg;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <压缩文件安全配置根节点>
 */
@XmlRootElement(name = "settings")
@XmlAccessorType(XmlAccessType.FIELD)
public class SecureConfig {
    @XmlElement(name = "type")
    private List<ZipSecureCfg> zipSecureCfgs;

    /**
     * The accessor names differ from the field, which is harmless since JAXB binds the field
     * directly.
     */
    public List<ZipSecureCfg> getZipFileCfgs() {
        return this.zipSecureCfgs;
    }

    public void setZipFileCfgs(List<ZipSecureCfg> zipSecureCfgs) {
        this.zipSecureCfgs = zipSecureCfgs;
    }
}
