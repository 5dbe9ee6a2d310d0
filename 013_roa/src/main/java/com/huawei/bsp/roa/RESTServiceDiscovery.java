/*
 * A list of hypermedia links attached to a returned object, with all of ArrayList's behaviour and
 * no additions.
 */
package com.huawei.bsp.roa;

import java.util.ArrayList;

/**
 * ROA服务返回对象的超媒体链接列表，通过返回对象的setRest方法设置
 *
 */
public class RESTServiceDiscovery extends ArrayList<AtomLink> {

    private static final long serialVersionUID = 1L;

    public RESTServiceDiscovery() {
        super();
    }
}
