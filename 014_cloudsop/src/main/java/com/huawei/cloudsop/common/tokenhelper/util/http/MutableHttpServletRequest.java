/*
 * Wraps a servlet request so extra headers can be added on top of it. The added headers are stored
 * in a case-insensitive map. The header getters check that map first and fall back to the wrapped
 * request. Header names are merged without case duplicates, and added names come first.
 */
package com.huawei.cloudsop.common.tokenhelper.util.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 可追加请求头的请求包装类，追加的请求头优先于原请求的同名请求头（名称不区分大小写）
 */
public class MutableHttpServletRequest extends HttpServletRequestWrapper {
    /**
     * A case-insensitive TreeMap makes "X-Token" and "x-token" one key. A later put replaces the
     * value while keeping the first spelling of the name.
     */
    private final Map<String, String> customHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public MutableHttpServletRequest(HttpServletRequest request) {
        super(request);
    }

    /**
     * 追加请求头，值为null时忽略
     *
     * @param name 请求头名称
     * @param value 请求头值
     */
    public void putHeader(String name, String value) {
        // Null values are dropped, so an added header can be overwritten but never removed.
        if (name != null && value != null) {
            customHeaders.put(name, value);
        }
    }

    @Override
    public String getHeader(String name) {
        // A null name skips the map lookup, which would throw with a case-insensitive comparator,
        // and goes straight to the wrapped request.
        String value = name == null ? null : customHeaders.get(name);
        return value != null ? value : super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        String value = name == null ? null : customHeaders.get(name);
        // An added header hides every original value of the same name: exactly one value is
        // returned.
        return value != null ? Collections.enumeration(Collections.singletonList(value)) : super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        // With added "X-Token" and original names "x-token" and "Host", the result is X-Token,
        // Host. Lowercasing with Locale.ROOT keeps the comparison independent of the default
        // locale.
        Set<String> names = new LinkedHashSet<>(customHeaders.keySet());
        Set<String> lowerNames = new LinkedHashSet<>();
        names.forEach(name -> lowerNames.add(name.toLowerCase(Locale.ROOT)));
        Enumeration<String> original = super.getHeaderNames();
        while (original != null && original.hasMoreElements()) {
            String name = original.nextElement();
            if (lowerNames.add(name.toLowerCase(Locale.ROOT))) {
                names.add(name);
            }
        }
        return Collections.enumeration(new ArrayList<>(names));
    }
}
