/*
 * Consumes output lines by writing each to the debug log and keeping nothing.
 */
package com.huawei.baize.base.commands.process;

import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class NullProcessResult implements Consumer<String> {
    @Override
    public void accept(String str) {
        log.debug(str);
    }
}
