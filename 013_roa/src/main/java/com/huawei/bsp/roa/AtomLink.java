/*
 * A hypermedia link of a ROA response, made of the link target and its relation. Only the target
 * can be changed after construction.
 */
package com.huawei.bsp.roa;

/**
 * ROA超媒体链接：链接地址与其关系
 *
 */
public class AtomLink {

    private String href;

    private String rel;

    public AtomLink(String href, String rel) {
        this.href = href;
        this.rel = rel;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getRel() {
        return rel;
    }
}
