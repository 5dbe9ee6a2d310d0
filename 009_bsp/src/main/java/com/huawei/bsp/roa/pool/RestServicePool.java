/*
 * Looks up RestRegisterItem entries by request path and picks one of two strategies based on the
 * pool's path-parameter flag. Without parameters, it tries the exact path first, then strips
 * trailing segments and retries, so the longest registered prefix wins. With parameters, it scans
 * every key under the read lock, treats braced segments as wildcards, and keeps the match with the
 * most segments.
 */
package com.huawei.bsp.roa.pool;

import com.huawei.bsp.deploy.util.StringUtil;
import com.huawei.bsp.roa.common.RestRegisterItem;

import java.util.Map;

/**
 * This class stores information about Rest url.
 */
public class RestServicePool extends ResourcePool<RestRegisterItem> {  //NOSONAR

    @Override
    public RestRegisterItem findResource(String path) {
        if (null == path) {
            return null;
        }
        if (!getHasPathParam()) {
            return findResourceNoPathParam(path);
        } else {
            return findResourceWithPathParam(path);
        }
    }

    private RestRegisterItem findResourceNoPathParam(String path) {
        String tempPath = path.replaceAll("[/]{2,}", "/");
        RestRegisterItem item = getResource(tempPath);
        if (item == null) {
            // The number of retries is bounded by the count of segments that split produces, so
            // the loop cannot run forever even if trimming stops shortening the path.
            int length = tempPath.split("/").length;
            String temp = tempPath;
            for (int i = 0; i < length && item == null; i++) {
                int index = StringUtil.lastIndex(temp, "/");
                if (index != -1) {
                    temp = StringUtil.subString(temp, 0, index);
                } else {
                    temp = "/" + temp;
                }
                item = getResource(temp);
            }
        }
        return item;
    }

    private RestRegisterItem findResourceWithPathParam(String path) {
        String tempPath = path.replaceAll("[/]{2,}", "/");
        String[] pathArray = tempPath.split("/");
        RestRegisterItem item = null;
        int maxLen = 0;
        readLock.lock();
        try {
            for (Map.Entry<String, RestRegisterItem> entry : resources.entrySet()) {
                String resPath = entry.getKey();
                String[] resArray = resPath.split("/");

                // Registered keys with more segments than the request cannot match, but the
                // request may have extra trailing segments: "/a/{id}" matches "/a/7/x".
                if (pathArray.length < resArray.length) {
                    continue;
                }

                boolean isFind = true;
                for (int i = 0; i < resArray.length; i++) {
                    if ((!resArray[i].startsWith("{") || !resArray[i].endsWith("}")) && !resArray[i].equals(pathArray[i])) {
                        isFind = false;
                        break;
                    }
                }

                // Because the comparison is strictly greater, when two matches have equal segment
                // counts the entry seen first in HashMap iteration order is kept.
                if (isFind && maxLen < resArray.length) {
                    maxLen = resArray.length;
                    item = entry.getValue();
                }
            }
        } finally {
            readLock.unlock();
        }

        return item;
    }

}
