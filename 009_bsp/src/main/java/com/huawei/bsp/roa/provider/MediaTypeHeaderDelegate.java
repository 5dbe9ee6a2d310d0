/*
 * Parses and prints media type strings for the JAX-RS MediaType. RuntimeDelegateImpl returns it as
 * the header delegate for MediaType, and the JAX-RS MediaType API relies on that delegate to parse
 * and print media types. Parsing splits on ';', checks the type/subtype part and gathers
 * name=value parameters in order.
 */
package com.huawei.bsp.roa.provider;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.RuntimeDelegate;

/**
 * MediaType与Content-Type字符串（type/subtype;name=value）的相互转换
 *
 */
public class MediaTypeHeaderDelegate implements RuntimeDelegate.HeaderDelegate<MediaType> {

    /**
     * 解析Content-Type字符串
     *
     * @param type Content-Type，如application/json;charset=UTF-8
     * @return MediaType
     */
    public static MediaType mediaType(String type) {
        if (type == null) {
            throw new IllegalArgumentException("media type is null");
        }
        // Example: application/json; charset="UTF-8" splits into application/json and
        // charset="UTF-8"; this yields type application, subtype json and the parameter
        // charset=UTF-8.
        String[] parts = type.split(";");
        String full = parts[0].trim();
        if (full.isEmpty() || "*".equals(full)) {
            full = MediaType.MEDIA_TYPE_WILDCARD;
        }
        int slash = full.indexOf('/');
        // Rejects a missing slash such as json, an empty type such as /json and an empty subtype
        // such as application/.
        if (slash <= 0 || slash == full.length() - 1) {
            throw new IllegalArgumentException("illegal media type: " + type);
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            // A parameter with no '=' or with an empty name before it is dropped; for a repeated
            // name the last value wins.
            if (eq > 0) {
                String value = parts[i].substring(eq + 1).trim();
                // Surrounding quotes are removed only when both ends are quotes and the value has
                // at least two characters.
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                params.put(parts[i].substring(0, eq).trim(), value);
            }
        }
        return new MediaType(full.substring(0, slash).trim(), full.substring(slash + 1).trim(), params);
    }

    @Override
    public MediaType fromString(String value) {
        return mediaType(value);
    }

    @Override
    public String toString(MediaType value) {
        // Parameters are written back unquoted, in the order the MediaType returns them.
        StringBuilder sb = new StringBuilder(value.getType()).append('/').append(value.getSubtype());
        for (Map.Entry<String, String> param : value.getParameters().entrySet()) {
            sb.append(';').append(param.getKey()).append('=').append(param.getValue());
        }
        return sb.toString();
    }
}
