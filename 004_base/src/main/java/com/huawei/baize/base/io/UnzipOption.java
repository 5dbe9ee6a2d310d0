/*
 * Extraction limits, with builder defaults of 10000 entries, 4294967296 bytes (4 GiB) in total,
 * 512-character paths and GBK for entry names.
 */
package com.huawei.baize.base.io;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class UnzipOption {
    private static final int MAX_COUNT = 10000;

    private static final long MAX_SIZE = 4294967296L;

    private static final int PATH_LENGTH = 512;

    private static final String GBK_CHARSET = "GBK";

    @Builder.Default
    private int maxCount = MAX_COUNT;

    @Builder.Default
    private long maxSize = MAX_SIZE;

    @Builder.Default
    private int pathLength = PATH_LENGTH;

    @Builder.Default
    private String charset = GBK_CHARSET;
}
