/*
 * Wraps the items of a JAXB collection body; @XmlAnyElement maps each child element of the root
 * into the list, which starts empty.
 */
package com.huawei.bsp.roa.provider.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;

public class XmlCollectionPack {
    @XmlAnyElement
    private List<Object> list;

    public XmlCollectionPack() {
        this.list = new ArrayList<>();
    }

    public List<Object> getList() {
        return this.list;
    }
}
