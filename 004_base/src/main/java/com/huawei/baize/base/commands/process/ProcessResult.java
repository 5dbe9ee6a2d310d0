/*
 * Collects non-empty output lines and joins them with newlines, trimmed, when converted to a
 * string.
 */
package com.huawei.baize.base.commands.process;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public final class ProcessResult implements Consumer<String> {
    /**
     * A copy-on-write list lets lines be added while another thread reads them.
     */
    private final List<String> out = new CopyOnWriteArrayList<>();

    @Override
    public void accept(String line) {
        if (StringUtils.isNotEmpty(line)) {
            out.add(line);
        }
    }

    /**
     * 方法描述: 去空格换行等
     *
     * @return java.lang.String 输出的内容
     */
    public String toString() {
        return StringUtils.join(out, '\n').trim();
    }
}
